/*
 * Stand-in for the native player engine (a JNI media player and video renderer for devices, which
 * is not rebuilt here). Plain Java with only the members the project calls: it reads the HLS
 * playlist over HTTP (or from a file), reports prepared or an error on the main looper, keeps a
 * playback clock on SystemClock.uptimeMillis, draws plain frames on the surface it is given,
 * reports QOS through MediaPlayerNativeCommon, and saves VOD streams as files under a storage
 * folder. It decodes no media and plays no sound; volume and audio settings are only kept.
 */
package com.velsarix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads and parses the HLS playlist of a recorded source (for a master playlist, also the media
 * playlist of the variant pickVariant chooses) in prepare or on a daemon thread in prepareAsync,
 * and posts onPrepared on the main looper. start runs mTick, which moves a clock based on
 * uptimeMillis, paints a frame and pushes QOS once a second. Each posted callback carries the
 * mSession value taken when its work began, so work from before a reset or release is dropped.
 * saveStorage copies the selected variant's segments into an id.part folder with a new index.m3u8,
 * and renames that folder to the id only once every segment is in.
 */
public class MediaPlayerNative {

    public interface OnPreparedListener {
        void onPrepared(MediaPlayerNative mp);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaPlayerNative mp, int width, int height);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayerNative mp);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(MediaPlayerNative mp);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayerNative mp, int percent);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayerNative mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayerNative mp, int what, int extra);
    }

    public interface OnSubtitleListener {
        void onSubtitle(String text);
    }

    /**
     * One track of the prepared source; the type values are those of PlayerTrackInfo (1 video,
     * 2 audio, 3 timed text).
     */
    public static class TrackInfo {
        private final int mType;
        private final boolean mPlayback;
        private final int mBitrate;
        private final String mName;
        private final String mLanguage;
        private final int mWidth;
        private final int mHeight;
        private final long mSize;
        private final int mId;

        TrackInfo(int type, boolean playback, int bitrate, String name, String language, int width, int height, long size, int id) {
            mType = type;
            mPlayback = playback;
            mBitrate = bitrate;
            mName = name;
            mLanguage = language;
            mWidth = width;
            mHeight = height;
            mSize = size;
            mId = id;
        }

        public int getTrackType() { return mType; }
        public boolean isPlayback() { return mPlayback; }
        public int getBitrate() { return mBitrate; }
        public String getName() { return mName; }
        public String getLanguage() { return mLanguage; }
        public int getWidth() { return mWidth; }
        public int getHeight() { return mHeight; }
        public long getSize() { return mSize; }
        public int getId() { return mId; }
    }

    /**
     * One stream saved under the storage folder. The duration is in ms; without DRM a saved
     * stream never expires, so mExpirationDate is -2 (none).
     */
    public static class StorageInfo {
        public final String mId;
        public final int mDuration;
        public final long mExpirationDate;

        StorageInfo(String id, int duration, long expirationDate) {
            mId = id;
            mDuration = duration;
            mExpirationDate = expirationDate;
        }
    }

    private static final String TAG = "MediaPlayerNative";
    /** The source that plays a saved stream; the stream is chosen by the source id. */
    private static final String STORAGE_URI = "http://uri.storage";
    private static final String STORAGE_PLAYLIST = "index.m3u8";
    private static final String STORAGE_PART = ".part";
    private static final long EXPIRATION_NONE = -2;

    // error codes of android.media.MediaPlayer
    private static final int MEDIA_ERROR_UNKNOWN = 1;
    private static final int MEDIA_ERROR_IO = -1004;
    private static final int MEDIA_ERROR_MALFORMED = -1007;
    private static final int MEDIA_ERROR_UNSUPPORTED = -1010;

    private static final int TRACK_VIDEO = 1;
    private static final int TRACK_AUDIO = 2;
    private static final int TRACK_TEXT = 3;

    // MediaPlayerNativeStatistic ids: playback, playback error, stream
    private static final int STATISTIC_PLAYBACK = 1;
    private static final int STATISTIC_ERROR = 2;
    private static final int STATISTIC_STREAM = 3;

    private static final int DEFAULT_FPS = 25;
    private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su",
            "/system/bin/.ext/.su", "/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
            "/data/local/su", "/su/bin/su" };
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();
    private static final AtomicInteger sAudioSessionIds = new AtomicInteger();

    private final MediaPlayerNativeCommon mCommon = new MediaPlayerNativeCommon();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final int mAudioSessionId = sAudioSessionIds.incrementAndGet();
    private Context mContext;

    private OnPreparedListener mOnPreparedListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;
    private OnSubtitleListener mOnSubtitleListener;

    private String mPath;
    private String mFdPlaylist;
    private String mSourceId;
    private String mAudioLanguage;
    private String mSubtitleLanguage;
    private int mSeekMs = -1;
    private int mBandwidth;
    private int mBandwidthLimit;

    /** Bumped by reset and release, so late results of an earlier source are dropped. */
    private volatile int mSession;
    private volatile Playlist mPlaylist;
    private volatile boolean mPrepared;
    private volatile boolean mPlaying;
    private volatile long mPosition;
    private volatile long mStartedAt;
    private boolean mLooping;
    private boolean mStatistic;

    private Surface mSurface;
    private SurfaceHolder mHolder;
    private boolean mSurfaceChanging;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private boolean mScreenOn;
    private float mVolumeLeft = 1f;
    private float mVolumeRight = 1f;
    private int mAudioStreamType;
    private int mVideoScalingMode;

    private int mFrames;
    private int mFps;
    private long mSecondStart;

    private File mStorageDir;
    private String mStorageId;

    public MediaPlayerNativeCommon getCommon() {
        return mCommon;
    }

    public boolean setContext(Context context) {
        mContext = context != null ? context.getApplicationContext() : null;
        return mContext != null;
    }

    public int getPlayerType() {
        return mCommon.getInterface().getPlayerType();
    }

    public void setStatistic(boolean enable) {
        mStatistic = enable;
    }

    /**
     * Root shows as an su binary on one of the usual device paths.
     */
    public boolean isRoot() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * This engine is built without DRM (BuildConfig.BUILD_TYPE "releaseWithoutDrm"), so it has no
     * content authority system and no id.
     */
    public String getContentAuthoritySystemId(Context context) throws IllegalStateException, SecurityException {
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Source and playback

    public void setDataSourceAndSelect(String path, int seekMs, String audioLanguage, String sourceId) throws IOException {
        if (TextUtils.isEmpty(path)) {
            throw new IOException("empty source");
        }
        mPath = path;
        mFdPlaylist = null;
        mSeekMs = seekMs;
        mAudioLanguage = TextUtils.isEmpty(audioLanguage) ? null : audioLanguage;
        mSourceId = sourceId;
    }

    /**
     * The playlist is read at once: the caller closes the descriptor when this returns.
     */
    public void setDataSource(FileDescriptor fd) throws IOException {
        mFdPlaylist = new String(readAll(new FileInputStream(fd)), "UTF-8");
        mPath = null;
        mSeekMs = -1;
    }

    public void prepare() throws IOException {
        if (mPath == null && mFdPlaylist == null) {
            throw new IllegalStateException("no data source");
        }
        final int session = mSession;
        final Playlist playlist = load(mPath, mFdPlaylist, mSourceId);
        setPrepared(playlist);
        post(session, new Runnable() {
            @Override
            public void run() {
                onPrepared();
            }
        });
    }

    public void prepareAsync() throws IllegalStateException {
        if (mPath == null && mFdPlaylist == null) {
            throw new IllegalStateException("no data source");
        }
        final int session = mSession;
        final String path = mPath;
        final String fdPlaylist = mFdPlaylist;
        final String sourceId = mSourceId;
        startThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Playlist playlist = load(path, fdPlaylist, sourceId);
                    post(session, new Runnable() {
                        @Override
                        public void run() {
                            setPrepared(playlist);
                            onPrepared();
                        }
                    });
                } catch (IOException e) {
                    log(Log.ERROR, "prepare failed: " + e.getMessage());
                    postError(session, e instanceof MalformedException ? MEDIA_ERROR_MALFORMED : MEDIA_ERROR_IO);
                }
            }
        });
    }

    public void start() throws IllegalStateException {
        if (!mPrepared) {
            throw new IllegalStateException("not prepared");
        }
        if (!mPlaying) {
            mStartedAt = now();
            mSecondStart = mStartedAt;
            mFrames = 0;
            mPlaying = true;
            updateScreenOn();
            mHandler.removeCallbacks(mTick);
            mHandler.post(mTick);
        }
    }

    public void pause() throws IllegalStateException {
        if (mPlaying) {
            mPosition = getCurrentPosition();
            mPlaying = false;
            mHandler.removeCallbacks(mTick);
            updateScreenOn();
        }
    }

    /**
     * Like MediaPlayer, a stopped player needs prepare again before start.
     */
    public void stop() throws IllegalStateException {
        pause();
        mPrepared = false;
    }

    public void reset() {
        mSession++;
        pause();
        mPrepared = false;
        mPlaylist = null;
        mPath = null;
        mFdPlaylist = null;
        mSourceId = null;
        mStorageId = null;
        mSeekMs = -1;
        mPosition = 0;
        mFps = 0;
    }

    public void release() {
        reset();
        mOnPreparedListener = null;
        mOnVideoSizeChangedListener = null;
        mOnCompletionListener = null;
        mOnSeekCompleteListener = null;
        mOnBufferingUpdateListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;
        mOnSubtitleListener = null;
        mSurface = null;
        mHolder = null;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void seekTo(int msec) throws IllegalStateException {
        final Playlist playlist = mPlaylist;
        if (!mPrepared || playlist == null) {
            mSeekMs = msec;
            return;
        }
        // A live stream has no timeline to move on.
        if (playlist.mEndList) {
            mPosition = Math.max(0, Math.min(msec, playlist.mDurationMs));
            mStartedAt = now();
        }
        post(mSession, new Runnable() {
            @Override
            public void run() {
                if (mOnSeekCompleteListener != null) {
                    mOnSeekCompleteListener.onSeekComplete(MediaPlayerNative.this);
                }
            }
        });
    }

    /**
     * The sum of #EXTINF for a playlist with #EXT-X-ENDLIST, -1 for a live one or before prepare.
     */
    public int getDuration() {
        final Playlist playlist = mPlaylist;
        return (mPrepared && playlist != null && playlist.mEndList) ? (int) playlist.mDurationMs : -1;
    }

    public int getCurrentPosition() {
        final Playlist playlist = mPlaylist;
        if (!mPrepared || playlist == null) {
            return 0;
        }
        long position = mPosition + (mPlaying ? now() - mStartedAt : 0);
        return (int) (playlist.mEndList ? Math.min(position, playlist.mDurationMs) : position);
    }

    public int getAudioSessionId() {
        return mAudioSessionId;
    }

    public void setVolume(float left, float right) {
        mVolumeLeft = left;
        mVolumeRight = right;
    }

    public void setLooping(boolean looping) {
        mLooping = looping;
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        mScreenOn = screenOn;
        updateScreenOn();
    }

    public void setAudioStreamType(int streamType) {
        mAudioStreamType = streamType;
    }

    public void setVideoScalingMode(int mode) {
        mVideoScalingMode = mode;
    }

    // ---------------------------------------------------------------------------------------
    // Surface

    public void setSurface(Surface surface) {
        mSurface = surface;
        mHolder = null;
    }

    public void setDisplay(SurfaceHolder holder) {
        mHolder = holder;
        mSurface = null;
        updateScreenOn();
    }

    public boolean setSurfaceView(SurfaceView surfaceView) {
        setDisplay(surfaceView != null ? surfaceView.getHolder() : null);
        return surfaceView != null;
    }

    /** Frames stop until onSurfaceChanged says the new surface is there. */
    public void onSurfaceChangePrepare() {
        mSurfaceChanging = true;
    }

    public void onSurfaceChanged() {
        mSurfaceChanging = false;
    }

    /** Frames are drawn into this size from the top left; 0 fills the whole surface. */
    public void setSurfaceSize(int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
    }

    // ---------------------------------------------------------------------------------------
    // Tracks

    public TrackInfo[] getTracks() {
        final Playlist playlist = mPlaylist;
        List<TrackInfo> tracks = new ArrayList<TrackInfo>();
        if (playlist != null) {
            for (int i = 0; i < playlist.mVariants.size(); i++) {
                Variant v = playlist.mVariants.get(i);
                // An estimate of the bytes the whole VOD stream takes at this bandwidth.
                long size = playlist.mEndList ? (long) v.mBandwidth / 8 * playlist.mDurationMs / 1000 : 0;
                tracks.add(new TrackInfo(TRACK_VIDEO, i == playlist.mSelected, v.mBandwidth, null, null, v.mWidth, v.mHeight, size, i));
            }
            for (int i = 0; i < playlist.mRenditions.size(); i++) {
                Rendition r = playlist.mRenditions.get(i);
                int type = "AUDIO".equals(r.mType) ? TRACK_AUDIO : "SUBTITLES".equals(r.mType) ? TRACK_TEXT : 0;
                if (type != 0) {
                    String selected = type == TRACK_AUDIO ? mAudioLanguage : mSubtitleLanguage;
                    boolean playback = selected != null ? selected.equals(r.mLanguage) : (type == TRACK_AUDIO && r.mDefault);
                    tracks.add(new TrackInfo(type, playback, 0, r.mName, r.mLanguage, 0, 0, 0, playlist.mVariants.size() + i));
                }
            }
        }
        return tracks.toArray(new TrackInfo[tracks.size()]);
    }

    /**
     * bandwidth is the bitrate of the variant to play (0 = auto); auto takes the highest variant
     * within limit (0 = no limit).
     */
    public void selectBandwidth(int bandwidth, int limit) {
        mBandwidth = bandwidth;
        mBandwidthLimit = limit;
        final Playlist playlist = mPlaylist;
        if (playlist != null && !playlist.mVariants.isEmpty()) {
            int selected = pickVariant(playlist.mVariants);
            if (selected != playlist.mSelected) {
                playlist.mSelected = selected;
                post(mSession, new Runnable() {
                    @Override
                    public void run() {
                        onVariantSelected();
                    }
                });
            }
        }
    }

    public void setLanguage(String audio) {
        mAudioLanguage = TextUtils.isEmpty(audio) ? null : audio;
    }

    public void setLanguage(String audio, String subtitles) {
        setLanguage(audio);
        mSubtitleLanguage = TextUtils.isEmpty(subtitles) ? null : subtitles;
    }

    // ---------------------------------------------------------------------------------------
    // Listeners

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnSubtitleListener(OnSubtitleListener listener) {
        mOnSubtitleListener = listener;
    }

    // ---------------------------------------------------------------------------------------
    // Storage: each saved stream is a folder <storage>/<id> with index.m3u8 and its segments

    public void setDataSourceStorage(String path, String id) throws IOException {
        setDataSourceAndSelect(path, -1, null, null);
        mStorageId = id;
    }

    public void prepareAcyncStorage() throws IOException {
        prepareAsync();
    }

    /**
     * type is a storage number of the service (1 internal, 2 SD, 3 external); a missing one falls
     * back to the first storage there is.
     */
    public void setStorage(int type) {
        Object[] dirs = mCommon.getInterface().storages();
        Object dir = (dirs != null && type >= 1 && type <= dirs.length) ? dirs[type - 1] : null;
        for (int i = 0; dir == null && dirs != null && i < dirs.length; i++) {
            dir = dirs[i];
        }
        mStorageDir = dir != null ? new File(dir.toString()) : null;
    }

    /**
     * Saves the prepared VOD stream (its selected variant) under the storage folder, reporting
     * onInfo(-1200, percent) after each segment. maxMbit > 0 caps the download speed.
     */
    public void saveStorage(final int maxMbit) {
        final int session = mSession;
        final Playlist playlist = mPlaylist;
        final String id = mStorageId;
        if (mStorageDir == null) {
            setStorage(0);
        }
        final File dir = mStorageDir;
        if (playlist == null || dir == null || TextUtils.isEmpty(id) || !playlist.mEndList) {
            postError(session, MEDIA_ERROR_UNSUPPORTED);
            return;
        }
        startThread(new Runnable() {
            @Override
            public void run() {
                File part = new File(dir, id + STORAGE_PART);
                try {
                    save(session, playlist, part, maxMbit);
                    if (session != mSession) {
                        return;
                    }
                    File done = new File(dir, id);
                    delete(done);
                    if (!part.renameTo(done)) {
                        throw new IOException("cannot move " + part);
                    }
                } catch (IOException e) {
                    log(Log.ERROR, "save failed: " + e.getMessage());
                    postError(session, MEDIA_ERROR_IO);
                } finally {
                    delete(part);
                }
            }
        });
    }

    public void removeStorage(String id) {
        if (!TextUtils.isEmpty(id)) {
            for (File dir : storageDirs()) {
                delete(new File(dir, id));
            }
        }
    }

    public boolean isExistDownload(String id) {
        return !TextUtils.isEmpty(id) && findStored(id) != null;
    }

    /**
     * All saved streams, or only the one with this id.
     */
    public StorageInfo[] getStorageTracks(String id) {
        List<StorageInfo> result = new ArrayList<StorageInfo>();
        for (File dir : storageDirs()) {
            File[] items = dir.listFiles();
            for (int i = 0; items != null && i < items.length; i++) {
                File playlistFile = new File(items[i], STORAGE_PLAYLIST);
                String name = items[i].getName();
                if ((id == null || id.equals(name)) && !name.endsWith(STORAGE_PART) && playlistFile.isFile()) {
                    try {
                        Playlist playlist = parse(read(playlistFile.toURI().toString()).mText, null);
                        result.add(new StorageInfo(name, (int) playlist.mDurationMs, EXPIRATION_NONE));
                    } catch (IOException e) {
                        log(Log.WARN, "broken storage item " + name);
                    }
                }
            }
        }
        return result.toArray(new StorageInfo[result.size()]);
    }

    // ---------------------------------------------------------------------------------------
    // Private stuff

    private static long now() {
        return SystemClock.uptimeMillis();
    }

    /** Ticks once per frame while started: moves the clock on, draws, reports each second. */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            final Playlist playlist = mPlaylist;
            if (!mPlaying || playlist == null) {
                return;
            }
            if (playlist.mEndList && getCurrentPosition() >= playlist.mDurationMs) {
                onEnd();
                if (!mPlaying) {
                    return;
                }
            }
            drawFrame();
            long time = now();
            if (time - mSecondStart >= 1000) {
                mFps = (int) (mFrames * 1000 / (time - mSecondStart));
                mFrames = 0;
                mSecondStart = time;
                pushQOS(null);
                statistic(STATISTIC_PLAYBACK, "position=" + getCurrentPosition() + ";fps=" + mFps);
            }
            Variant variant = playlist.selected();
            float rate = (variant != null && variant.mFrameRate > 0) ? variant.mFrameRate : DEFAULT_FPS;
            mHandler.postDelayed(this, Math.max(1, (long) (1000 / rate)));
        }
    };

    private void onEnd() {
        if (mLooping) {
            mPosition = 0;
            mStartedAt = now();
        } else {
            mPosition = mPlaylist.mDurationMs;
            mPlaying = false;
            updateScreenOn();
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(this);
            }
        }
    }

    private void drawFrame() {
        Surface surface = mHolder != null ? mHolder.getSurface() : mSurface;
        if (surface == null || mSurfaceChanging || !surface.isValid()) {
            return;
        }
        try {
            Canvas canvas = surface.lockCanvas(null);
            // Unlike a video renderer, which shows decoded pictures, each frame here is one flat
            // colour taken from the clock. At 10,000 ms the shade is 10000 / 40 % 256 = 250, which
            // gives rgb(250, 64, 5), and the colour repeats every 256 * 40 = 10,240 ms.
            int shade = (int) (getCurrentPosition() / 40 % 256);
            canvas.drawColor(Color.BLACK);
            if (mSurfaceWidth > 0 && mSurfaceHeight > 0) {
                canvas.clipRect(0, 0, mSurfaceWidth, mSurfaceHeight);
            }
            canvas.drawColor(Color.rgb(shade, 64, 255 - shade));
            surface.unlockCanvasAndPost(canvas);
            mFrames++;
        } catch (RuntimeException e) {
            // the surface went away between the check and the lock
            log(Log.WARN, "frame dropped: " + e);
        }
    }

    private void updateScreenOn() {
        if (mHolder != null) {
            mHolder.setKeepScreenOn(mScreenOn && mPlaying);
        }
    }

    private void setPrepared(Playlist playlist) {
        mPlaylist = playlist;
        mPrepared = true;
        mPosition = (playlist.mEndList && mSeekMs > 0) ? Math.min(mSeekMs, playlist.mDurationMs) : 0;
    }

    private void onPrepared() {
        final Playlist playlist = mPlaylist;
        statistic(STATISTIC_STREAM, "stream=" + playlist.mUri + ";duration=" + getDuration());
        if (mOnPreparedListener != null) {
            mOnPreparedListener.onPrepared(this);
        }
        // all the engine reads ahead is the playlist, and that is in
        if (mOnBufferingUpdateListener != null) {
            mOnBufferingUpdateListener.onBufferingUpdate(this, 100);
        }
        onVariantSelected();
        pushQOS(playlist.mNet);
    }

    private void onVariantSelected() {
        final Playlist playlist = mPlaylist;
        Variant variant = playlist != null ? playlist.selected() : null;
        if (variant != null) {
            if (variant.mWidth > 0 && variant.mHeight > 0 && mOnVideoSizeChangedListener != null) {
                mOnVideoSizeChangedListener.onVideoSizeChanged(this, variant.mWidth, variant.mHeight);
            }
            if (mOnInfoListener != null) {
                mOnInfoListener.onInfo(this, MediaPlayerNativeCommon.MEDIA_INFO_BANDWIDTH_PLAYBACK, variant.mBandwidth);
            }
        }
    }

    /**
     * QOS goes the way of the device engine: a parcel into MediaPlayerNativeStatistic, then the
     * shared QOSStatistic to the external interface.
     */
    private void pushQOS(Net net) {
        final Playlist playlist = mPlaylist;
        if (playlist == null) {
            return;
        }
        if (net == null) {
            net = playlist.mNet;
        }
        Variant variant = playlist.selected();
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(0);                                     // buffer length ms
        parcel.writeInt(0);                                     // chunks
        parcel.writeInt(0);                                     // bytes
        parcel.writeInt(0);                                     // percents
        parcel.writeInt(net.bandwidth());                       // network bandwidth
        parcel.writeInt(variant != null ? variant.mBandwidth : 0);
        parcel.writeInt(variant != null ? variant.mWidth : 0);
        parcel.writeInt(variant != null ? variant.mHeight : 0);
        parcel.writeInt(net.mTotalMs);
        parcel.writeInt(net.mStartTransferMs);
        parcel.writeInt(0);                                     // name lookup ms
        parcel.writeInt(0);                                     // connect ms
        parcel.writeInt(net.mBytes);
        parcel.writeInt(net.mStatus);
        parcel.writeInt(0);                                     // network state
        parcel.writeInt(0);                                     // request type
        parcel.writeInt(0);                                     // DRM type: none
        parcel.writeInt(mFps);
        parcel.writeString(null);                               // local ip
        parcel.writeString(net.mHost);
        parcel.writeInt(0);                                     // buffering time s
        mCommon.getStatistic().push(MediaPlayerNativeCommon.MEDIA_INFO_QOS, parcel);
        mCommon.getInterface().OnStatistic(mCommon.getStatistic().getQOS());
    }

    private void statistic(int id, String value) {
        if (mStatistic) {
            Parcel parcel = Parcel.obtain();
            parcel.writeInt(id);
            parcel.writeString(value);
            mCommon.getStatistic().push(MediaPlayerNativeCommon.MEDIA_INFO_PLAYBACK_STATISTIC, parcel);
        }
    }

    private void post(final int session, final Runnable runnable) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (session == mSession) {
                    runnable.run();
                }
            }
        });
    }

    private void postError(int session, final int extra) {
        post(session, new Runnable() {
            @Override
            public void run() {
                statistic(STATISTIC_ERROR, "error=" + MEDIA_ERROR_UNKNOWN + ":" + extra);
                boolean handled = mOnErrorListener != null && mOnErrorListener.onError(MediaPlayerNative.this, MEDIA_ERROR_UNKNOWN, extra);
                // as MediaPlayer: an unhandled error ends playback
                if (!handled && mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(MediaPlayerNative.this);
                }
            }
        });
    }

    private void startThread(Runnable runnable) {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    private void log(int level, String line) {
        IMediaPlayerNativeExternal external = mCommon.getInterface();
        if (external.isLogEnable()) {
            external.OnLog(level, TAG, line);
        }
    }

    /** Reads the source and, for a master playlist, the media playlist of the chosen variant. */
    private Playlist load(String path, String fdPlaylist, String sourceId) throws IOException {
        String uri = path;
        Net net;
        String text;
        if (fdPlaylist != null) {
            uri = null;
            net = new Net();
            text = fdPlaylist;
        } else {
            if (STORAGE_URI.equals(uri)) {
                File stored = findStored(sourceId);
                if (stored == null) {
                    throw new IOException("not stored: " + sourceId);
                }
                uri = stored.toURI().toString();
            }
            net = read(uri);
            text = net.mText;
        }
        Playlist playlist = parse(text, uri);
        playlist.mUri = path;
        playlist.mNet = net;
        if (!playlist.mVariants.isEmpty()) {
            playlist.mSelected = pickVariant(playlist.mVariants);
            playlist.mLoaded = playlist.mSelected;
            Net media = read(playlist.selected().mUri);
            playlist.setMedia(parse(media.mText, playlist.selected().mUri));
            net.add(media);
        }
        if (playlist.mSegments.isEmpty()) {
            throw new MalformedException("no segments in " + uri);
        }
        return playlist;
    }

    private int pickVariant(List<Variant> variants) {
        int best = -1;
        int lowest = 0;
        for (int i = 0; i < variants.size(); i++) {
            int bandwidth = variants.get(i).mBandwidth;
            if (mBandwidth > 0 && bandwidth == mBandwidth) {
                return i;
            }
            if ((mBandwidthLimit <= 0 || bandwidth <= mBandwidthLimit) && (best < 0 || bandwidth > variants.get(best).mBandwidth)) {
                best = i;
            }
            if (bandwidth < variants.get(lowest).mBandwidth) {
                lowest = i;
            }
        }
        // A player told not to adapt stays on the first variant listed.
        if (mCommon.getInterface().isAdaptiveIgnore()) {
            return 0;
        }
        return best >= 0 ? best : lowest;
    }

    private void save(int session, Playlist playlist, File part, int maxMbit) throws IOException {
        List<Segment> segments = playlist.mSegments;
        if (playlist.mSelected != playlist.mLoaded) {
            segments = parse(read(playlist.selected().mUri).mText, playlist.selected().mUri).mSegments;
        }
        delete(part);
        if (!part.mkdirs()) {
            throw new IOException("cannot create " + part);
        }
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        double target = 0;
        for (Segment segment : segments) {
            target = Math.max(target, segment.mDuration);
        }
        m3u8.append("#EXT-X-TARGETDURATION:").append((int) Math.ceil(target)).append('\n');
        long bytes = 0;
        long started = System.nanoTime();
        for (int i = 0; i < segments.size() && session == mSession; i++) {
            Segment segment = segments.get(i);
            String last = segment.mUri.substring(segment.mUri.lastIndexOf('/') + 1).replaceAll("[?#].*", "");
            int dot = last.lastIndexOf('.');
            String name = "segment" + i + (dot >= 0 ? last.substring(dot) : ".ts");
            bytes += download(segment.mUri, new File(part, name));
            m3u8.append("#EXTINF:").append(segment.mDuration).append(",\n").append(name).append('\n');
            if (maxMbit > 0) {
                long wait = bytes * 8 * 1000 / (maxMbit * 1000000L) - (System.nanoTime() - started) / 1000000;
                if (wait > 0) {
                    SystemClock.sleep(wait);
                }
            }
            final int percent = (i + 1) * 100 / segments.size();
            post(session, new Runnable() {
                @Override
                public void run() {
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(MediaPlayerNative.this, MediaPlayerNativeCommon.MEDIA_INFO_STORAGE_PROGRESS, percent);
                    }
                }
            });
        }
        m3u8.append("#EXT-X-ENDLIST\n");
        OutputStream out = new FileOutputStream(new File(part, STORAGE_PLAYLIST));
        try {
            out.write(m3u8.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    private List<File> storageDirs() {
        List<File> result = new ArrayList<File>();
        Object[] dirs = mCommon.getInterface().storages();
        for (int i = 0; dirs != null && i < dirs.length; i++) {
            if (dirs[i] != null) {
                result.add(new File(dirs[i].toString()));
            }
        }
        return result;
    }

    private File findStored(String id) {
        if (!TextUtils.isEmpty(id)) {
            for (File dir : storageDirs()) {
                File file = new File(new File(dir, id), STORAGE_PLAYLIST);
                if (file.isFile()) {
                    return file;
                }
            }
        }
        return null;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    private static boolean isHttp(String uri) {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    private static InputStream open(String uri, Net net) throws IOException {
        if (!isHttp(uri)) {
            return new FileInputStream(uri.startsWith("file:") ? new File(URI.create(uri)) : new File(uri));
        }
        long started = System.nanoTime();
        Response response = HTTP.newCall(new Request.Builder().url(uri).build()).execute();
        net.mStatus = response.code();
        net.mHost = response.request().url().host();
        net.mStartTransferMs = (int) ((System.nanoTime() - started) / 1000000);
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("HTTP " + response.code() + " for " + uri);
        }
        return response.body().byteStream();
    }

    private static Net read(String uri) throws IOException {
        Net net = new Net();
        long started = System.nanoTime();
        byte[] data = readAll(open(uri, net));
        net.mTotalMs = (int) ((System.nanoTime() - started) / 1000000);
        net.mBytes = data.length;
        net.mText = new String(data, "UTF-8");
        return net;
    }

    private static long download(String uri, File target) throws IOException {
        InputStream in = open(uri, new Net());
        OutputStream out = new FileOutputStream(target);
        long total = 0;
        try {
            byte[] buffer = new byte[16 * 1024];
            for (int n; (n = in.read(buffer)) > -1; total += n) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
            in.close();
        }
        return total;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[16 * 1024];
            for (int n; (n = in.read(buffer)) > -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    private static String resolve(String base, String uri) {
        return base == null ? uri : URI.create(base).resolve(uri.replace(" ", "%20")).toString();
    }

    private static Map<String, String> attributes(String line) {
        Map<String, String> result = new HashMap<String, String>();
        Matcher m = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (m.find()) {
            result.put(m.group(1), m.group(2).replace("\"", ""));
        }
        return result;
    }

    private static int toInt(String value) {
        return value != null ? (int) Double.parseDouble(value) : 0;
    }

    private static Playlist parse(String text, String base) throws IOException {
        text = text != null ? text.trim().replace("\uFEFF", "") : "";
        if (!text.startsWith("#EXTM3U")) {
            throw new MalformedException("not an HLS playlist: " + base);
        }
        try {
            return parseLines(text.split("\n"), base);
        } catch (RuntimeException e) {
            // a number or a URI that does not parse
            throw new MalformedException(e + " in " + base);
        }
    }

    private static Playlist parseLines(String[] lines, String base) {
        Playlist playlist = new Playlist();
        Variant variant = null;
        double duration = -1;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                Map<String, String> a = attributes(line);
                variant = new Variant();
                variant.mBandwidth = toInt(a.get("BANDWIDTH"));
                String resolution = a.get("RESOLUTION");
                int x = resolution != null ? resolution.indexOf('x') : -1;
                if (x > 0) {
                    variant.mWidth = toInt(resolution.substring(0, x));
                    variant.mHeight = toInt(resolution.substring(x + 1));
                }
                String rate = a.get("FRAME-RATE");
                variant.mFrameRate = rate != null ? Float.parseFloat(rate) : 0;
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                Map<String, String> a = attributes(line);
                Rendition rendition = new Rendition();
                rendition.mType = a.get("TYPE");
                rendition.mName = a.get("NAME");
                rendition.mLanguage = a.get("LANGUAGE");
                rendition.mDefault = "YES".equals(a.get("DEFAULT"));
                playlist.mRenditions.add(rendition);
            } else if (line.startsWith("#EXTINF:")) {
                int comma = line.indexOf(',');
                duration = Double.parseDouble(line.substring(8, comma > 0 ? comma : line.length()).trim());
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                playlist.mEndList = true;
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                if (variant != null) {
                    variant.mUri = resolve(base, line);
                    playlist.mVariants.add(variant);
                    variant = null;
                } else if (duration >= 0) {
                    playlist.mSegments.add(new Segment(duration, resolve(base, line)));
                    playlist.mDurationMs += Math.round(duration * 1000);
                    duration = -1;
                }
            }
        }
        return playlist;
    }

    private static class MalformedException extends IOException {
        MalformedException(String message) {
            super(message);
        }
    }

    /** Transfer figures of the playlist requests, for QOS. */
    private static class Net {
        String mText;
        String mHost;
        int mStatus;
        int mBytes;
        int mTotalMs;
        int mStartTransferMs;

        void add(Net other) {
            mBytes += other.mBytes;
            mTotalMs += other.mTotalMs;
            mStatus = other.mStatus;
        }

        int bandwidth() {
            return mTotalMs > 0 ? (int) ((long) mBytes * 8 * 1000 / mTotalMs) : 0;
        }
    }

    private static class Variant {
        int mBandwidth;
        int mWidth;
        int mHeight;
        float mFrameRate;
        String mUri;
    }

    private static class Rendition {
        String mType;
        String mName;
        String mLanguage;
        boolean mDefault;
    }

    private static class Segment {
        final double mDuration;
        final String mUri;

        Segment(double duration, String uri) {
            mDuration = duration;
            mUri = uri;
        }
    }

    private static class Playlist {
        final List<Variant> mVariants = new ArrayList<Variant>();
        final List<Rendition> mRenditions = new ArrayList<Rendition>();
        final List<Segment> mSegments = new ArrayList<Segment>();
        String mUri;
        Net mNet;
        long mDurationMs;
        boolean mEndList;
        /** The variant played, and the one whose segments mSegments holds. */
        volatile int mSelected = -1;
        int mLoaded = -1;

        Variant selected() {
            int selected = mSelected;
            return selected >= 0 && selected < mVariants.size() ? mVariants.get(selected) : null;
        }

        void setMedia(Playlist media) {
            mSegments.addAll(media.mSegments);
            mDurationMs = media.mDurationMs;
            mEndList = media.mEndList;
        }
    }
}
