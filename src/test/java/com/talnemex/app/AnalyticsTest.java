/*
 * Checks that Analytics reports travel as local broadcasts to a receiver on
 * TvLocalBroadcastManager, and that its price parser reads store price strings. Before each test
 * the receiver is registered for the action, timing, login and e-commerce actions, plus a view
 * action that carries a data scheme, and afterwards it is unregistered. Each test fires its
 * reports, runs the main looper until idle so the queued broadcasts are delivered, then inspects
 * the collected intents in arrival order.
 */
package com.talnemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.Menu;
import android.widget.PopupMenu;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.utils.TvLocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A tracker host listens on the local broadcast manager for what Analytics reports. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	/**
	 * Filled in delivery order, so the assertions can pick each report by its position; JUnit
	 * makes a new test instance per test, so the list starts empty each time.
	 */
	private final List<Intent> mReceived = new ArrayList<>();
	private final BroadcastReceiver mTracker = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mReceived.add(intent);
		}
	};

	@Before
	public void registerTracker() {
		IntentFilter filter = new IntentFilter(Analytics.INTENT_FILTER_ACTION);
		filter.addAction(Analytics.INTENT_FILTER_TIMINGS);
		filter.addAction(Analytics.INTENT_FILTER_LOGIN);
		filter.addAction(Analytics.INTENT_FILTER_ECOMMERCE_V4);
		TvLocalBroadcastManager.getInstance().registerReceiver(mTracker, filter);
		// View reports need their own filter: a filter that declares a data scheme matches only
		// intents whose data has that scheme, while the first filter, with no scheme, matches only
		// intents without data.
		IntentFilter views = new IntentFilter(Analytics.INTENT_FILTER_VIEW);
		views.addDataScheme(Analytics.INTENT_FILTER_VIEW_DATA_SCHEME);
		TvLocalBroadcastManager.getInstance().registerReceiver(mTracker, views);
	}

	@After
	public void unregisterTracker() {
		// Without this the receiver stays in the shared manager and would also count reports sent
		// by later tests.
		TvLocalBroadcastManager.getInstance().unregisterReceiver(mTracker);
	}

	@Test
	public void reportsReachTheTrackerAsLocalBroadcasts() {
		// Each of the five calls is expected to produce exactly one broadcast, so they land at
		// indices 0 to 4 in this order.
		Analytics.sendAction(Analytics.CATEGORY_PLAYER, Analytics.ACTION_SET_BANDWIDTH, "720p", 5L);
		Analytics.sendTiming(Analytics.CATEGORY_PLAYBACK, 1200L, Analytics.ACTION_PLAYBACK_START, "Http");
		Analytics.sendView("Settings");
		Analytics.setUserId("u1");
		Analytics.sendEcommerceV4("o1", "sku1", "Film", 2.5, Analytics.CURRENCY_RUB, Analytics.CATEGORY_TVOD);
		// Delivery is queued on the main looper, so nothing arrives in the list until the looper
		// is idled.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(5, mReceived.size());
		Intent action = mReceived.get(0);
		assertEquals(Analytics.CATEGORY_PLAYER, action.getStringExtra(Analytics.KEY_EXTRA_CATEGORY));
		assertEquals(Analytics.ACTION_SET_BANDWIDTH, action.getStringExtra(Analytics.KEY_EXTRA_ACTION));
		assertEquals("720p", action.getStringExtra(Analytics.KEY_EXTRA_LABEL));
		// The default of 0 makes a missing value fail the check instead of passing silently.
		assertEquals(5L, action.getLongExtra(Analytics.KEY_EXTRA_VALUE, 0));
		assertEquals(1200L, mReceived.get(1).getLongExtra(Analytics.KEY_EXTRA_VALUE, 0));
		// The view's screen name travels as the fragment of the intent's data URI, not as an
		// extra.
		assertEquals("Settings", mReceived.get(2).getData().getFragment());
		assertEquals("u1", mReceived.get(3).getStringExtra(Analytics.KEY_EXTRA_USER_ID));
		Intent sale = mReceived.get(4);
		// The e-commerce amount travels as a serialized Double, so it is read with
		// getSerializableExtra rather than as a double extra.
		assertEquals(2.5, (Double) sale.getSerializableExtra(Analytics.KEY_EXTRA_VALUE_D), 0);
		assertEquals(Analytics.CURRENCY_RUB, sale.getStringExtra(Analytics.KEY_EXTRA_CURRENCY));
	}

	/** A menu item is reported under its id's entry name with the caller's category, action and value. */
	@Test
	public void menuItemsAreReportedByTheirResourceName() {
		Context app = ApplicationBase.getInstance();
		Menu menu = new PopupMenu(app, new android.view.View(app)).getMenu();
		// R.id.menu_search has a resource entry name, which becomes the label "menu_search".
		Analytics.sendActionMenuItem(Analytics.CATEGORY_PLAYER, Analytics.ACTION_SEARCH,
				menu.add(Menu.NONE, R.id.menu_search, 0, "Search"), app.getResources(), 3L);
		// The id 12345 has no resource name, and the open-page call below has a null page; neither
		// is expected to broadcast, so only one intent arrives.
		Analytics.sendActionMenuItem(Analytics.CATEGORY_MAIN, Analytics.ACTION_OPEN_MENU,
				menu.add(Menu.NONE, 12345, 0, "No name"), app.getResources(), 3L);
		Analytics.sendActionOpenPage(Analytics.CATEGORY_MARKET, null);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, mReceived.size());
		assertEquals("menu_search", mReceived.get(0).getStringExtra(Analytics.KEY_EXTRA_LABEL));
		assertEquals(Analytics.CATEGORY_PLAYER, mReceived.get(0).getStringExtra(Analytics.KEY_EXTRA_CATEGORY));
		assertEquals(Analytics.ACTION_SEARCH, mReceived.get(0).getStringExtra(Analytics.KEY_EXTRA_ACTION));
		assertEquals(3L, mReceived.get(0).getLongExtra(Analytics.KEY_EXTRA_VALUE, 0));
	}

	@Test
	public void parsePriceReadsStoreForms() {
		// "$1,234.56" gives the value 1234.56 and the code USD; toString puts the code before the
		// digits as written, giving "USD1,234.56".
		Analytics.Price dollars = Analytics.parsePrice("$1,234.56");
		assertEquals(1234.56, dollars.getValue(), 0);
		assertEquals("USD", dollars.getCurrency());
		assertEquals("USD1,234.56", dollars.toString());

		// Symbol after the number, space grouping and a decimal comma keep their style.
		Analytics.Price roubles = Analytics.parsePrice("1 234,50 \u20BD");
		assertEquals(1234.5, roubles.getValue(), 0);
		// getStringValue drops the grouping space, uses a decimal point and keeps two decimals,
		// while toString returns the text as given.
		assertEquals("1234.50", roubles.getStringValue());
		assertEquals("1 234,50 \u20BD", roubles.toString());

		// The separator is a no-break space; toString still gives the number as written followed
		// by a plain space and the code "EUR".
		Analytics.Price euros = Analytics.parsePrice("12,99\u00A0\u20AC");
		assertEquals(12.99, euros.getValue(), 0);
		assertEquals("12,99 EUR", euros.toString());

		// A lone digit does not match: no value, printed as "".
		Analytics.Price unmatched = Analytics.parsePrice("$5");
		assertEquals(0, unmatched.getValue(), 0);
		assertEquals("", unmatched.toString());
		// A null input gives null, whereas an unmatched string gives a Price with value 0.
		assertNull(Analytics.parsePrice(null));
	}
}
