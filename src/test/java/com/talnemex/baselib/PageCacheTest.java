/*
 * Checks the Application's page cache, fed by local SEND_URL broadcasts that carry a URL and a
 * page Bundle. The cache is taken from the ApplicationBase instance after stale library receivers
 * are dropped, so only this Application's cache receives the pages. Pages are looked up by URL,
 * removed together with their CachingHeaders entry, skipped when flagged as already cached, and
 * read back from disk through a new RecieverCache instance.
 */
package com.talnemex.baselib;

import static com.talnemex.baselib.Host.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.Bundle;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.app.ApplicationInitBase;
import com.talnemex.baselib.recievers.RecieverCache;
import com.talnemex.utils.http.CachingHeaders;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J17: pages sent with their URL are kept by the app's page cache. */
@RunWith(RobolectricTestRunner.class)
public class PageCacheTest {

	private RecieverCache mCache;

	@Before
	public void setUp() throws Exception {
		Host.dropStaleReceivers();
		mCache = ApplicationBase.getInstance().getPageCache();
	}

	@Test
	public void sentPageIsFoundByUrlAndCanBeRemoved() {
		Bundle page = sendPage(0);
		// assertSame shows the in-memory cache keeps the very Bundle that was sent.
		assertSame(page, mCache.getCachedPage(url(0)));

		CachingHeaders.get().setTag(url(0), new CachingHeaders.CachingHeaderData("e1", null));
		// Removal is expected to drop the page and also the caching headers stored for that URL.
		mCache.removePageFromCache(url(0));
		assertNull(mCache.getCachedPage(url(0)));
		assertNull(CachingHeaders.get().getData(url(0)));
	}

	@Test
	public void pageFlaggedAsCachedIsNotStoredAgain() {
		send(new Intent(ApplicationInitBase.INTENT_FILTER_SEND_URL).putExtra("url", url(1))
				.putExtra("bundle", page(1)).putExtra(RecieverCache.KEY_IS_CACHED, true));
		assertNull(mCache.getCachedPage(url(1)));
	}

	/** Sixteen pages stay in memory, an older one goes to disk; serializeAll writes the rest for a new cache. */
	@Test
	public void sixteenPagesInMemoryTheRestOnDiskAndSerializedForNextCache() throws InterruptedException {
		// Seventeen pages are sent, URLs 0 to 16, one more than memory holds, so the oldest, page
		// 0, leaves memory.
		Bundle first = sendPage(0);
		Bundle[] pages = new Bundle[17];
		for (int i = 1; i <= 16; i++) {
			pages[i] = sendPage(i);
		}
		assertSame(pages[1], mCache.getCachedPage(url(1)));
		Bundle spilled = null;
		// The disk write happens off the test thread, so a new cache instance polls every 50 ms
		// for at most 100 tries, about 5 s.
		for (int i = 0; i < 100 && spilled == null; i++) {
			Thread.sleep(50);
			spilled = new RecieverCache().getCachedPage(url(0));
		}
		assertNotNull(spilled);
		// A different object with the same title shows the page was read back from disk.
		assertNotSame(first, spilled);
		assertEquals("page 0", spilled.getString("title"));

		// Writes the pages still in memory, so a new cache can read page 16 too.
		mCache.serializeAll();
		assertEquals("page 16", new RecieverCache().getCachedPage(url(16)).getString("title"));
	}

	private static String url(int n) {
		return "http://pages.example/list/" + n;
	}

	private static Bundle page(int n) {
		Bundle page = new Bundle();
		page.putString("title", "page " + n);
		return page;
	}

	private static Bundle sendPage(int n) {
		Bundle page = page(n);
		send(new Intent(ApplicationInitBase.INTENT_FILTER_SEND_URL).putExtra("url", url(n)).putExtra("bundle", page));
		return page;
	}
}
