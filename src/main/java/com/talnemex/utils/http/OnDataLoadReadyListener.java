package com.talnemex.utils.http;

import android.os.Bundle;

import java.io.InputStream;

import org.apache.http.HttpResponse;

/**
 * Gets the result of a download task.
 */
public interface OnDataLoadReadyListener {
    /**
     * @param status      HTTP status code, or -1 when the request failed
     * @param response    the response, null when the request failed
     * @param inputStream the body, null when there is none; it is only readable during this call
     * @param extras      the task's extras
     */
    void onDownloadComplete(int status, HttpResponse response, InputStream inputStream, Bundle extras);
}
