package com.talnemex.baselib.mediacontent;

/**
 * A playable media item, such as a channel or an event.
 */
public interface MultiMedia extends IBase {
}
