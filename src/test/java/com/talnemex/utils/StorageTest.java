/*
 * Writes data through CachingHeaders, BundlesCache and PreferenceUtil, then reads it back through
 * fresh instances where the class allows it, so each check covers what reached storage rather than
 * what an object held in memory. Each test also covers empty values: empty caching data drops a
 * header entry, an empty bundle removes a cache entry, and an empty preference string reads as
 * absent.
 */
package com.talnemex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.talnemex.baselib.parcelables.SimpleUrlImage;
import com.talnemex.utils.http.CachingHeaders;
import com.talnemex.utils.http.CachingHeaders.CachingHeaderData;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J23: what the HTTP layer keeps on disk: caching headers, page bundles and preferences. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	@Test
	public void cachingHeadersSavedComeBackAtNextStart() {
		CachingHeaders headers = CachingHeaders.get();
		// Entries are keyed by the full URL, and the etag keeps the quotes a server would send.
		headers.setTag("http://api.example/page", new CachingHeaderData("\"e1\"", "Tue, 01 Jul 2025 10:00:00 GMT"));
		headers.setTag("http://api.example/old", new CachingHeaderData("\"e0\"", null));
		headers.setTag("http://api.example/old", new CachingHeaderData("", null)); // nothing to keep: removed
		// save writes the entries out, and the new CachingHeaders below loads them again the way
		// the app would at its next start.
		headers.save();

		CachingHeaders next = new CachingHeaders();
		assertEquals("\"e1\"", next.getData("http://api.example/page").etag);
		assertEquals("Tue, 01 Jul 2025 10:00:00 GMT", next.getData("http://api.example/page").lastModified);
		assertNull(next.getData("http://api.example/old"));
	}

	@Test
	public void bundlesRoundTripThroughFilesAndEmptyOnesDelete() {
		Bundle page = new Bundle();
		page.putString("title", "News");
		page.putIntArray("ids", new int[]{3, 1, 2});
		// A Parcelable value shows that custom parcelables survive the round trip, not only plain
		// types.
		page.putParcelable("poster", new SimpleUrlImage("http://img.example/p.png"));
		BundlesCache cache = new BundlesCache("pages");
		cache.put("saved", page, true);

		// A second BundlesCache with the same name reads what the first one wrote, so the data was
		// stored under "pages" rather than held by the instance.
		Bundle read = new BundlesCache("pages").get("saved");
		assertEquals("News", read.getString("title"));
		assertArrayEquals(new int[]{3, 1, 2}, read.getIntArray("ids"));
		assertEquals("http://img.example/p.png", ((SimpleUrlImage) read.getParcelable("poster")).getUrl());

		// Putting an empty bundle removes the entry: has returns false, and get still returns a
		// Bundle that is empty rather than null.
		cache.put("saved", new Bundle(), true);
		assertFalse(cache.has("saved"));
		assertTrue(cache.get("saved").isEmpty());
	}

	@Test
	public void preferenceUtilStoresItsValues() {
		PreferenceUtil.setVodPosition("vod1", 30, 120, true);
		// Position 30 of a duration of 120, so getVodProgress gives 30 / 120 = 0.25.
		assertArrayEquals(new int[]{30, 120}, PreferenceUtil.getVodPosition("vod1", -1, -1));
		assertEquals(0.25f, PreferenceUtil.getVodProgress("vod1"), 0);
		// Returns the larger of the given value and the stored progress in percent: 25 against 50
		// gives 50, and 25 against 10 gives 25.
		assertEquals(50f, PreferenceUtil.getPreferredWatchProgressInPercents("vod1", 50f), 0);
		assertEquals(25f, PreferenceUtil.getPreferredWatchProgressInPercents("vod1", 10f), 0);
		PreferenceUtil.clearVodPosition("vod1");
		// After clearing, the defaults passed in come back.
		assertArrayEquals(new int[]{-1, -1}, PreferenceUtil.getVodPosition("vod1", -1, -1));

		PreferenceUtil.setString("X-User-VID", "vid7");
		assertEquals("vid7", PreferenceUtil.getString("X-User-VID"));
		// An empty string makes the key read as missing, so the given default "none" is returned.
		PreferenceUtil.setString("X-User-VID", "");
		assertEquals("none", PreferenceUtil.getString("X-User-VID", "none"));

		PreferenceUtil.saveStringList("recent", Arrays.asList("a", "b"));
		assertEquals(Arrays.asList("a", "b"), PreferenceUtil.readStringList("recent"));
		// The switcher selection array keeps its order and values through storage.
		PreferenceUtil.setSwitcherSelectionState(new int[]{2, 0, 5});
		assertArrayEquals(new int[]{2, 0, 5}, PreferenceUtil.getSwitcherSelectionState());
		PreferenceUtil.setInt("n", 7);
		assertEquals(7, PreferenceUtil.getInt("n", 0));
		assertEquals("", PreferenceUtil.getString("n")); // stored as an int: the default comes back
	}
}
