/*
 * Runs HttpTaskNoAnswer, HttpTaskDownload and HttpTaskDownloadCompression synchronously through
 * run() against an HttpStub on a free port. Each test then checks what the stub received, or what
 * the test itself was handed as listener. onDownloadComplete counts calls and records the status,
 * the extras and the fully read body. onConnectionError keeps its own count, so tests can tell
 * which callback a failure took. Extra endpoints come from answer, which also records the Cookie
 * header that the client sent.
 */
package com.talnemex.utils.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.talnemex.utils.http.tasks.HttpTaskBase;
import com.talnemex.utils.http.tasks.HttpTaskDownload;
import com.talnemex.utils.http.tasks.HttpTaskDownloadCompression;
import com.talnemex.utils.http.tasks.HttpTaskNoAnswer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.HttpStub;
import stubserver.NtpStub;

/** J23: the HTTP tasks against a local server, as PlayerInfo and the log upload run them. */
@RunWith(ApacheHttpClientRunner.class)
public class HttpTasksTest implements OnDataLoadReadyListener, OnConnectionErrorListener {
	private HttpStub mStub;
	private String mBase;
	private int mStatus;
	private String mBody;
	private Bundle mExtras;
	private int mCalls;
	private int mConnectionErrors;
	private String mCookieSent;

	@Override
	public void onDownloadComplete(int status, HttpResponse response, InputStream inputStream, Bundle extras) {
		mCalls++;
		mStatus = status;
		mExtras = extras;
		// A null stream leaves mBody null, which lets the tests tell a missing body from an empty
		// one.
		mBody = inputStream == null ? null : new String(read(inputStream));
	}

	@Override
	public void onConnectionError() {
		mConnectionErrors++;
	}

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the stub take any free port, and mBase carries that port into each URL.
		mStub = HttpStub.start(0, HttpStub.dataFolder());
		mBase = "http://localhost:" + mStub.port();
	}

	@After
	public void tearDown() {
		mStub.stop();
	}

	@Test
	public void sendsEachMethodTypeWithParamsBodyAndHeaders() {
		// The array index is the method type passed to the task (0 is PUT, 7 is PATCH), and the
		// stub receives the requests in the same order.
		String[] methods = {"PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "GET", "POST", "PATCH"};
		// PUT sends its put param and PATCH its patch param. POST sends its post params as JSON
		// because of the Content-Type set for type 6, and values are written as given, so "1"
		// becomes a number and the quoted value a string. The other types send no body.
		String[] bodies = {"p=1", "", "", "", "", "", "{\"n\":1,\"s\":\"x y\"}", "q=2"};
		// Static, so X-User-VID is sent on every request that follows.
		HttpTaskBase.sVipHeader = "vid7";
		for (int type = 0; type < methods.length; type++) {
			HttpTaskNoAnswer task = new HttpTaskNoAnswer(mBase + "/api?a=1", type);
			// Every kind of param is added to each task; the method type decides which of them
			// reach the body.
			task.addGetParam("g", "2");
			task.addPutParam("p", "1");
			task.addPatchParam("q", "2");
			task.addPostParam("n", "1");
			task.addPostParam("s", "\"x y\"");
			task.addHeaderParam("X-Client", "t10");
			if (type == 6) {
				task.addHeaderParam("Content-Type", "application/json");
			}
			task.run();
		}
		List<HttpStub.Request> received = mStub.received();
		assertEquals(methods.length, received.size());
		for (int i = 0; i < methods.length; i++) {
			HttpStub.Request r = received.get(i);
			assertEquals(methods[i], r.method);
			// Added get params come before the query already in the URL: g=2, then a=1.
			assertEquals("/api?g=2&a=1", r.uri);
			assertEquals(bodies[i], new String(r.body));
			assertEquals("t10", r.header("X-Client"));
			assertEquals("compress, gzip", r.header("Accept-Encoding"));
			assertEquals("vid7", r.header("X-User-VID"));
		}
		assertEquals("application/json", received.get(6).header("Content-Type"));
		// startsWith is used because a charset may follow the type.
		assertTrue(received.get(0).header("Content-Type").startsWith("application/x-www-form-urlencoded"));
	}

	@Test
	public void typeMinusOnePicksPostOnlyForPostParams() {
		// Without a type, the task uses GET when there are no post params and POST once one is
		// added; the space in the value is form-encoded as "+".
		HttpTaskNoAnswer get = new HttpTaskNoAnswer(mBase + "/a");
		get.run();
		HttpTaskNoAnswer post = new HttpTaskNoAnswer(mBase + "/b");
		post.addPostParam("k", "v w");
		post.run();
		// Type 5, GET in the list above, with post params set to null still arrives as a POST with
		// a zero-length body.
		HttpTaskNoAnswer empty = new HttpTaskNoAnswer(mBase + "/c", 5);
		empty.setPostParams(null);
		empty.run();
		List<HttpStub.Request> received = mStub.received();
		assertEquals("GET", received.get(0).method);
		assertEquals("POST k=v+w", received.get(1).method + " " + new String(received.get(1).body));
		assertEquals("POST 0", received.get(2).method + " " + received.get(2).body.length);
	}

	@Test
	public void encodedPathKeepsItsEscapesWhenGetParamsAreAdded() {
		// The %20 in the path must reach the server still escaped, neither decoded nor escaped
		// twice.
		HttpTaskNoAnswer task = new HttpTaskNoAnswer(mBase + "/my%20files/a?x=1");
		task.addGetParam("g", "2");
		task.run();
		assertEquals("/my%20files/a?g=2&x=1", mStub.received().get(0).uri);
	}

	@Test
	public void downloadHandsStatusBodyExtrasAndCookie() {
		mStub.server().createContext("/login", answer(200, "hello", "Set-Cookie", "sid=42; Path=/"));
		mStub.server().createContext("/short", answer(200, "ok", null, null));
		Bundle extras = new Bundle();
		extras.putLong("_crT", 5L);
		HttpTaskDownload task = new HttpTaskDownload(mBase + "/login", extras);
		// The task sends this as the Cookie header, which answer stores in mCookieSent.
		task.setCookie("old=1");
		task.setOnReadyListener(this);
		task.run();
		assertEquals(200, mStatus);
		assertEquals("hello", mBody);
		assertEquals("old=1", mCookieSent);
		assertEquals(5L, mExtras.getLong("_crT"));
		// The task copies the caller's extras and adds url, _resCode and _cookie; _cookie holds
		// the Set-Cookie value unchanged.
		assertEquals(mBase + "/login", mExtras.getString("url"));
		assertEquals(200, mExtras.getInt("_resCode"));
		assertEquals("sid=42; Path=/", mExtras.getString("_cookie"));

		// A body under 3 bytes counts as empty: the listener still hears the status, with no stream.
		HttpTaskDownload shortTask = new HttpTaskDownload(mBase + "/short", null);
		shortTask.setOnReadyListener(this);
		shortTask.run();
		// The count is 2 because the same listener heard the first task; "ok" is only 2 bytes.
		assertEquals(2, mCalls);
		assertEquals(200, mStatus);
		assertNull(mBody);
		assertTrue(mExtras.containsKey("_crT"));
	}

	@Test
	public void unknownHostCallsConnectionErrorUnlessOfflineIsSupported() {
		// The .invalid top-level domain never resolves, so the lookup fails as an unknown host.
		HttpTaskDownload task = new HttpTaskDownload("http://no-such-host.invalid/x", null);
		task.setOnReadyListener(this);
		task.setOnConnectionErrorListener(this);
		task.run();
		assertEquals(1, mConnectionErrors);
		assertEquals(1, mCalls);
		assertEquals(-1, mStatus);
		assertNull(mBody);

		// Another failure reaches the listener but not the connection-error callback.
		HttpTaskDownload refused = new HttpTaskDownload("http://localhost:1/x", null);
		refused.setOnReadyListener(this);
		refused.setOnConnectionErrorListener(this);
		refused.run();
		assertEquals(2, mCalls);
		assertEquals(1, mConnectionErrors);

		// In offline mode an unknown host is only logged.
		HttpTaskBase.sOfflineSupported = true;
		// Reset in finally because the flag is static and would otherwise change the later tests.
		try {
			task.run();
		} finally {
			HttpTaskBase.sOfflineSupported = false;
		}
		assertEquals(2, mCalls);
		assertEquals(1, mConnectionErrors);
	}

	@Test
	public void compressionTaskUnzipsGzipBody() throws IOException {
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(gz);
		out.write("{\"filters\":[]}".getBytes("UTF-8"));
		// The stream is closed first so the gzip trailer is written before the bytes are read.
		out.close();
		// ISO-8859-1 maps each byte to one char and back, so answer sends the gzip bytes
		// unchanged.
		mStub.server().createContext("/filters", answer(200, gz.toString("ISO-8859-1"), "Content-Encoding", "gzip"));
		mStub.server().createContext("/broken", answer(200, "not gzip", "Content-Encoding", "gzip"));
		HttpTaskDownloadCompression task = new HttpTaskDownloadCompression(mBase + "/filters", null);
		task.setOnReadyListener(this);
		task.run();
		assertEquals("{\"filters\":[]}", mBody);

		// A body that claims gzip but is not reaches the listener without a stream.
		HttpTaskDownloadCompression broken = new HttpTaskDownloadCompression(mBase + "/broken", null);
		broken.setOnReadyListener(this);
		broken.run();
		assertEquals(200, mStatus);
		assertNull(mBody);
	}

	@Test
	public void sslFailureTakesTimeFromNtpServerOnce() throws Exception {
		// sNtpOffset is private and static, so it is reached by reflection.
		Field offset = HttpTaskBase.class.getDeclaredField("sNtpOffset");
		offset.setAccessible(true);
		offset.setLong(null, Long.MAX_VALUE); // no time known yet, as at app start
		// A server that answers TLS with plain text: every handshake fails.
		final ServerSocket plain = new ServerSocket(0, 5, InetAddress.getByName("localhost"));
		// The accept loop ends when plain.close in finally makes accept throw.
		new Thread() {
			@Override
			public void run() {
				try {
					while (true) {
						Socket socket = plain.accept();
						socket.getOutputStream().write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes("UTF-8"));
						socket.close();
					}
				} catch (IOException closed) {
				}
			}
		}.start();
		// 90000 is the offset the test expects to find in sNtpOffset afterwards, within 2000.
		NtpStub ntp = NtpStub.start(90000);
		try {
			String url = "https://localhost:" + plain.getLocalPort() + "/";
			HttpTaskDownload task = new HttpTaskDownload(url, null);
			task.setOnReadyListener(this);
			task.run();
			// One handshake failure led to exactly one time request.
			assertEquals(1, ntp.requests());
			assertEquals(90000, offset.getLong(null), 2000);
			// The caller still hears of the failure.
			assertEquals(1, mCalls);
			assertEquals(-1, mStatus);
			// The known offset is kept, so the next SSL failure does not ask again.
			new HttpTaskDownload(url, null).run();
			assertEquals(1, ntp.requests());
		} finally {
			ntp.stop();
			plain.close();
		}
	}

	/**
	 * Records the request's Cookie header, adds one optional response header, and sends the body
	 * with a fixed length.
	 */
	private HttpHandler answer(final int code, final String body, final String header, final String value) {
		return new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				mCookieSent = exchange.getRequestHeaders().getFirst("Cookie");
				byte[] bytes = body.getBytes("ISO-8859-1");
				if (header != null) {
					exchange.getResponseHeaders().add(header, value);
				}
				exchange.sendResponseHeaders(code, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		};
	}

	private static byte[] read(InputStream in) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reads until end of stream; an IOException fails the test as an AssertionError, so
			// callers need no throws clause.
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
