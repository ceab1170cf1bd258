/*
 * Sends analytics events as app-local broadcasts. Each static sender packs its arguments into an
 * Intent whose action is one of the INTENT_FILTER_* strings and whose extras use the short
 * KEY_EXTRA_* keys, and whatever receives them does the actual reporting. The CATEGORY_*, ACTION_*
 * and SUBCATEGORY_* constants are the vocabulary that callers pass in. Price turns a store price
 * string such as "149,00 ₽" into three things: a numeric value, a currency (an ISO code when a
 * locale's symbol matches), and a format pattern with a DecimalFormat. With these, toString
 * rebuilds the price in the same layout. sendCompaign passes a campaign intent to a receiver class
 * that it looks up by reflection.
 */
package com.talnemex.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import com.talnemex.baselib.bugsnag.AppBugsnag;
import com.talnemex.utils.TvLocalBroadcastManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Currency;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Analytics {
    public static final String ACTION_OPENED = "opened";
    public static final String ACTION_REGISTRATION = "registration";
    public static final String ACTION_LOGIN = "login";
    public static final String ACTION_PAYMENT_START = "payment/start";
    public static final String ACTION_PAYMENT_FINISH = "payment/finish";
    public static final String ACTION_PAYMENT = "payment";
    public static final String ACTION_PLAYBACK_START = "playback/start";
    public static final String ACTION_PLAYBACK_FINISH = "playback/finish";
    public static final String ACTION_PLAYBACK = "Playback";

    /**
     * These are Intent action strings. A receiver must register for the matching one to get each
     * kind of event.
     */
    public static final String INTENT_FILTER_TIMINGS = "if_analytics_timings";
    public static final String INTENT_FILTER_LOGIN = "if_analytics_login";
    public static final String INTENT_FILTER_VIEW = "if_analytics_view";
    public static final String INTENT_FILTER_VIEW_DATA_SCHEME = "SCHEME_viewname";
    public static final String INTENT_FILTER_ACTION = "if_analytics_action";
    public static final String INTENT_FILTER_ECOMMERCE = "if_analytics_ecommerce";
    public static final String INTENT_FILTER_ECOMMERCE_V4 = "if_analytics_ecommerce_v4";

    public static final String KEY_EXTRA_CATEGORY = "cat";
    public static final String KEY_EXTRA_EXTRA = "extr";
    public static final String KEY_EXTRA_ACTION = "act";
    public static final String KEY_EXTRA_LABEL = "labl";
    public static final String KEY_EXTRA_USER_ID = "user_id";
    public static final String KEY_EXTRA_VALUE = "val";
    public static final String KEY_EXTRA_FLAGS = "flg";
    public static final String KEY_EXTRA_ORDER = "ord";
    public static final String KEY_EXTRA_SKU = "sku";
    public static final String KEY_EXTRA_CURRENCY = "cur";
    /**
     * This shares the literal "val" with KEY_EXTRA_VALUE, so both name the same extra. Its type
     * depends on the sender: a String in sendEcommerce, a Double in one sendEcommerceV4 overload
     * and a long in sendAction and sendTiming.
     */
    public static final String KEY_EXTRA_VALUE_D = "val";

    public static final String CATEGORY_CONTENT_MOVIES = "movies";
    public static final String CATEGORY_CONTENT_SERIES = "series";
    public static final String CATEGORY_CONTENT_EPISODES = "episodes";
    public static final String CATEGORY_CONTENT_CHANNELS = "channels";
    public static final String CATEGORY_EST = "est";
    public static final String CATEGORY_TVOD = "tvod";
    public static final String CATEGORY_SUBSCRIPTION = "subscription";
    public static final String CATEGORY_PLAYBACK = "Playback";
    public static final String CATEGORY_DOWNLOAD = "Download";
    public static final String CATEGORY_IN_APP = "In-app Subscription";
    public static final String CATEGORY_PLAYER = "Player";
    public static final String CATEGORY_MARKET = "Market";
    public static final String CATEGORY_ADVERTISEMENT = "Advertisements";
    public static final String CATEGORY_PUSH = "Push";
    public static final String CATEGORY_AUTH = "auth";
    public static final String CATEGORY_MAIN = "Main";

    public static final String ACTION_OPEN = "open";
    public static final String ACTION_ACTIVATE_PROMO_CODE = "Activate promo code";
    public static final String ACTION_CLICK_BANNER = "Click banner";
    public static final String ACTION_CLICK_VIDEO_AD = "Click video ad";
    public static final String ACTION_REQUEST_PLAY_CHANNEL = "Request play";
    public static final String ACTION_CLOSE = "close";
    public static final String ACTION_RESET = "reset";
    public static final String ACTION_LOGOUT = "logout";
    public static final String SUBCATEGORY_RTSP = "Rtsp";
    public static final String SUBCATEGORY_FAIL_RTSP = "Fail rtsp";
    public static final String SUBCATEGORY_HTTP = "Http";
    public static final String SUBCATEGORY_FAIL_HTTP = "Fail http";
    public static final String ACTION_SHOW_BANNER = "Show banner";
    public static final String ACTION_SHOW_HUD = "Show HUD";
    public static final String SUBCATEGORY_HUD = "HUD";
    public static final String ACTION_LOCK = "Lock screen";
    public static final String ACTION_ATTACH_TO_ACCOUNT = "Attach to account";
    public static final String ACTION_SET_BANDWIDTH = "Set bandwidth";
    public static final String ACTION_START_OFFLINE_DOWNLOAD = "Start offline download";
    public static final String ACTION_OPEN_MENU = "Open Menu";
    public static final String ACTION_PUSH_MESSAGE_SHOWED = "Message showed";
    public static final String ACTION_PUSH_RECEIVED_NOTIFICATION = "Notification receive";
    public static final String ACTION_PUSH_REGISTERED = "Push registered";
    public static final String ACTION_SUBSCRIBE_FROM_GRID = "Subscribe from grid";
    public static final String ACTION_SUBSCRIBE_FROM_DETAIS = "Subscribe from ch details";
    public static final String ACTION_RATE_CHANNEL = "Rate channel";
    public static final String CURRENCY_RUB = "RUB";
    public static final String ACTION_OPEN_PAGE = "Open Page";
    public static final String ACTION_WEB_VIEW_ERROR = "Web View Error";
    public static final String ACTION_SEARCH = "Search";

    private static final String KEY_INTENT_FILTER = "intentFilter";
    private static final String KEY_PAGE_ID = "pageId";
    /**
     * The view name is appended after "#", so sendView("Home") parses "SCHEME_viewname:#Home" and
     * the name becomes the URI fragment.
     */
    private static final String VIEW_DATA_SCHEME = INTENT_FILTER_VIEW_DATA_SCHEME + ":#";

    /**
     * This is fetched once, when the class is initialised. The ecommerce senders fetch the manager
     * again on every call instead.
     */
    private static final TvLocalBroadcastManager MANAGER = TvLocalBroadcastManager.getInstance();

    /**
     * The value travels as a String under "val", together with the order id, SKU and label.
     */
    public static void sendEcommerce(String orderId, String sku, String labl, String val) {
        Intent intent = new Intent(INTENT_FILTER_ECOMMERCE);
        intent.putExtra(Analytics.KEY_EXTRA_ORDER, orderId);
        intent.putExtra(Analytics.KEY_EXTRA_SKU, sku);
        intent.putExtra(Analytics.KEY_EXTRA_LABEL, labl);
        intent.putExtra(Analytics.KEY_EXTRA_VALUE, val);
        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }

    /**
     * Under Java overload rules the boxed Double is stored through the Serializable putExtra
     * overload, not as a primitive double, so a null value is also accepted.
     */
    public static void sendEcommerceV4(String orderId, String sku, String label, Double value,
                                       String currency, String category) {
        Intent intent = new Intent(INTENT_FILTER_ECOMMERCE_V4);
        intent.putExtra(Analytics.KEY_EXTRA_ORDER, orderId);
        intent.putExtra(Analytics.KEY_EXTRA_SKU, sku);
        intent.putExtra(Analytics.KEY_EXTRA_LABEL, label);
        intent.putExtra(Analytics.KEY_EXTRA_VALUE, value);
        intent.putExtra(Analytics.KEY_EXTRA_CURRENCY, currency);
        intent.putExtra(Analytics.KEY_EXTRA_CATEGORY, category);
        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }

    /**
     * This is the same event without a currency extra. The value is a String here rather than a
     * Double.
     */
    public static void sendEcommerceV4(String orderId, String sku, String label,
                                       String value, String category) {
        Intent intent = new Intent(INTENT_FILTER_ECOMMERCE_V4);
        intent.putExtra(Analytics.KEY_EXTRA_ORDER, orderId);
        intent.putExtra(Analytics.KEY_EXTRA_SKU, sku);
        intent.putExtra(Analytics.KEY_EXTRA_LABEL, label);
        intent.putExtra(Analytics.KEY_EXTRA_VALUE, value);
        intent.putExtra(Analytics.KEY_EXTRA_CATEGORY, category);
        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }

    /**
     * The label is the resource entry name of the menu item's id, for example "action_search". If
     * the id is not a resource, getResourceEntryName throws and no event is sent.
     */
    public static void sendActionMenuItem(String category, String action, MenuItem item, Resources res, long value) {
        try {
            final String label = res.getResourceEntryName(item.getItemId());
            sendAction(category, action, label, value);
        } catch (Resources.NotFoundException e) {
            // no logging, just ignore
        }
    }

    public static void setUserId(String userId) {
        Intent intent = new Intent(Analytics.INTENT_FILTER_LOGIN);
        intent.putExtra(Analytics.KEY_EXTRA_USER_ID, userId);
        MANAGER.sendBroadcast(intent);
    }

    /**
     * The value is put as a long, so receivers read "val" as a long for this filter.
     */
    public static void sendAction(String cat, String action, String label, long val) {
        Intent intent = new Intent(Analytics.INTENT_FILTER_ACTION);
        intent.putExtra(Analytics.KEY_EXTRA_CATEGORY, cat);
        intent.putExtra(Analytics.KEY_EXTRA_ACTION, action);
        intent.putExtra(Analytics.KEY_EXTRA_LABEL, label);
        intent.putExtra(Analytics.KEY_EXTRA_VALUE, val);
        MANAGER.sendBroadcast(intent);
    }

    /**
     * The argument order differs from sendAction because the value comes second. The extras still
     * use the same keys.
     */
    public static void sendTiming(String cat, long val, String action, String label) {
        Intent intent = new Intent(Analytics.INTENT_FILTER_TIMINGS);
        intent.putExtra(Analytics.KEY_EXTRA_CATEGORY, cat);
        intent.putExtra(Analytics.KEY_EXTRA_VALUE, val);
        intent.putExtra(Analytics.KEY_EXTRA_ACTION, action);
        intent.putExtra(Analytics.KEY_EXTRA_LABEL, label);
        MANAGER.sendBroadcast(intent);
    }

    /**
     * Nothing is sent when args is null. A missing "intentFilter" entry makes getString return
     * null, which gives the action "Open-null". The page id becomes the label and the value is
     * always 0.
     */
    public static void sendActionOpenPage(String cat, Bundle args) {
        if (args != null) {
            final String action = "Open-" + args.getString(KEY_INTENT_FILTER);
            final String label = args.getString(KEY_PAGE_ID);
            sendAction(cat, action, label, 0);
        }
    }

    public static void sendView(String view) {
        Uri uri = Uri.parse(VIEW_DATA_SCHEME + view);
        Intent intent = new Intent(INTENT_FILTER_VIEW);
        intent.setData(uri);
        MANAGER.sendBroadcast(intent);
    }

    /**
     * The page is reported as a view whose name is the bundle's "intentFilter" string. A null
     * bundle sends nothing.
     */
    public static void sendViewMarketPage(Bundle args) {
        if (args != null) {
            sendView(args.getString(KEY_INTENT_FILTER));
        }
    }

    /**
     * The receiver class is looked up by name, a new instance is created, and its onReceive is
     * called with the given context and intent. Each listed reflection failure, including the
     * class being absent from the classpath, is swallowed, so the call then does nothing.
     */
    public static void sendCompaign(Context context, Intent intent) {
        try {
            final Class<?> clazz = Class.forName("com.google.analytics.tracking.android.CampaignTrackingReceiver");
            final Method onReceive = clazz.getDeclaredMethod("onReceive", new Class[]{Context.class, Intent.class});

            if (onReceive != null) {
                onReceive.invoke(clazz.newInstance(), new Object[]{context, intent});
            }
        } catch (ClassNotFoundException e) {
            //no logs not error
        } catch (NoSuchMethodException e) {
            //no logs not error
        } catch (IllegalArgumentException e) {
            //no logs not error
        } catch (IllegalAccessException e) {
            //no logs not error
        } catch (InvocationTargetException e) {
            //no logs not error
        } catch (InstantiationException e) {
            //no logs not error
        }
    }

    public static Price parsePrice(String googlePrice) {
        return Analytics.Price.parsePrice(googlePrice);
    }

    /**
     * A parsed store price. pattern holds the currency and amount positions for String.format, and
     * decimalFormat reproduces the amount with the separators found in the input. Both stay null
     * when parsing finds no amount.
     */
    public static class Price {
        private String currency;
        private DecimalFormat decimalFormat;
        private String pattern;
        private double value;

        private Price() {

        }

        public double getValue() {
            return value;
        }

        /**
         * BigDecimal takes the exact binary value of the double before rounding half-up to two
         * places. For example, 149.5 gives "149.50" and 0.125 gives "0.13". toPlainString keeps
         * the result out of exponent notation.
         */
        public String getStringValue() {
            final BigDecimal bd = new BigDecimal(value);
            return bd.setScale(2, RoundingMode.HALF_UP).toPlainString();
        }

        public String getCurrency() {
            return currency;
        }

        /**
         * Every available locale is scanned, and the first currency whose symbol ends the text
         * supplies the code. A symbol shared by several currencies therefore resolves to whichever
         * locale is listed first. Locales that Currency.getInstance rejects are skipped. The
         * method returns null when nothing matches.
         */
        private static String findLocalCurrency(String price) {
            final Locale[] locales = Locale.getAvailableLocales();
            for (Locale locale : locales) {
                try {
                    Currency currency = Currency.getInstance(locale);
                    if (price.endsWith(currency.getSymbol())) {
                        return currency.getCurrencyCode();
                    }
                } catch (Exception e) {
                    //Can't retrieve currency
                }
            }
            return null;
        }

        /**
         * Decides which separators the amount uses, records them in a DecimalFormat on price, and
         * returns text that Double.parseDouble can read. For example, "1 234,50" has a comma third
         * from the end, so it is a decimal comma and becomes "1 234.50". The space is then the
         * grouping separator and is removed, leaving "1234.50". For "1,234.56" the comma is not in
         * either of the last two decimal positions, so it is treated as grouping and the result is
         * "1234.56".
         */
        private static String currencyToDecimalFormat(String priceString, Price price) {
            char decSep = '.';
            char groupSep = 0;

            // Strings shorter than three characters, such as "99", skip the decimal-comma check
            // and keep '.' as the decimal separator.
            if (priceString.length() >= 3) {
                char[] chars = priceString.toCharArray();
                if (chars[chars.length - 2] == ',') {
                    decSep = ',';
                    chars[chars.length - 2] = '.';
                } else if (chars[chars.length - 3] == ',') {
                    decSep = ',';
                    chars[chars.length - 3] = '.';
                }
                priceString = new String(chars);
            }

            // Only the first kind found is recorded, checked in this order: comma, then space,
            // then no-break space. Only that kind is removed.
            if (priceString.contains(",")) {
                groupSep = ',';
                priceString = priceString.replaceAll(",", "");
            } else if (priceString.contains(" ")) {
                groupSep = ' ';
                priceString = priceString.replaceAll(" ", "");
            } else if (priceString.contains("\u00A0")) {
                groupSep = '\u00A0';
                priceString = priceString.replaceAll("\u00A0", "");
            }
            DecimalFormatSymbols dfs = new DecimalFormatSymbols();
            if (groupSep != 0) {
                // The grouped pattern is used only when a grouping separator was seen, so toString
                // groups thousands only if the input did.
                price.decimalFormat = new DecimalFormat("###,###.00");
                dfs.setGroupingSeparator(groupSep);
            } else {
                price.decimalFormat = new DecimalFormat("######.00");
            }
            dfs.setDecimalSeparator(decSep);
            price.decimalFormat.setDecimalFormatSymbols(dfs);
            priceString = priceString.replaceAll(",", "");
            return priceString;
        }

        /**
         * A null input gives null. The regex needs at least two characters, one to three digits
         * followed by one or more digits, commas, dots, spaces or no-break spaces. So "$5" does
         * not match, while "$5,00" and "149,00 ₽" do.
         */
        public static Price parsePrice(String googlePrice) {
            if (googlePrice == null) {
                return null;
            }
            Price price = new Price();
            final StringBuilder pattern = new StringBuilder();

            final Pattern p = Pattern.compile("(?:[0-9]{1,3})(?:[0-9,.\\s\u00A0]+)");
            final Matcher m = p.matcher(googlePrice);
            if (m.find()) {
                final String amountText = m.group();
                // When the numeric match starts the string, the symbol follows it. Otherwise the
                // symbol is the text before it.
                if (googlePrice.indexOf(amountText) == 0) {
                    if (googlePrice.length() != amountText.length()) {
                        price.currency = googlePrice.substring(amountText.length());
                    } else {
                        price.currency = "";
                    }
                } else {
                    price.currency = googlePrice.substring(0, googlePrice.indexOf(amountText));
                }

                price.currency = price.currency.trim();
                // An empty currency also takes this branch because every string starts with "".
                // The check at 364 then reads the first digit, so no space is added.
                if (googlePrice.startsWith(price.currency)) {
                    // "%1s" is an ordinary specifier of width 1, so it consumes the first argument
                    // (the currency) even when it comes after the explicitly indexed "%2$s".
                    pattern.append("%1s");
                    // A space or no-break space between the prefix symbol and the amount is kept
                    // as a plain space, so "$ 5,00" gives "%1s %2$s".
                    final char c = googlePrice.charAt(price.currency.length());
                    if (c == ' ' || c == '\u00A0') {
                        pattern.append(' ');
                    }
                    pattern.append("%2$s");
                } else {
                    pattern.append("%2$s");
                    // This reads the character before the suffix symbol. For "149,00 ₽" it is a
                    // space, which gives "%2$s %1s".
                    final char c = googlePrice.charAt(googlePrice.indexOf(price.currency) - 1);
                    if (c == ' ' || c == '\u00A0') {
                        pattern.append(' ');
                    }
                    pattern.append("%1s");
                }
                price.pattern = pattern.toString();

                // The trailing whitespace captured by the regex is removed first. "149,00 "
                // becomes "149,00", then "149.00", and finally the value 149.0.
                final String plainAmount = currencyToDecimalFormat(trim(amountText), price);
                price.value = Double.parseDouble(plainAmount);

                // A symbol that matches a locale currency is replaced by its ISO code. Otherwise
                // the trimmed symbol text is kept.
                final String localCurrency = findLocalCurrency(price.currency);
                if (!TextUtils.isEmpty(localCurrency)) {
                    price.currency = localCurrency;
                }
            } else {
                // The unmatched string is still returned as a Price, with value 0 and a null
                // pattern, so its toString gives "".
                AppBugsnag.bugsnagNotify("Price hasn't matched " + googlePrice, null);
            }
            return price;
        }

        @Override
        public String toString() {
            if (pattern != null) {
                // The currency is the first argument and the formatted amount is the second. For
                // "149,00 ₽" the pattern is "%2$s %1s" and the format is "######.00" with a ','
                // decimal separator, so 149.0 with currency C prints as "149,00 C".
                return String.format(pattern, currency, decimalFormat.format(value));
            } else {
                return "";
            }
        }

        /**
         * Unlike String.trim, this also strips the no-break space U+00A0, which is above ' ' and
         * which String.trim keeps. Input with nothing to strip is returned as is, and all-blank
         * input becomes "".
         */
        public static String trim(String source) {
            int start = 0;
            int end = source.length() - 1;
            while (start <= end && (source.charAt(start) <= ' ' || source.charAt(start) == '\u00A0')) {
                ++start;
            }
            while (end >= start && (source.charAt(end) <= ' ' || source.charAt(end) == '\u00A0')) {
                --end;
            }

            if (start != 0 || end != source.length() - 1) {
                source = source.substring(start, end + 1);
            }
            return source;
        }
    }
}
