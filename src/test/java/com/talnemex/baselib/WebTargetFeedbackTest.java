/*
 * Drives web targets, page events and log uploads through the running app against a local HTTP
 * stub that records every request it receives. setUp starts the stub on the port of the log-upload
 * URL resource, so uploads the app makes land on it, and tearDown stops it. Uploads finish
 * asynchronously, so awaitUpload polls the stub's recorded requests until one matches. The
 * feedback test follows one intent from the app into WebViewActivity, feeds the page client a
 * navigation, and then checks the multipart POST that this navigation produces.
 */
package com.talnemex.baselib;

import static com.talnemex.baselib.Host.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talnemex.baselib.activity.WebViewActivity;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.app.ApplicationInitBase;
import com.talnemex.baselib.parcelables.Action;
import com.talnemex.baselib.parcelables.Event;
import com.talnemex.utils.TvLocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.HttpStub;

/** J15: web targets open pages, pages fire their events, the feedback page uploads the logs. */
@RunWith(RobolectricTestRunner.class)
public class WebTargetFeedbackTest {

	/**
	 * The application singleton, used for its string resources, its package manager shadow, its
	 * files directory and its queue of started activities.
	 */
	private ApplicationBase mApp;
	/**
	 * Recording server that answers the uploads; each test gets a new one from setUp.
	 */
	private HttpStub mStub;

	@Before
	public void setUp() throws Exception {
		Host.dropStaleReceivers();
		mApp = ApplicationBase.getInstance();
		// The stand-in server listens where the log-upload setting points.
		mStub = HttpStub.start(Uri.parse(mApp.getString(R.string.send_log_url)).getPort(), HttpStub.dataFolder());
	}

	@After
	public void tearDown() {
		// Lets an upload still being answered finish.
		mStub.server().stop(1);
	}

	/**
	 * The feedback URL's last path segment is the log hash, and reaching a ticket URL must make
	 * the app POST the logs under that hash.
	 */
	@Test
	public void feedbackPageUploadsLogsWhenItReachesTheTicket() throws Exception {
		Robolectric.buildActivity(Host.class).setup();
		mApp.showFeedbackView();
		Host.idle();

		// getNextStartedActivity takes the oldest recorded start off the shadow's queue, so each
		// call consumes exactly one started intent.
		Intent page = shadowOf(mApp).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		String href = page.getDataString();
		assertTrue(href, href.startsWith("https://feedback.example/en/feedback/") && href.contains("/MediaPlayerStreamTest/1.0(1)/"));
		// Everything after the last slash, so for an href ending in /1.0(1)/abc the hash is abc
		// and the upload is later matched on hash=abc.
		String hash = href.substring(href.lastIndexOf('/') + 1);

		// The activity must load the href unchanged, which the last loaded URL shows.
		WebView web = webViewOf(Robolectric.buildActivity(WebViewActivity.class, page).setup().get());
		assertEquals(href, shadowOf(web).getLastLoadedUrl());
		// Calls the page client's onPageStarted directly with a ticket URL; this navigation is
		// what should start the upload.
		shadowOf(web).getWebViewClient().onPageStarted(web, "https://feedback.example/en/bug/sent/ticket/17", null);
		Host.idle();

		// Waits up to about 30 seconds for a submit request that carries this page's hash.
		HttpStub.Request upload = awaitUpload("hash=" + hash);
		assertEquals("POST", upload.method);
		assertTrue(upload.uri, upload.uri.startsWith("/logs/submit?") && upload.uri.contains("appname=") && upload.uri.contains("storefront=MediaPlayerStreamTest"));
		assertTrue(upload.header("Content-Type").startsWith("multipart/form-data; charset=utf-8; boundary="));
		String body = new String(upload.body, "UTF-8");
		// The body must hold the device data part and the log file part named tvlog.txt, and no
		// user_text part, which only the developer report below carries.
		assertTrue(body.contains("name=\"dev_data\"") && body.contains("name=\"user_log_file\"; filename=\"tvlog.txt\""));
		assertFalse(body.contains("name=\"user_text\""));
	}

	/** A bundle's href opens WebViewActivity; a plain target a browser; a market link its market. */
	@Test
	public void webTargetsOpenByKind() throws Exception {
		Robolectric.buildActivity(Host.class).setup();
		Bundle bundle = new Bundle();
		bundle.putString("href", "https://feedback.example/page");
		// The bundle's href takes precedence over the market target, so the page opens in
		// WebViewActivity and the title extra travels with it.
		send(new Intent(ApplicationInitBase.INTENT_FILTER_WEB_TARGET_HANDLER).putExtra("bundle", bundle)
				.putExtra("target", "market://details?id=ignored").putExtra(Intent.EXTRA_TITLE, "Help"));
		Intent web = shadowOf(mApp).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("Help", web.getStringExtra(Intent.EXTRA_TITLE));

		// A device's browser, listed before the app's own player, which takes http stream URLs too.
		ComponentName stock = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
		// Registers a browser activity with an http VIEW filter; without it no explicit browser
		// component would be chosen for the plain http target below.
		shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(stock);
		IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
		http.addDataScheme("http");
		shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(stock, http);
		send(new Intent(ApplicationInitBase.INTENT_FILTER_WEB_TARGET_HANDLER).putExtra("target", "http://speedtest.example/console.html"));
		Intent browser = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// An explicit component shows that a browser was picked, not some other activity that also
		// handles http.
		assertEquals("com.android.browser.BrowserActivity", browser.getComponent().getClassName());

		send(new Intent(ApplicationInitBase.INTENT_FILTER_WEB_TARGET_HANDLER).putExtra("target", "market://details?id=app"));
		Intent market = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=app", market.getDataString());
		// A market link is started as an implicit VIEW intent with no component, so the system
		// chooses which activity handles it.
		assertNull(market.getComponent());
	}

	/** Only URL-pattern events whose condition the URL contains fire, and a repeated URL fires once. */
	@Test
	public void pageEventsFireOnMatchingUrlsOnce() {
		final List<String> fired = new ArrayList<String>();
		// Records the Action.KEY_VALUE extra of each matching local broadcast, so the list shows
		// which events fired and in what order.
		TvLocalBroadcastManager.getInstance().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				fired.add(intent.getStringExtra(Action.KEY_VALUE));
			}
		}, new IntentFilter("test.fired"));
		ArrayList<Event> events = new ArrayList<Event>();
		// Both events share the /done/ pattern and the same broadcast; only their type differs, so
		// the content-pattern event must stay silent on URL changes.
		events.add(new Event(Event.TYPE_URL_PATTERN, "/done/", new Action(Action.TYPE_LOCAL_BROADCAST, "test.fired", "url", 0)));
		events.add(new Event(Event.TYPE_CONTENT_PATTERN, "/done/", new Action(Action.TYPE_LOCAL_BROADCAST, "test.fired", "content", 0)));
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList(WebViewActivity.KEY_ITEMS, events);
		WebView web = webViewOf(Robolectric.buildActivity(WebViewActivity.class,
				new Intent().putExtra(WebViewActivity.KEY_BUNDLE, bundle)).setup().get());

		// The start URL lacks /done/ and fires nothing; the first /done/1 fires the URL event; the
		// same URL reported again through doUpdateVisitedHistory must not fire it a second time,
		// which leaves exactly one "url".
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://site.example/start/", null);
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://site.example/done/1", null);
		shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, "http://site.example/done/1", false);
		Host.idle();
		assertEquals(Arrays.asList("url"), fired);
	}

	/** Without a hash the upload is the developer report: fixed text and address, plus the player dump, sent once. */
	@Test
	public void developerReportCarriesFixedTextAndPlayerDumpOnce() throws Exception {
		// Writes a player dump into the app's files directory; the report must embed its text
		// between begin and end markers, and the file must then be gone.
		File dump = new File(mApp.getDir("files", Context.MODE_PRIVATE), "dump.dat");
		FileOutputStream out = new FileOutputStream(dump);
		out.write("frame 12 stalled".getBytes("UTF-8"));
		out.close();
		send(new Intent(ApplicationInitBase.INTENT_FILTER_SEND_LOG));

		// The developer report is found by its fixed address parameter, with @ URL-encoded as %40.
		HttpStub.Request upload = awaitUpload("email=bugs%40feedback.example");
		assertFalse(upload.uri.contains("hash="));
		String body = new String(upload.body, "UTF-8");
		// The user_text part must hold the fixed text exactly, after the blank CRLF line that ends
		// the part headers and followed by a newline.
		assertTrue(body.contains("name=\"user_text\"\r\n\r\nJyNEZXYtTW9kZQ==\n"));
		assertTrue(body.contains("*** player dump begin ***\nframe 12 stalled\n*** player dump end ***"));
		// Deleting the dump after the upload keeps a later report from sending it again.
		assertFalse(dump.exists());
	}

	/**
	 * The WebView is taken as the first child of the activity's content root, so this lookup
	 * depends on that layout.
	 */
	private static WebView webViewOf(WebViewActivity activity) {
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Polls up to 300 times at 100 ms intervals, about 30 seconds, and on each round scans every
	 * recorded request for a /logs/submit URI that contains param. It returns the first match, and
	 * otherwise fails with the full list of received requests.
	 */
	private HttpStub.Request awaitUpload(String param) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			for (HttpStub.Request request : mStub.received()) {
				if (request.uri.startsWith("/logs/submit") && request.uri.contains(param)) {
					return request;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no upload with " + param + " in " + mStub.received());
	}
}
