package com.talnemex.tv.player.info;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Player filters, read with Gson from JSON like:
 * <pre>
 * {
 *   "filters": [
 *     { "manufacturer": "Acme", "model": "Box 1", "minSdk": 19, "maxSdk": 25,
 *       "extras": { "available_players": ["standart_hls", "extended_openmax"],
 *                   "decoder": ["mc"], "settings": ["qos=5", "bw=1500000", "protocol=hls"],
 *                   "adaptive_ignore": true } }
 *   ],
 *   "defaults": { "available_players": ["standart_hls", "standart_rtsp"] }
 * }
 * </pre>
 * A filter matches when every field it sets equals the device field (ignoring case) and the SDK is
 * in its range. The extras of the first matching filter are used; without a match, "defaults", or
 * PlayerInfoUtils.getDefaultExtras() when that is missing too.
 */
public class PageFilters {

    public static final PageFilters DEFAULT = new PageFilters();

    private static final String KEY_FILTER_HASH = "filter_hash";

    private List<Filter> filters;
    private Bundle defaults;

    /**
     * @return a copy of the chosen extras, always with "filter_hash": a hash of their content, so
     * it changes whenever the chosen extras change
     */
    public Bundle getExtrasForDevice(Device device) {
        Bundle chosen = null;
        if (filters != null) {
            for (Filter filter : filters) {
                if (filter != null && filter.matches(device)) {
                    chosen = filter.extras != null ? filter.extras : Bundle.EMPTY;
                    break;
                }
            }
        }
        if (chosen == null) {
            chosen = defaults;
        }
        final Bundle res = chosen != null ? new Bundle(chosen) : PlayerInfoUtils.getDefaultExtras();
        res.remove(KEY_FILTER_HASH);
        res.putInt(KEY_FILTER_HASH, contentHash(res));
        return res;
    }

    /**
     * Hash of the keys and values, independent of key order.
     */
    private static int contentHash(Bundle bundle) {
        final List<String> keys = new ArrayList<>(bundle.keySet());
        Collections.sort(keys);
        int hash = 1;
        for (String key : keys) {
            final Object value = bundle.get(key);
            hash = 31 * hash + key.hashCode();
            hash = 31 * hash + (value instanceof Bundle ? contentHash((Bundle) value) : String.valueOf(value).hashCode());
        }
        return hash;
    }

    private static final class Filter {
        private String manufacturer;
        private String brand;
        private String model;
        private String device;
        private String hardware;
        private Integer minSdk;
        private Integer maxSdk;
        private Bundle extras;

        boolean matches(Device d) {
            return fieldMatches(manufacturer, d.manufacturer) && fieldMatches(brand, d.brand)
                    && fieldMatches(model, d.model) && fieldMatches(device, d.device)
                    && fieldMatches(hardware, d.hardware)
                    && (minSdk == null || d.sdk >= minSdk) && (maxSdk == null || d.sdk <= maxSdk);
        }

        private static boolean fieldMatches(String expected, String actual) {
            return expected == null || expected.equalsIgnoreCase(actual);
        }
    }
}
