package com.talnemex.utils.http;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Called with the request before it is sent, so headers can still be changed.
 */
public interface OnHttpRequestCreatedListener {
    void onHttpRequestCreated(HttpRequestBase request);
}
