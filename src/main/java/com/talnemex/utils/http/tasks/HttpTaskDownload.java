/*
 * Adds listener callbacks and a Bundle of extras to the request building it inherits from
 * HttpTaskNoAnswer. The extras travel with the task: the constructor stamps a creation time under
 * _crT and the url under url, and onTaskComplete adds the status code under _resCode and the last
 * Set-Cookie value under _cookie. The same Bundle is handed to the ready listener together with
 * the response body stream. That stream is only valid during the callback, because the base class
 * consumes the entity afterwards. Unknown-host failures are also reported to the connection error
 * listener.
 */
package com.talnemex.utils.http.tasks;

import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.utils.http.OnConnectionErrorListener;
import com.talnemex.utils.http.OnDataLoadReadyListener;
import com.talnemex.utils.http.OnHttpRequestCreatedListener;

import java.io.InputStream;
import java.net.UnknownHostException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public class HttpTaskDownload extends HttpTaskNoAnswer {

    private final static String COOKIE = "Cookie";
    private final static String CONTENT_LENGTH = "content-length";
    private final static String SET_COOKIE = "Set-Cookie";
    /**
     * A content-length below 3 marks the response as empty, and no stream is opened.
     */
    private final static int MAGIC_CONSTANT_MIN_CONTENT_LENGHT = 3;

    /**
     * Either the caller's Bundle, which is then changed in place, or a new one.
     */
    private final Bundle mExtras;

    private OnDataLoadReadyListener mReadyListener;
    private OnHttpRequestCreatedListener mCreatedListener;
    private OnConnectionErrorListener mConnectionErrorListener;
    private Object mTag;

    public HttpTaskDownload(String url, Bundle extras, int reqType) {
        super(url, reqType);
        if (extras == null) {
            mExtras = new Bundle();
            mExtras.putLong("_crT", System.currentTimeMillis());
        } else {
            // A _crT that is already present is kept rather than overwritten.
            if (!extras.containsKey("_crT")) {
                extras.putLong("_crT", System.currentTimeMillis());
            }
            mExtras = extras;
        }
        mExtras.putString("url", url);
    }

    public HttpTaskDownload(String url, Bundle extras) {
        // -1 leaves the method choice to HttpTaskNoAnswer, which picks POST when there are post
        // params and GET otherwise.
        this(url, extras, -1);
    }

    public void setOnRequestCreatedListener(OnHttpRequestCreatedListener l) {
        this.mCreatedListener = l;
    }

    public void setOnReadyListener(OnDataLoadReadyListener l) {
        this.mReadyListener = l;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener l) {
        this.mConnectionErrorListener = l;
    }

    public Bundle getExtras() {
        return mExtras;
    }

    public void setCookie(String cookie) {
        // Adds rather than replaces; header params are applied with setHeader in order, so the
        // last Cookie param added wins.
        addHeaderParam(COOKIE, cookie);
    }

    public void setTag(Object tag) {
        this.mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }

    @Override
    protected void onHttpRequestCreated(HttpRequestBase currentRequest) {
        // The base headers are applied first, so the listener sees them and can override them.
        super.onHttpRequestCreated(currentRequest);
        if (mCreatedListener != null) {
            mCreatedListener.onHttpRequestCreated(currentRequest);
        }
    }

    @Override
    protected void onTaskComplete(int statusCode, HttpResponse httpResponse) {
        super.onTaskComplete(statusCode, httpResponse);
        // On failure this records -1, since the base class reports failures through this method
        // with a null response.
        mExtras.putInt("_resCode", statusCode);
        readCookie(mExtras, httpResponse);
        InputStream is = null;
        try {
            // With a null response this throws and the catch below returns, so the ready listener
            // in finally still runs, with a null stream and status -1.
            if (checkEmptyResponse(httpResponse)) {
                // An empty body is reported with a null stream, because the finally block still
                // notifies the listener.
                return;
            }
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                is = entity.getContent();
                is = onStreamCreated(is, httpResponse);
            }
        } catch (Throwable e) {
            // The return does not skip the finally block, so the listener is still notified.
            return;
        } finally {
            if (mReadyListener != null) {
                mReadyListener.onDownloadComplete(statusCode, httpResponse, is, mExtras);
            }
        }
    }

    @Override
    protected void onFailure(Exception e) {
        super.onFailure(e);
        if (mConnectionErrorListener == null) {
            return;
        }
        // Other failures reach only the ready listener, as status -1 through super.onFailure.
        if (e instanceof UnknownHostException) {
            mConnectionErrorListener.onConnectionError();
        }
    }

    /**
     * Hook for subclasses to wrap the body stream, for example to decompress it; the ready
     * listener gets the stream returned here.
     */
    protected InputStream onStreamCreated(InputStream inputStream, HttpResponse httpResponse) {
        return inputStream;
    }

    /**
     * Reads the last Set-Cookie header of the response and puts it into passed extras.
     */
    private void readCookie(Bundle extras, HttpResponse response) {
        if (response != null) {
            Header header = response.getLastHeader(SET_COOKIE);
            String setCookie = null;
            if (header != null) {
                setCookie = header.getValue();
            }
            if (!TextUtils.isEmpty(setCookie)) {
                extras.putString("_cookie", setCookie);
            }
        }
    }

    private boolean checkEmptyResponse(HttpResponse httpResponse) {
        final Header firstHeader = httpResponse.getFirstHeader(CONTENT_LENGTH);
        // True only when the header is present and its value is below 3, e.g. content-length 2
        // gives true, while 3 or a missing header gives false; a non-numeric value throws
        // NumberFormatException, which the caller's catch turns into a null stream.
        return !(firstHeader == null || Integer.parseInt(firstHeader.getValue()) >= MAGIC_CONSTANT_MIN_CONTENT_LENGHT);

    }

}
