/*
 * Forwards each player event to the listeners held in a CopyOnWriteArrayList. Each dispatch walks
 * a snapshot of the list, so a listener added during a dispatch misses that event, and adding
 * never waits for a dispatch to end. The event methods pass their arguments on unchanged and pass
 * no player; a listener gets the player only through onAttachMediaPlayer when it is added. An
 * exception thrown by a listener propagates out of the dispatch method, and the listeners after it
 * do not get that event.
 */
package com.talnemex.tv.player;

import com.talnemex.tv.states.IMediaPlayerEventsListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes each player event to every added listener, in the order they were added. Events and
 * additions may come from any thread.
 */
public class MediaPlayerEventsListenersCollector {

    /**
     * The player handed to each listener in addListener; events themselves do not carry it.
     */
    private final IMediaPlayer mPlayer;
    private final CopyOnWriteArrayList<IMediaPlayerEventsListener> mListeners = new CopyOnWriteArrayList<>();

    public MediaPlayerEventsListenersCollector(IMediaPlayer player) {
        mPlayer = player;
    }

    /**
     * Attaches the listener to the player at once, then adds it to the end of the list.
     */
    public void addListener(IMediaPlayerEventsListener listener) {
        // Attaching before adding means no event can reach the listener before it has the player;
        // if onAttachMediaPlayer throws, the listener is not added.
        listener.onAttachMediaPlayer(mPlayer);
        mListeners.add(listener);
    }

    public void onReset() {
        // Calls listeners in insertion order over the list's snapshot.
        for (IMediaPlayerEventsListener l : mListeners) {
            l.onReset();
        }
    }

    /**
     * The path and seek position reach every listener as received.
     */
    public void onSetDataSource(String path, int seekTo) {
        for (IMediaPlayerEventsListener l : mListeners) {
            l.onSetDataSource(path, seekTo);
        }
    }

    public void onPrepareAsync() {
        for (IMediaPlayerEventsListener l : mListeners) {
            l.onPrepareAsync();
        }
    }

    public void onPrepareSync() {
        for (IMediaPlayerEventsListener l : mListeners) {
            l.onPrepareSync();
        }
    }

    public void onStart() {
        for (IMediaPlayerEventsListener l : mListeners) {
            l.onStart();
        }
    }

    public void onStop() {
        for (IMediaPlayerEventsListener l : mListeners) {
            l.onStop();
        }
    }

    public void onPause() {
        for (IMediaPlayerEventsListener l : mListeners) {
            l.onPause();
        }
    }

    public void onRelease() {
        for (IMediaPlayerEventsListener l : mListeners) {
            l.onRelease();
        }
    }

    public void onVideoSizeChanged(int width, int height) {
        for (IMediaPlayerEventsListener l : mListeners) {
            l.onVideoSizeChanged(width, height);
        }
    }

    public void onBufferingUpdate(int percent) {
        for (IMediaPlayerEventsListener l : mListeners) {
            l.onBufferingUpdate(percent);
        }
    }

    public void onCompletion() {
        for (IMediaPlayerEventsListener l : mListeners) {
            l.onCompletion();
        }
    }

    /**
     * The error codes are forwarded as they are, with no filtering or translation.
     */
    public void onError(int what, int extra) {
        for (IMediaPlayerEventsListener l : mListeners) {
            l.onError(what, extra);
        }
    }

    public void onInfo(int what, int extra) {
        for (IMediaPlayerEventsListener l : mListeners) {
            l.onInfo(what, extra);
        }
    }

    public void onPrepared() {
        for (IMediaPlayerEventsListener l : mListeners) {
            l.onPrepared();
        }
    }

    public void onSeekComplete() {
        for (IMediaPlayerEventsListener l : mListeners) {
            l.onSeekComplete();
        }
    }
}
