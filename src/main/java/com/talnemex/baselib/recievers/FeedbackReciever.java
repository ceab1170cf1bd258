/*
 * When a broadcast arrives, collects app and device identifiers as query parameters and starts a
 * background thread that posts a multipart body. The body holds a user text, a log header, recent
 * logcat output, in-memory logs and, if present, a player dump file. onReceive configures a
 * LogFileUpload. When that task builds its request, LogFileEntity assembles the whole body into a
 * StreamBuffer in its constructor, so logs are read when the request is created, not when the
 * broadcast arrives. MultipartEntity supplies the boundary and the field-writing helpers, and the
 * size of its buffer is the content length.
 */
package com.talnemex.baselib.recievers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.utils.Email;
import com.talnemex.utils.Gender;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.StreamBuffer;
import com.talnemex.utils.Util;
import com.talnemex.utils.http.OnDataLoadReadyListener;
import com.talnemex.utils.http.tasks.HttpTaskDownload;
import com.talnemex.utils.log.MemoryLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.AbstractHttpEntity;

public class FeedbackReciever extends BroadcastReceiver implements OnDataLoadReadyListener
{
	/**
	 * Passed after "-t", so logcat prints only the most recent 2000 lines and exits instead of
	 * streaming.
	 */
	private static final int    DEFAULT_LOGCAT_LINES = 2000;

	/**
	 * Matched by exact name in writePlayerDump; the file is deleted once it has been copied into
	 * the body.
	 */
	private static final String PLAYER_DUMP = "dump.dat";

	// data for automatic error report of the developer mode
	private static final String AUTO_EMAIL = "bugs@feedback.example";
	/**
	 * Sent as user_text only in developer mode, when the broadcast has no "value" extra.
	 */
	private static final String AUTO_USERTEXT = "'#Dev-Mode";

	/**
	 * Argument vector for LogTv.readProcess; "-v time" prefixes each logcat line with its
	 * timestamp.
	 */
	private static final String[] CMD_LOGCAT = {"logcat", "-t", String.valueOf(DEFAULT_LOGCAT_LINES), "-v", "time", "brief"};

	public FeedbackReciever(Context ctx)
	{

	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Any Throwable raised while preparing, such as NameNotFoundException from the package
		// lookup, ends the method without sending anything.
		try
		{
			ApplicationBase app = ApplicationBase.getInstance();

			// The target URL comes from a string resource; the request runs on the new thread
			// started at the end of this method, off the receiver's thread.
			LogFileUpload logUpload = new LogFileUpload(app.getString(R.string.send_log_url));
			logUpload.setOnReadyListener(this);

			// The "value" extra is a hash; missing or empty selects developer mode, which sends
			// fixed user text and email instead of the hash and the user's email and gender.
			String hash = intent.getStringExtra("value");
			if (TextUtils.isEmpty(hash))
			{
				// empty hash means developer mode
				logUpload.setUserText(AUTO_USERTEXT);
				logUpload.addGetParam("email", AUTO_EMAIL);

			}
			else
			{
				logUpload.addGetParam("hash", hash);

				Email email = app.getEmail();
				// Email and gender are each added only when valid, so a report may carry neither.
				if (email.isValid())
					logUpload.addGetParam("email", email.toString());

				Gender gender = app.getGender();
				if (gender.isValid())
					logUpload.addGetParam("gender", gender.toString());
			}

			PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
			// Joins version name and code, e.g. name "2.1" and code 37 give "2.1(37)".
			String appversion = Util.getVersionName(app) + "(" + String.valueOf(pi.versionCode) + ")";

			logUpload.addGetParam("did", app.getDeviceId_2());
			logUpload.addGetParam("appversion", appversion);
			logUpload.addGetParam("appname", app.getAppName());
			logUpload.addGetParam("storefront", app.getStoreFront());
			logUpload.addGetParam("language", app.getLanguage());
			logUpload.addGetParam("platform", app.getPlatform());

			// Optional preference; the parameter is left out when it is missing or empty.
			String device = PreferenceUtil.getString("device");
			if (!TextUtils.isEmpty(device))
				logUpload.addGetParam("device", device);

			(new Thread(logUpload)).start();
		}
		catch (Throwable e)
		{
		}
	}

    @Override
    public void onDownloadComplete(int statusCode, HttpResponse response, InputStream stream, Bundle extras)
    {
    }

	// submit data as POST with multipart/form-data to support base64-encoding
	private static final class LogFileUpload extends HttpTaskDownload
	{
		/**
		 * Set before the thread starts and read later in onCreateHttpRequest.
		 */
		private String mUserText;

		private LogFileUpload(String url)
		{
			super(url, null);
			setPostParams(null); // prepare to multipart
		}

		private void setUserText(String text)
		{
			mUserText = text;
		}

		@Override
		protected HttpRequestBase onCreateHttpRequest()
		{
			HttpPost request = null;
			try
			{
				// Expects the superclass to produce an HttpPost; the cast and the entity
				// construction, which reads logs and the dump, both sit inside the catch, so any
				// failure yields null instead of an exception.
				request = (HttpPost) super.onCreateHttpRequest();
				request.setEntity(new LogFileEntity(mUserText));
			}
			catch (Throwable e)
			{
				request = null;
			}

			return request;
		}
	}

	private static final class LogFileEntity extends MultipartEntity
	{
		/**
		 * Field order is user_text, then dev_data (both base64, each left out when empty), then
		 * user_log_file as text/plain holding logcat lines, in-memory logs when logging is on, and
		 * the player dump, then the closing delimiter.
		 */
		public LogFileEntity(String userText) throws IOException
		{
			writeBase64Param("user_text", userText);
			writeBase64Param("dev_data", LogTv.createLogHeader(new StringBuilder(4000), ApplicationBase.getInstance()).toString());

			writeFileHeader("user_log_file", "tvlog.txt");

			final StringBuilder logs = LogTv.readProcess(new StringBuilder(4000), CMD_LOGCAT);
			if (LogTv.isLogEnabled())
			{
				// append logs from memory
				MemoryLogger.getInstance().getLogWriter().appendLogs(logs);
			}

			mData.writeASCII(logs.toString());
			writePlayerDump();

			// The CRLF ends the file content, and the boundary with a trailing "--" marks the end
			// of the multipart body.
			mData.writeASCII("\r\n--");
			mData.writeASCII(mBoundary);
			mData.writeASCII("--\r\n");
			mData.flush();
		}
	}

	/**
	 * Builds the whole body in memory; it is repeatable because writeTo replays the same buffer
	 * each time.
	 */
	private static class MultipartEntity extends AbstractHttpEntity
	{
		protected final StreamBuffer mData;
		protected final String       mBoundary;

		public MultipartEntity()
		{
			super();

			// Boundary is uptime in base 36 inside braces, e.g. elapsedRealtime 1000000 gives
			// "{{{lfls}}}".
			mBoundary = "{{{" + Long.toString(SystemClock.elapsedRealtime(), 36) + "}}}";
			mData = new StreamBuffer(65536);
			setContentType("multipart/form-data; charset=utf-8; boundary="+mBoundary);
		}

		@Override
		public long getContentLength() {
			// The length is whatever has been buffered so far, so every write must finish, as it
			// does in the LogFileEntity constructor, before the entity is sent.
			return mData.size();
		}

		@Override
		public boolean isRepeatable() {
			return true;
		}

		@Override
		public InputStream getContent()
		{
			return null;
		}

		@Override
		public void writeTo(OutputStream outstream) throws IOException
		{
			mData.writeTo(outstream);
			outstream.flush();
		}

		@Override
		public boolean isStreaming() {
			return false;
		}

		/**
		 * Writes the "--boundary" delimiter and opens Content-Disposition, leaving the name quote
		 * open so the caller writes the field name and closes it.
		 */
		public void startField() throws IOException
		{
			mData.writeASCII("--");
			mData.writeASCII(mBoundary);
			mData.writeASCII("\r\nContent-Disposition: form-data; name=\"");
		}

		/**
		 * The field is skipped entirely when the value is null or empty; Base64.DEFAULT breaks
		 * output lines at 76 characters and ends with a newline.
		 */
		@SuppressLint({"NewApi", "InlinedApi"})
		public void writeBase64Param(String name, String value) throws IOException
		{
			if (!TextUtils.isEmpty(value))
			{
				startField();
				mData.writeASCII(name);
				mData.writeASCII("\"\r\n\r\n");
				mData.write(Base64.encode(value.getBytes(), Base64.DEFAULT));
				mData.writeASCII("\r\n");
			}
		}

		/**
		 * The caller writes the file content right after this header; the next delimiter ends it.
		 */
		public void writeFileHeader(String fieldName, String fileName) throws IOException
		{
			startField();
			mData.writeASCII(fieldName);
			mData.writeASCII("\"; filename=\"");
			mData.writeASCII(fileName);
			mData.writeASCII("\"\r\nContent-Type: text/plain\r\n\r\n");
		}

		/**
		 * getDir prefixes the directory name with "app_", so this is not the getFilesDir()
		 * directory.
		 */
		public void writePlayerDump() throws IOException
		{
			InputStream is = null;
			try
			{
				// look for the player dump in the application private files dir
				File filesDir = ApplicationBase.getInstance().getDir("files", Context.MODE_PRIVATE);

				// Exceptions from listing or reading are swallowed, but the stream is still closed
				// in finally.
				if (filesDir != null && filesDir.exists())
				{
					String fileDump = null;

					// Stops at the first regular file whose name is exactly PLAYER_DUMP.
					fileLoop: for (File f : filesDir.listFiles())
						if (f.isFile() && TextUtils.equals(f.getName(), PLAYER_DUMP))
						{
							fileDump = f.getPath();
							break fileLoop;
						}

					if (fileDump != null)
					{
						is = new FileInputStream(fileDump);
						if (is != null)
						{
							// The dump is framed by marker lines inside the user_log_file content;
							// the file is deleted only after the copy succeeds, so a failed read
							// leaves it for the next report.
							mData.writeASCII("\n*** player dump begin ***\n");
							mData.read(is);
							mData.writeASCII("\n*** player dump end ***\n");

							File dumpFile = new File(fileDump);
							dumpFile.delete();
						}
					}
				}
			}
			catch (Throwable thr)
			{
			}
			finally
			{
				if (is != null)
					is.close();
			}
		}
	}
}
