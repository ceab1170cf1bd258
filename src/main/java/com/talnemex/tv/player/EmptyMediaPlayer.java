/*
 * Supplies a TalneMexMediaPlayer whose underlying player does nothing. Every command is ignored.
 * Every query returns a fixed neutral value: false, 0 or null. Registered listeners are discarded,
 * so no prepared, error or completion event ever comes from this player.
 */
package com.talnemex.tv.player;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * TalneMexMediaPlayer whose created player ignores the data source and every call made to it.
 */
public class EmptyMediaPlayer extends TalneMexMediaPlayer {

    /**
     * Ignores dataSource and never throws, despite the declared exceptions; each call returns a
     * new stateless stub.
     */
    @Override
    protected IMediaPlayer createNewPlayer(String dataSource) throws IOException,
            IllegalStateException {
        // Anonymous IMediaPlayer whose methods hold no fields, so repeated calls in any order give
        // the same results.
        return new IMediaPlayer() {

            @Override
            public void release() {

            }

            @Override
            public void prepare() throws IllegalStateException, IOException {

            }

            @Override
            public void prepareAsync() throws IllegalStateException, IOException {

            }

            @Override
            public void pause() throws IllegalStateException {
            }

            @Override
            public void start() throws IllegalStateException {
            }

            @Override
            public boolean isPlaying() {
                // Always reports not playing, so callers polling playback state see an idle
                // player.
                return false;
            }

            @Override
            public void reset() {
            }

            @Override
            public void stop() throws IllegalStateException {
            }

            @Override
            public int getBufferPercentage() {
                // Buffering stays at 0 percent, since no data is ever loaded.
                return 0;
            }

            @Override
            public boolean canPause() {
                // All three capability checks return false, so a MediaController built on this
                // player offers no pause or seek.
                return false;
            }

            @Override
            public boolean canSeekBackward() {
                return false;
            }

            @Override
            public boolean canSeekForward() {
                return false;
            }

            @Override
            public int getAudioSessionId() {
                return 0;
            }

            @Override
            public int getVideoWidth() {
                // Width and height stay 0, which the interface treats as no video or size not yet
                // known.
                return 0;
            }

            @Override
            public int getVideoHeight() {
                return 0;
            }

            @Override
            public int getCurrentPosition() {
                // Position and duration are both 0, so progress calculations see an empty item.
                return 0;
            }

            @Override
            public int getDuration() {
                return 0;
            }

            @Override
            public void setVolume(float leftVolume, float rightVolume) {
            }

            // Seek requests are dropped; getCurrentPosition still returns 0 afterwards.
            @Override
            public void seekTo(int pos) throws IllegalStateException {
            }

            @Override
            public void setDataSource(String path) throws IllegalStateException, IOException,
                    IllegalArgumentException, SecurityException {

            }

            @Override
            public void setDataSource(FileDescriptor fd) throws IllegalStateException,
                    IOException, IllegalArgumentException, SecurityException {

            }

            @Override
            public void setSurface(Surface surface) {

            }

            @Override
            public void setScreenOnWhilePlaying(boolean flag) {

            }

            @Override
            public void setAudioStreamType(int streamtype) {

            }

            @Override
            public void setVideoScalingMode(int mode) {

            }

            // Each listener setter discards its argument, so none of the registered callbacks is
            // ever called by this stub.
            @Override
            public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {

            }

            @Override
            public void setOnPreparedListener(OnPreparedListener listener) {

            }

            @Override
            public void setOnCompletionListener(OnCompletionListener listener) {

            }

            @Override
            public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {

            }

            @Override
            public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {

            }

            @Override
            public void setOnErrorListener(OnErrorListener listener) {

            }

            @Override
            public void setOnInfoListener(OnInfoListener listener) {

            }

            @Override
            public void setOnTimedTextListener(OnTimedTextListener listener) {

            }

            @Override
            public void setDisplay(SurfaceHolder sh) {

            }

            @Override
            public void setLooping(boolean looping) {

            }

            @Override
            public boolean setSurfaceView(SurfaceView surface) {
                // Reports that the surface view was not attached, unlike AndroidMediaPlayer, which
                // always returns true.
                return false;
            }

            @Override
            public int getPlayerType() {
                // Returns player type 0 and no statistics, matching the interface's allowance for
                // a null statistic.
                return 0;
            }

            @Override
            public void setStatistic(boolean enable) {

            }

            @Override
            public String[] getStatistic() {
                return null;
            }
        };
    }

}
