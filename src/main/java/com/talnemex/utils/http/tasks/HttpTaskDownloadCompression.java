package com.talnemex.utils.http.tasks;

import android.os.Bundle;

import com.talnemex.utils.LogTv;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * A download whose body is unzipped when the server sends it gzip-encoded (the request already
 * offers gzip in Accept-Encoding).
 */
public class HttpTaskDownloadCompression extends HttpTaskDownload {
    private static final String CONTENT_ENCODING = "Content-Encoding";
    private static final String ENCODING_GZIP = "gzip";

    public HttpTaskDownloadCompression(String url, Bundle extras) {
        super(url, extras);
    }

    /**
     * Returns null when the body claims gzip but is not valid gzip.
     */
    @Override
    protected InputStream onStreamCreated(InputStream inputStream, HttpResponse httpResponse) {
        final Header encoding = httpResponse.getFirstHeader(CONTENT_ENCODING);
        if (inputStream != null && encoding != null && encoding.getValue() != null
                && encoding.getValue().toLowerCase(Locale.US).contains(ENCODING_GZIP)) {
            try {
                return new GZIPInputStream(inputStream);
            } catch (IOException e) {
                LogTv.e(this, e);
                return null;
            }
        }
        return inputStream;
    }
}
