package com.talnemex.utils.http;

/**
 * Called when the server's host could not be resolved.
 */
public interface OnConnectionErrorListener {
    void onConnectionError();
}
