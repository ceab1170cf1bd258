/*
 * Wraps a native player behind the app's IMediaPlayer interface so that TalneMexMediaPlayer can
 * drive either it or an AndroidMediaPlayer. createNewPlayer picks one of the two from source
 * support and PlayerUtils settings. The inner MediaPlayerNativeImpl forwards native callbacks back
 * to this wrapper, whose onError and onInfo keep per-decoder, per-firmware success and failure
 * records in preferences. From those records, onError reports to Bugsnag, selects a new player
 * type through PlayerUtils and recreates the player. A TalneMexMediaPlayerReport gathers QOS data
 * from each native player's creation until release and is attached to error reports.
 */
package com.talnemex.libtvmediaplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velsarix.IMediaPlayerNativeAudio;
import com.velsarix.MediaPlayerNative;
import com.velsarix.MediaPlayerNativeCommon;
import com.velsarix.MediaPlayerNativeException;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.app.BugsnagBase;
import com.talnemex.tv.player.AndroidMediaPlayer;
import com.talnemex.tv.player.DelayedActionController;
import com.talnemex.tv.player.IMediaPlayer;
import com.talnemex.tv.player.IMediaPlayerSettings;
import com.talnemex.tv.player.PlayerQOS;
import com.talnemex.tv.player.PlayerTrackInfo;
import com.talnemex.tv.player.PlayerUtils;
import com.talnemex.tv.player.TalneMexMediaPlayer;
import com.talnemex.utils.FileUtil;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.Util;
import com.talnemex.utils.hud.HudPlayer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Registers itself as a PlayerQOS listener on each native player it creates. Through that listener
 * it receives the DRM type and the report data.
 */
public class TalneMexMediaPlayerNative extends TalneMexMediaPlayer implements PlayerQOS.IMediaPlayerQOSListener {
    public static final String STORAGE_CONTENT = "http://uri.storage";
    public static final String STORAGE_TARGET_DIRECTORY = "storage";

    /**
     * Preference key prefixes. makeDecoderPreferenceName appends the decoder name and
     * Build.FINGERPRINT, so each success or failure record belongs to one decoder on one firmware
     * build.
     */
    private static final String KEY_DECODER_SUCCESS = "key_decoder_success";
    private static final String KEY_SECURE_DECODER_SUCCESS = "key_secure_decoder_success_v2";
    private static final String KEY_DECODER_FAILED = "key_decoder_failed";
    private static final String KEY_AUDIO_DECODER_SUCCESS = "key_audio_decoder_success";
    private static final String KEY_AUDIO_DECODER_FAILED = "key_audio_decoder_failed";

    /**
     * Decoder names used inside preference keys. makeDecoderPreferenceName chooses omx or vlc from
     * MediaPlayerNativeCommon, and android in every other case.
     */
    private static final String VALUE_DECODER_OMX = "omx";
    private static final String VALUE_DECODER_VLC = "vlc";
    private static final String VALUE_DECODER_AND = "android";

    /**
     * Extra values of the decoder-success info event. In onInfo, any other extra on that event
     * counts as a secure decoder success.
     */
    public static final int VIDEO_DECODER_SUCCESS = 0;
    public static final int AUDIO_DECODER_SUCCESS = 2;

    /**
     * In the no-known-success branch of onError, a failure count of 2 or less still allows another
     * native decoder. In the other branch, a count of 2 or more on unprotected content falls back
     * to the Android system player.
     */
    private static final int MAX_DECODER_FAILED = 2;

    /**
     * Set by setPreviewMode and cleared by the inner adapter's release and reset. While set, a
     * codec failure is handed to the base class as -476 and then consumed.
     */
    private boolean mIsPreview = false;
    /**
     * Copied from each QOS notification in onNotify. isProtected treats any non-zero value as
     * protected content.
     */
    private int mDRMType = 0;

    /**
     * One report per wrapper. createNewPlayer calls init on it for every native player, and
     * release sends it.
     */
    private TalneMexMediaPlayerReport mReport = new TalneMexMediaPlayerReport();
    /**
     * Zero means playback has not started yet. start records the time only once, and subtracting
     * one keeps the stored value away from zero.
     */
    private long mPlayStartTime = 0;

    /**
     * CAS system ID
     */
    private String mCASId;
    /**
     * First time selected track language
     */
    private String mLanguage;
    /**
     * First time selected source ID
     */
    private String mSourceId;

    /**
     * Command run after error 202 to capture the last 150 log lines with timestamps, which are
     * appended to the error details.
     */
    private static final String[] CMD_LOGCAT = new String[] { "logcat", "-t", "150", "-v", "time", "brief" };

    /**
     * Replaces the inherited protocol list with exactly two entries: HLS with VMX DRM and
     * MPEG-DASH without DRM.
     */
    public TalneMexMediaPlayerNative() {
        super();
        mSupportedProtocols.clear();
        mSupportedProtocols.add(new Stream(StreamType.STREAM_TYPE_HLS, DRMType.DRM_TYPE_VMX));
        mSupportedProtocols.add(new Stream(StreamType.STREAM_TYPE_MPEG_DASH, DRMType.DRM_TYPE_NONE));
    }

    /**
     * Builds a bare native player whose common interface is bound to the given wrapper. No
     * MediaPlayerNativeImpl adapter is created, so none of the callback forwarding below applies
     * to it.
     */
    public static MediaPlayerNative create(TalneMexMediaPlayerNative playerImpl) {
        MediaPlayerNative player = new MediaPlayerNative();
        MediaPlayerNativeCommon common = player.getCommon();

        common.setInterface(new TalneMexMediaPlayerNativeInterface(playerImpl));
        return player;
    }

    /**
     * The report is sent before the base class release runs.
     */
    @Override
    public void release() {
        mReport.send();
        super.release();
    }

    /**
     * The listener is attached only when the current player is native and its interface exposes a
     * QOS object. Otherwise the listener is dropped, not stored for later, and it is never passed
     * to the base class. Cast or lookup exceptions are swallowed.
     */
    @Override
    public void setOnQOSListener(PlayerQOS.IMediaPlayerQOSListener listener) {
        if (listener != null) {
            MediaPlayerNativeImpl mp = castPlayer();
            if (mp != null) {
                MediaPlayerNativeCommon common = mp.getCommon();
                if (common != null) {
                    try {
                        TalneMexMediaPlayerNativeInterface nativeInterface = (TalneMexMediaPlayerNativeInterface)common.getInterface();
                        if(nativeInterface != null && nativeInterface.mQOS != null)
                            nativeInterface.mQOS.addListener(listener);
                    }
                    catch (Exception ignored) {}
                }
            }
        }
    }

    @Override
    public void start() {
        if (mPlayStartTime == 0) {
            mPlayStartTime = System.currentTimeMillis() - 1;
        }
        super.start();
    }

    /**
     * Flow: classify the error, build a details message with decoder history and QOS data, report
     * it, choose the next player type, then either consume the error or pass it to the base class.
     * Errors from a non-native player skip all of this. Decoder failures also persist a failure
     * counter and usually recreate the player.
     */
    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        LogTv.e(this, "onError, what: ", what, " extra: ", extra);

        boolean isAudioCodec = false;

        if (!isNativeSupported()) {
            return super.onError(mp, what, extra);
        }
        else if (what == MEDIA_ERROR_CODEC_FAILED && isPreview()) {
            super.onError(mp, -476, extra);
            return true;
        }

        boolean forceReport = false;

        Throwable exeption = null;
        // Whether the active decoder has ever succeeded on this build. For an audio codec failure
        // it is replaced by the audio success record.
        boolean success = hasSuccessDecoder();

        int failedCount = 0;
        boolean isDash = PlayerUtils.isDASHSource(mDataSource);

        // 201: decoder failure
        if (what == MEDIA_ERROR_CODEC_FAILED) {
            // audio decoder errors are reported with extra <= -1000
            isAudioCodec = extra <= MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_AUDIO_ERROR_OFFSET;
            if (isAudioCodec) {
                success = hasSuccessAudioDecoder();
            }
            // The counter is persisted and incremented before the next type is chosen. On the
            // first failure the count is therefore 1, not 0.
            failedCount = incrementCodecFailedCounter(isAudioCodec);
            exeption = MediaPlayerNativeException.failure(extra, success);
        }
        else if (what == MEDIA_ERROR_DEVICE_NOT_SECURED || what == MEDIA_ERROR_CONTENT_NOT_ALLOWED) {
            exeption = MediaPlayerNativeException.drm(extra, isDash);
        }
        else if (what == MEDIA_ERROR_DEVICE_PROVISION) {
            exeption = MediaPlayerNativeException.drm(extra, isDash);

            // The upper 16 bits of extra select the case below. For example, extra 0x000A0003
            // gives drmError == 0xa. Because the shift keeps the sign, a negative extra never
            // yields 0xa.
            int drmError = extra >> 16;
            if (drmError == MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DRM_UNSUPPORTED && isDash) {
                PlayerUtils.setPlayertDashWidevineSupported(false);
            }
        }
        // 202: player died
        else if (what == 202) {
            // Error 202 and server death differ only in the flag passed here and in forceReport,
            // which only server death sets.
            exeption = MediaPlayerNativeException.playerDied(MediaPlayerNativeCommon.isVLC(), false);
        }
        else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            exeption = MediaPlayerNativeException.playerDied(MediaPlayerNativeCommon.isVLC(), true);
            forceReport = true;
        }

        // Starts as the current type. When no branch below changes it, the type is written back
        // unchanged, temporarily or permanently.
        int type = getPlayerType();
        String details = null;
        boolean temporary = false;

        if (exeption != null) {
            StringBuilder notifyMsg = getNotifyMsg();
            if (notifyMsg.length() == 0) {
                notifyMsg.append(" ");
            }

            // Only decoder failures and player death get the decoder history summary. Other errors
            // get just the exception message.
            if (what == MEDIA_ERROR_CODEC_FAILED || what == 202) {
                boolean omx = hasSuccessDecoder(VALUE_DECODER_OMX);
                boolean vlc = hasSuccessDecoder(VALUE_DECODER_VLC);
                boolean secure = getSuccessSecureDecoder() > 0;
                boolean audio = hasSuccessAudioDecoder();
                boolean isSurface = PlayerUtils.getPlayerRender() == PlayerUtils.PLAYER_RENDER_SURFACE;

                notifyMsg.append("\n-----------------------");
                if (omx) {
                    notifyMsg.append("\n OMX Success");
                }
                if (vlc) {
                    notifyMsg.append("\n VLC Success");
                }
                if (secure) {
                    notifyMsg.append("\n Secure decoder Success");
                }
                if (audio) {
                    notifyMsg.append("\n MediaCodec Audio Success");
                }
                if (PreferenceUtil.getBool(ApplicationBase.getInstance().getString(R.string.switch_live_preview), false)) {
                    notifyMsg.append("\n Live preview enabled");
                }


                notifyMsg.append("\n codec failed counter: ").append(failedCount);

                // Example: VLC is active, a video codec fails, there is no success record and the
                // count is 1. OMX was never successful, but 1 <= 2, so the type becomes OMX and
                // temporary is true. With a count of 3 and no OMX success, the type stays the
                // Android system player and is saved permanently. Under OMX, an earlier audio
                // success wins. Otherwise MediaCodec is chosen on Jelly Bean or later.
                if (!success && extra != MediaPlayerNativeCommon.MEDIA_PLAYER_NATIVE_DECODER_CONFIG_ERROR) {
                    if (isAudioCodec) {
                        type = PlayerUtils.PLAYER_TYPE_MEDIACODEC;
                    }
                    else {
                        type = PlayerUtils.PLAYER_TYPE_ANDROID_SYSTEM;
                        if (MediaPlayerNativeCommon.isVLC()) {
                            if (omx || failedCount <= MAX_DECODER_FAILED) {
                                type = PlayerUtils.PLAYER_TYPE_OMX;
                                temporary = failedCount <= MAX_DECODER_FAILED;
                            }
                        }
                        else if (MediaPlayerNativeCommon.isOMX()) {
                            if (audio) {
                                type = PlayerUtils.PLAYER_TYPE_MEDIACODEC_AUDIO;
                            }
                            else if (vlc || failedCount <= MAX_DECODER_FAILED) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    type = PlayerUtils.PLAYER_TYPE_MEDIACODEC;
                                }
                            }
                        }
                    }
                }
                else {
                    // This branch is reached when the decoder has worked before or the error is a
                    // configuration error. The change is always temporary. Example: count 2 and
                    // mDRMType 0 give the Android system player for this session only.
                    temporary = true;
                    if (failedCount >= MAX_DECODER_FAILED && !isProtected()) {
                        type = PlayerUtils.PLAYER_TYPE_ANDROID_SYSTEM;
                    }
                    notifyMsg.append("\n player temporary type: ").append(type);
                }

                notifyMsg.append("\n player new type: ").append(type);
                notifyMsg.append("\n player render texture: ").append(!isSurface);
                notifyMsg.append("\n player hud: ").append(HudPlayer.getInstance().isHudActive());
            }
            else {
                notifyMsg.append("\n error message: ").append(exeption.getMessage());
            }

            // When QOS data exists it replaces the raw URL in the details.
            String qosString = mReport.toString();
            if (!TextUtils.isEmpty(qosString)) {
                notifyMsg.append("\n[QOS]\n").append(qosString);
            }
            else {
                notifyMsg.append("\n url: ").append(mDataSource);
            }

            if (what == 202) {
                StringBuilder sb = LogTv.readProcess(new StringBuilder(200), CMD_LOGCAT);
                if (sb.length() > 0)
                    notifyMsg.append("\n[LOGCAT]\n").append(sb);
            }

            details = notifyMsg.toString();
            // The same details string also goes into the report's error record, so the QOS data
            // gathered so far is part of what it holds.
            LibraryInit.bugsnagNotify(exeption,
                                      details,
                                      BugsnagBase.Severity.INFO,
                                      forceReport);
            mReport.onError(what, extra, notifyMsg);
        }

        // Player death is consumed here, with no type change and no base class handling.
        if (what == 202) {
            return true;
        }
        else if (PlayerUtils.canChangePlayerType()) {
            // A separate report is sent only when the choice actually moves from a non-Android
            // native decoder to the Android system player.
            if (type == PlayerUtils.PLAYER_TYPE_ANDROID_SYSTEM && !MediaPlayerNativeCommon.isAND()) {
                LibraryInit.bugsnagNotify(MediaPlayerNativeException.switchToAndroidPlayer(),
                                          details,
                                          BugsnagBase.Severity.INFO);
            }
            // Temporary types go through PlayerUtils.setTemporaryPlayerType; the rest are saved as
            // the player type.
            if (temporary) {
                setTemporaryPlayerType(type);
            }
            else {
                setPlayerType(type);
            }
        }

        // Multicast sources are not recreated here. The base class gets -1007 with the playback
        // position as extra, and its result is returned. For other sources the base class sees the
        // original error, then the player is recreated so the newly chosen type can take effect.
        if (what == -476 || what == MEDIA_ERROR_CODEC_FAILED) {
            if (PlayerUtils.isMulticastSource(mDataSource)) {
                return super.onError(mp, -1007, mPlaybackPosition);
            }

            super.onError(mp, what, extra);

            recreateMediaPlayer();

            return true;
        }

        return super.onError(mp, what, extra);
    }

    /**
     * Info events from a non-native player go straight to the base class. Every native event is
     * recorded in the report before it is classified.
     */
    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        if (!isNativeSupported()) {
            return super.onInfo(mp, what, extra);
        }

        boolean needReport = true;
        mReport.onInfo(what, extra);
        // -1300: a decoder has started successfully
        if (what == MEDIA_INFO_DEVICE_DECODER_SUCCESS) {
            Throwable ex = null;
            if (extra == VIDEO_DECODER_SUCCESS) {
                if (!hasSuccessDecoder()) {
                    saveSuccessDecoder();
                    ex = MediaPlayerNativeException.success();
                }
            }
            else if (extra == AUDIO_DECODER_SUCCESS ) {
                if (!hasSuccessAudioDecoder()) {
                    saveSuccessAudioDecoder();
                    ex = MediaPlayerNativeException.successAudio();
                }
            }
            else {
                int count = getSuccessSecureDecoder();
                if (count <= 0) {
                    setSuccessSecureDecoder(1);
                    ex = MediaPlayerNativeException.successSecureDecoder();
                }
                else {
                    count++;
                    setSuccessSecureDecoder(count);
                    if (count == 2) {
                        PlayerUtils.setDRMPlayerType(getPlayerType());
                    }
                }
            }

            LibraryInit.bugsnagNotify(ex,
                                      getNotifyMsg().toString(),
                                      BugsnagBase.Severity.INFO);

            // Decoder-success events are consumed here and never reach the base class.
            needReport = false;
        }

        return !needReport || super.onInfo(mp, what, extra);
    }

    /**
     * A null QOS leaves both the DRM type and the report unchanged.
     */
    @Override
    public void onNotify(PlayerQOS qos) {
        if (qos != null) {
            mDRMType = qos.mDRMType;
            mReport.onNotify(qos);
        }
    }

    /**
     * A null source is rejected. The native adapter is used only when the source is supported and
     * native playback is selected; otherwise an AndroidMediaPlayer is built. The DASH/storage
     * branch substitutes the DRM player type, but the computed type is only written to the log.
     */
    @Override
    protected IMediaPlayer createNewPlayer(String dataSource) throws IOException, IllegalStateException {
        if (dataSource == null) {
            throw new IllegalStateException();
        }

        int type = PlayerUtils.getPlayerType();
        if (PlayerUtils.isDASHSource(dataSource) || PlayerUtils.isStorageSource(dataSource)) {
            type = PlayerUtils.getDRMPlayerType();
        }

        LogTv.i(this, "createNewPlayer, type: ", type, " dataSource: ", dataSource, " playback position: ", mPlaybackPosition);

        IMediaPlayer player;

        if (PlayerUtils.isSupportedSource(dataSource) && isNativeSelected()) {
            // The report restarts for each native player, so its data covers only the current
            // player.
            mReport.init();

            player = new MediaPlayerNativeImpl(this);
            // The error listener is wired before preparePlayer, so errors raised during
            // preparation already reach onError.
            player.setOnErrorListener(this);

            try {
                MediaPlayerNativeCommon common = ((MediaPlayerNativeImpl)player).getCommon();
                TalneMexMediaPlayerNativeInterface nativeInterface = common == null
                                                      ? null
                                                      : (TalneMexMediaPlayerNativeInterface)common.getInterface();
                if (nativeInterface != null && nativeInterface.mQOS != null) {
                    nativeInterface.mQOS.addListener(this);
                }
            }
            catch (Throwable ignored) {}
        }
        else {
            player = new AndroidMediaPlayer();
        }

        LogTv.i(this, "Player created - ", player);

        preparePlayer(player);
        player.setOnInfoListener(this);

        // Clears the forced-DRM flag after every creation, whichever kind of player was built.
        PlayerUtils.forceDrmPlayer(false);

        return player;
    }

    /**
     * The report and video-size controller are updated, and listeners are notified, before the
     * null check, so they see even a null source. File URIs are opened read-only and passed as a
     * descriptor. Other URIs carry the pending seek, language and source selection.
     */
    @Override
    protected void setDataSource() throws IOException {
        mReport.setDataSource(mDataSource);

        if (mVideoSizeChanged == null) {
            mVideoSizeChanged = new DelayedActionController(0, 2, TimeUnit.SECONDS);
        }
        else {
            mVideoSizeChanged.clearTasks();
        }

            mListeners.onSetDataSource(mDataSource, mSeekTo);

        if (mDataSource == null || mPlayerImpl == null) {
            return;
        }

        String scheme = Util.getUriScheme(mDataSource);

        if (!TextUtils.isEmpty(scheme) && scheme.contentEquals("file")) {
            URI uri;
            RandomAccessFile raf = null;
            try {
                uri = new URI(mDataSource);
            }
            catch (URISyntaxException ignored) {
                // A malformed file URI is reported only as a plain IOException.
                throw new IOException();
            }

            try {
                raf = new RandomAccessFile(uri.getPath(), "r");
                mPlayerImpl.setDataSource(raf.getFD());
            }
            catch (Throwable e1) {
                if (raf != null) {
                    FileUtil.closeSilent(raf);
                    raf = null;
                }
                // If the file cannot be opened or handed to the player, the file is deleted before
                // the IOException is thrown.
                new File(uri).delete();
                throw new IOException();
            }
            finally {
                if (raf != null) {
                    FileUtil.closeSilent(raf);
                }
            }
        }
        else {
            MediaPlayerNativeImpl mp = castPlayer();
            if (mp != null) {
                // The native player receives seek, language and source in one call. Any other
                // player gets the seek first and then the path.
                mp.setDataSourceAndSelect(mDataSource, mSeekTo, mLanguage, mSourceId);
            }
            else {
                mPlayerImpl.seekTo(mSeekTo);
                mPlayerImpl.setDataSource(mDataSource);
            }

            // The selection is one-shot. Clearing it means a later setDataSource, such as after
            // recreation, starts without the old seek, language or source.
            mSeekTo = -1;
            mLanguage = null;
            mSourceId = null;
        }
    }

    /**
     * The values are stored first. When no player exists yet, they stay in the fields until
     * setDataSource runs.
     */
    @Override
    public void setDataSourceAndSelect(String path, int seekSec, String language, String sourceId) throws IllegalStateException, IOException, IllegalArgumentException, SecurityException {
        mDataSource = path;
        mSeekTo = seekSec;
        mLanguage = language;
        mSourceId = sourceId;
        if (mPlayerImpl != null) {
            setDataSource();
        }
    }

    /**
     * Throws when no player exists. A non-native player yields an empty array, not null.
     */
    @Override
    public PlayerTrackInfo[] getTracks() throws IllegalStateException {
        if (mPlayerImpl == null) {
            throw new IllegalStateException();
        }

        MediaPlayerNative.TrackInfo[] tracks = null;
        MediaPlayerNativeImpl mp = castPlayer();
        if (mp != null) {
            tracks = mp.getTracks();
        }

        return tracks != null ? toPlayerTracks(tracks, true)
                          : new PlayerTrackInfo[0];
    }

    /**
     * Like the selection and surface methods after it, this throws when no player exists. It does
     * nothing when the current player is not the native adapter.
     */
    @Override
    public void selectBandwidth(int hash, int mask) throws IllegalStateException {
        if (mPlayerImpl == null) {
            throw new IllegalStateException();
        }

        MediaPlayerNativeImpl mp = castPlayer();
        if (mp != null) {
            mp.selectBandwidth(hash, mask);
        }
    }

    @Override
    public void selectLanguage(String audio) throws IllegalStateException {
        if (mPlayerImpl == null) {
            throw new IllegalStateException();
        }

        MediaPlayerNativeImpl mp = castPlayer();
        if (mp != null) {
            mp.setLanguage(audio);
        }
    }

    @Override
    public void selectLanguage(String audio, String subt) throws IllegalStateException {
        if (mPlayerImpl == null) {
            throw new IllegalStateException();
        }

        MediaPlayerNativeImpl mp = castPlayer();
        if (mp != null) {
            mp.setLanguage(audio, subt);
        }
    }

    @Override
    public void onSurfaceChanged() throws IllegalStateException {
        if (mPlayerImpl == null) {
            throw new IllegalStateException();
        }

        MediaPlayerNativeImpl mp = castPlayer();
        if (mp != null) {
            mp.onSurfaceChanged();
        }
    }

    @Override
    public void onSurfaceChangePrepare() throws IllegalStateException {
        if (mPlayerImpl == null) {
            throw new IllegalStateException();
        }

        MediaPlayerNativeImpl mp = castPlayer();
        if (mp != null) {
            mp.onSurfaceChangePrepare();
        }
    }

    @Override
    public void setSurfaceSize(int w, int h) throws IllegalStateException {
        if (mPlayerImpl == null) {
            throw new IllegalStateException();
        }

        MediaPlayerNativeImpl mp = castPlayer();
        if (mp != null) {
            mp.setSurfaceSize(w, h);
        }
    }

    /**
     * Only sets the flag. The adapter's release or reset clears it again.
     */
    @Override
    public void setPreviewMode() throws IllegalStateException {
        mIsPreview = true;
    }

    public boolean isPreview() {
        return mIsPreview;
    }

    public boolean isProtected() {
        return mDRMType != 0;
    }

    /**
     * The CAS ID is cached once found. A temporary native player is built and always released in
     * finally. Any failure leaves the cache null, so the next call tries again. When native
     * playback is not selected, the cached value is returned as it is, possibly null.
     */
    @Override
    public String getContentAuthoritySystemId() {
        if (isNativeSelected()) {
            if (mCASId != null) {
                return mCASId;
            }
            else {
                try {
                    MediaPlayerNative tempPlayer = new MediaPlayerNative();
                    final Context context = ApplicationBase.getInstance();
                    try {
                        mCASId = tempPlayer.getContentAuthoritySystemId(context);
                    }
                    finally {
                        tempPlayer.release();
                    }
                }
                catch (IllegalStateException ignored) {}
                catch (SecurityException e) {
                    mCASId = null;
                }
                catch (Exception ignored) {}
            }
        }
        return mCASId;
    }

    /**
     * The callback is ignored when the current player is not native.
     */
    @Override
    public void changeAudioPostprocess(Runnable onChange) {
        MediaPlayerNativeImpl mp = castPlayer();
        if (mp != null) {
            mp.setAudioPostprocess(onChange);
        }
    }

    /**
     * Returns null for a non-native player or when no audio processing is available.
     */
    @Override
    public IMediaPlayerSettings.Info getAudioPostprocessInfo() {
        MediaPlayerNativeImpl mp = castPlayer();
        return mp != null ? mp.getAudioPostprocessInfo() : null;
    }

    // Private stuff
    private void setPlayerType(int type) {
        PlayerUtils.setPlayerType(type);
    }

    private void setTemporaryPlayerType(int type) {
        PlayerUtils.setTemporaryPlayerType(type);
    }

    /**
     * Under VLC, a recorded secure decoder success also counts as a video decoder success.
     */
    private boolean hasSuccessDecoder() {
        boolean success = PreferenceUtil.getBool(makeDecoderPreferenceName(KEY_DECODER_SUCCESS), false);

        if (MediaPlayerNativeCommon.isVLC() && !success) {
            success = getSuccessSecureDecoder() > 0;
        }

        return success;
    }

    /**
     * Reads the record for a named decoder, whichever decoder is active.
     */
    private boolean hasSuccessDecoder(String type) {
        return PreferenceUtil.getBool(makeDecoderPreferenceName(KEY_DECODER_SUCCESS, type), false);
    }

    private void saveSuccessDecoder() {
        PreferenceUtil.putBool(makeDecoderPreferenceName(KEY_DECODER_SUCCESS), true);
    }

    private boolean hasSuccessAudioDecoder() {
        return PreferenceUtil.getBool(makeDecoderPreferenceName(KEY_AUDIO_DECODER_SUCCESS), false);
    }

    private void saveSuccessAudioDecoder() {
        PreferenceUtil.putBool(makeDecoderPreferenceName(KEY_AUDIO_DECODER_SUCCESS), true);
    }

    /**
     * An integer counter, unlike the boolean success records. It starts at 0 when absent.
     */
    private int getSuccessSecureDecoder() {
        return PreferenceUtil.getInt(makeDecoderPreferenceName(KEY_SECURE_DECODER_SUCCESS), 0);
    }

    private void setSuccessSecureDecoder(int success) {
        PreferenceUtil.setInt(makeDecoderPreferenceName(KEY_SECURE_DECODER_SUCCESS), success);
    }

    /**
     * Reads, increments and stores the counter with no upper bound. Example: a stored 2 becomes 3,
     * and 3 is returned.
     */
    private int incrementCodecFailedCounter(boolean audio) {

        String key = makeDecoderPreferenceName(audio ? KEY_AUDIO_DECODER_FAILED : KEY_DECODER_FAILED);
        int counter = PreferenceUtil.getInt(key, 0);
        counter++;
        PreferenceUtil.setInt(key, counter);
        return counter;
    }

    /**
     * Example: KEY_DECODER_FAILED with omx gives "key_decoder_failed_omx_" followed by the build
     * fingerprint.
     */
    private String makeDecoderPreferenceName(String key, String decoder) {
        return key+"_"+decoder+"_"+Build.FINGERPRINT;
    }

    /**
     * OMX is checked before VLC, so when both report true the omx key is used.
     */
    private String makeDecoderPreferenceName(String key) {
        String decoder;

        if (MediaPlayerNativeCommon.isOMX()) {
            decoder = VALUE_DECODER_OMX;
        }
        else if (MediaPlayerNativeCommon.isVLC()) {
            decoder = VALUE_DECODER_VLC;
        }
        else {
            decoder = VALUE_DECODER_AND;
        }

        return makeDecoderPreferenceName(key, decoder);
    }

    private boolean isNativeSelected() {
        return PlayerUtils.isNativeSelected();
    }

    /**
     * Returns null when there is no player or the player is an AndroidMediaPlayer. This is the
     * guard every forwarding method relies on.
     */
    private MediaPlayerNativeImpl castPlayer() {
        return mPlayerImpl != null && isNativeSupported() ? (MediaPlayerNativeImpl) mPlayerImpl : null;
    }

    private boolean isNativeSupported() {
        return mPlayerImpl instanceof MediaPlayerNativeImpl;
    }

    /**
     * Returns a new builder each call, seeded with the native common's message when one exists.
     * Appending to it does not change the native side's text.
     */
    private StringBuilder getNotifyMsg() {
        MediaPlayerNativeImpl mp = castPlayer();
        StringBuilder msg = new StringBuilder();
        if (mp != null) {
            MediaPlayerNativeCommon common = mp.getCommon();
            if (common != null) {
                msg.append(common.getNotifyMsg());
            }
        }

        return msg;
    }

    /**
     * Null tracks are skipped, and a null array yields an empty result.
     */
    public static PlayerTrackInfo[] toPlayerTracks(MediaPlayerNative.TrackInfo[] tracks, boolean isAddAuto) {
        List<PlayerTrackInfo> infoList = new ArrayList<PlayerTrackInfo>();
        LogTv.i("Player", "toPlayerTracks", tracks != null ? tracks.length : 0);
        if (tracks != null) {

            for (MediaPlayerNative.TrackInfo track : tracks) {
                if (track == null) {
                    continue;
                }
                int type = track.getTrackType();

                int bandwidth = track.getBitrate();
                int w = track.getWidth();
                int h = track.getHeight();
                PlayerTrackInfo info = new PlayerTrackInfo(type, track.isPlayback(), bandwidth, track.getName(), track.getLanguage(), w, h, track.getSize(), track.getId());
                LogTv.i("Player", "track ", info.toString());
                infoList.add(info);
            }
        }
        return infoList.toArray(new PlayerTrackInfo[0]);
    }

    /**
     * This adapter wraps one MediaPlayerNative. It registers itself as that player's listener and
     * forwards each callback with the outer TalneMexMediaPlayerNative as the source, so listeners see
     * the wrapper and not the native object. The inner mPlayerImpl field hides the outer one of
     * the same name.
     */
    public class MediaPlayerNativeImpl implements IMediaPlayer, MediaPlayerNative.OnErrorListener,
            MediaPlayerNative.OnInfoListener, MediaPlayerNative.OnBufferingUpdateListener,
            MediaPlayerNative.OnSeekCompleteListener, MediaPlayerNative.OnCompletionListener,
            MediaPlayerNative.OnPreparedListener, MediaPlayerNative.OnVideoSizeChangedListener,
            IMediaPlayerNativeAudio.OnAudioListener, MediaPlayerNative.OnSubtitleListener {
        /**
         * Set to null by release. Almost every method below checks it and becomes a no-op
         * afterwards.
         */
        private MediaPlayerNative mPlayer;

        private TalneMexMediaPlayerNative mPlayerImpl;

        /**
         * A one-shot callback, run and cleared on the next onAudioProcessingChanged.
         */
        private Runnable mAudioPostProcess = null;
        /**
         * Shared info object filled by onAudioInfo and handed out by getAudioPostprocessInfo.
         */
        private IMediaPlayerSettings.Info mAudioInfo = new Info();

        /**
         * Updated by buffering callbacks and reset to 0 on prepare.
         */
        private int mCurrentBufferPercentage = 0;
        /**
         * The video size is cached from the size-changed callback, so the getters need no native
         * call.
         */
        private int mVideoWidth;
        private int mVideoHeight;

        private OnVideoSizeChangedListener mVideoSizeChangedListener;
        private OnPreparedListener mPreparedListener;
        private OnBufferingUpdateListener mBufferingUpdateListener;
        private OnCompletionListener mCompletionListener;
        private OnSeekCompleteListener mSeekCompleteListener;
        private OnErrorListener mErrorListener;
        private OnInfoListener mInfoListener;
        private OnTimedTextListener mOnTimedTextListener;

        /**
         * Binds the common interface to the wrapper, registers for audio callbacks and asks for
         * the current post-processing state so onAudioInfo can fill mAudioInfo. The subtitle
         * listener is registered here, while the other native listeners are registered only in
         * their setters.
         */
        MediaPlayerNativeImpl(TalneMexMediaPlayerNative impl) {
            mPlayer = new MediaPlayerNative();
            MediaPlayerNativeCommon common = mPlayer.getCommon();

            mPlayerImpl = impl;
            mPlayer.getCommon().setInterface(new TalneMexMediaPlayerNativeInterface(impl));

            IMediaPlayerNativeAudio audio = common.getAudio();
            if (audio != null) {
                audio.setListener(this);
                getAudioPostprocess();
            }
            mPlayer.setOnSubtitleListener(this);
        }

        public MediaPlayerNativeCommon getCommon() {
            return mPlayer != null ? mPlayer.getCommon() : null;
        }

        /**
         * The callback is stored only when an audio component exists. Otherwise it is dropped and
         * never runs.
         */
        public void setAudioPostprocess(Runnable onChange) {
            if (mPlayer != null) {
                IMediaPlayerNativeAudio audio = mPlayer.getCommon().getAudio();
                if (audio != null) {
                    mAudioPostProcess = onChange;
                    audio.changeAudioPostprocess();
                }
            }
        }

        public void getAudioPostprocess() {
            if (mPlayer != null) {
                IMediaPlayerNativeAudio audio = mPlayer.getCommon().getAudio();
                if (audio != null) {
                    audio.getAudioPostprocess();
                }
            }
        }

        /**
         * Returns the shared mAudioInfo only while audio processing is available, and null
         * otherwise.
         */
        final public IMediaPlayerSettings.Info getAudioPostprocessInfo() {
            IMediaPlayerSettings.Info info = null;
            if (getCommon() != null) {
                IMediaPlayerNativeAudio audio = getCommon().getAudio();
                if (audio != null && audio.hasProcessing()) {
                    info = mAudioInfo;
                }
            }

            return info;
        }

        public void onSurfaceChanged() {
            if (mPlayer != null) {
                mPlayer.onSurfaceChanged();
            }
        }

        public void onSurfaceChangePrepare() {
            if (mPlayer != null) {
                mPlayer.onSurfaceChangePrepare();
            }
        }

        public void setSurfaceSize(int w, int h) {
            if (mPlayer != null) {
                mPlayer.setSurfaceSize(w, h);
            }
        }

        public void setLanguage(String audio) {
            if (mPlayer != null) {
                mPlayer.setLanguage(audio);
            }
        }

        public void setLanguage(String audio, String subt) {
            if (mPlayer != null) {
                mPlayer.setLanguage(audio, subt);
            }
        }

        public void selectBandwidth(int hash, int mask) {
            if (mPlayer != null) {
                mPlayer.selectBandwidth(hash, mask);
            }
        }

        /**
         * The data source is set only when the native player accepts the application context.
         * Otherwise the call is silently skipped.
         */
        public void setDataSourceAndSelect(String path, int seek, String language, String sourceId) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
            if (mPlayer != null && mPlayer.setContext(ApplicationBase.getInstance().getApplicationContext())) {
                mPlayer.setDataSourceAndSelect(path, seek, language, sourceId);
            }
        }

        public MediaPlayerNative.TrackInfo[] getTracks() {
            return mPlayer != null ? mPlayer.getTracks() : new MediaPlayerNative.TrackInfo[0];
        }

        /**
         * Clears the outer wrapper's preview flag, drops the listeners, detaches the audio
         * listener and releases the native player. From then on the null-checked methods do
         * nothing.
         */
        @Override // IMediaPlayer
        public void release() {
            mIsPreview = false;

            mPreparedListener = null;
            mBufferingUpdateListener = null;
            mCompletionListener = null;
            mSeekCompleteListener = null;
            mErrorListener = null;
            mInfoListener = null;
            mVideoSizeChangedListener = null;

            if (getCommon() != null) {
                IMediaPlayerNativeAudio audio = getCommon().getAudio();
                if (audio != null)
                    audio.setListener(null);
            }

            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }
        }

        @Override // IMediaPlayer
        public void prepare() throws IllegalStateException, IOException {
            if (mPlayer != null)
                mPlayer.prepare();
        }

        @Override // IMediaPlayer
        public void prepareAsync() throws IllegalStateException, IOException {
            if (mPlayer != null)
                mPlayer.prepareAsync();
        }

        @Override // IMediaPlayer
        public void pause() throws IllegalStateException {
            if (mPlayer != null)
                mPlayer.pause();
        }

        @Override // IMediaPlayer
        public void start() throws IllegalStateException {
            if (mPlayer != null)
                mPlayer.start();
        }

        @Override // IMediaPlayer
        public boolean isPlaying() {
            return mPlayer != null && mPlayer.isPlaying();
        }

        /**
         * Like release, this clears the outer preview flag before the native reset.
         */
        @Override // IMediaPlayer
        public void reset() {
            mIsPreview = false;
            if (mPlayer != null) {
                mPlayer.reset();
            }
        }

        @Override // IMediaPlayer
        public void stop() throws IllegalStateException {
            if (mPlayer != null)
                mPlayer.stop();
        }

        /**
         * Comes from the last buffering callback, not from the native player.
         */
        @Override // IMediaPlayer
        public int getBufferPercentage() {
            return mCurrentBufferPercentage;
        }

        /**
         * A duration of -1 marks the stream as neither pausable nor seekable. The seek checks
         * below use the same rule.
         */
        @Override // IMediaPlayer
        public boolean canPause() {
            return mPlayer.getDuration() != -1;
        }

        @Override // IMediaPlayer
        public boolean canSeekBackward() {
            return mPlayer.getDuration() != -1;
        }

        @Override // IMediaPlayer
        public boolean canSeekForward() {
            return mPlayer.getDuration() != -1;
        }

        @Override // IMediaPlayer
        public int getAudioSessionId() {
            return mPlayer.getAudioSessionId();
        }

        @Override // IMediaPlayer
        public int getVideoWidth() {
            return mVideoWidth;
        }

        @Override // IMediaPlayer
        public int getVideoHeight() {
            return mVideoHeight;
        }

        @Override // IMediaPlayer
        public void setVolume(float leftVolume, float rightVolume) {
            if (mPlayer != null)
                mPlayer.setVolume(leftVolume, rightVolume);
        }

        @Override // IMediaPlayer
        public void seekTo(int msec) throws IllegalStateException {
            if (mPlayer != null)
                mPlayer.seekTo(msec);
        }

        /**
         * No seek, with empty language and source, so the selection is left to the native player.
         */
        @Override // IMediaPlayer
        public void setDataSource(String path) throws IllegalStateException, IOException, IllegalArgumentException, SecurityException {
            setDataSourceAndSelect(path, -1, "", "");
        }

        @Override // IMediaPlayer
        public void setDataSource(FileDescriptor fd) throws IllegalStateException, IOException, IllegalArgumentException, SecurityException {
            if (mPlayer != null)
                mPlayer.setDataSource(fd);
        }

        @Override // IMediaPlayer
        public void setSurface(Surface surface) {
            if (mPlayer != null)
                mPlayer.setSurface(surface);
        }

        @Override // IMediaPlayer
        public void setScreenOnWhilePlaying(boolean screenOn) {
            if (mPlayer != null)
                mPlayer.setScreenOnWhilePlaying(screenOn);
        }

        @Override // IMediaPlayer
        public void setAudioStreamType(int streamtype) {
            if (mPlayer != null)
                mPlayer.setAudioStreamType(streamtype);
        }

        @Override // IMediaPlayer
        public void setVideoScalingMode(int mode) {
            if (mPlayer != null)
                mPlayer.setVideoScalingMode(mode);
        }


        /**
         * Each setter stores the caller's listener and registers this adapter with the native
         * player. The callbacks below then forward events with the outer wrapper as source.
         */
        @Override // IMediaPlayer
        public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
            mVideoSizeChangedListener = listener;
            if (mPlayer != null)
                mPlayer.setOnVideoSizeChangedListener(this);
        }

        @Override // IMediaPlayer
        public void setOnPreparedListener(OnPreparedListener listener) {
            mPreparedListener = listener;
            if (mPlayer != null)
                mPlayer.setOnPreparedListener(this);
        }

        @Override // IMediaPlayer
        public void setOnCompletionListener(OnCompletionListener listener) {
            mCompletionListener = listener;
            if (mPlayer != null)
                mPlayer.setOnCompletionListener(this);
        }

        @Override // IMediaPlayer
        public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
            mSeekCompleteListener = listener;
            if (mPlayer != null)
                mPlayer.setOnSeekCompleteListener(this);
        }

        @Override // IMediaPlayer
        public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
            mBufferingUpdateListener = listener;
            if (mPlayer != null)
                mPlayer.setOnBufferingUpdateListener(this);
        }

        @Override // IMediaPlayer
        public void setOnErrorListener(OnErrorListener listener) {
            mErrorListener = listener;
            if (mPlayer != null)
                mPlayer.setOnErrorListener(this);
        }

        @Override // IMediaPlayer
        public void setOnInfoListener(OnInfoListener listener) {
            mInfoListener = listener;
            if (mPlayer != null)
                mPlayer.setOnInfoListener(this);
        }

        /**
         * Only stored. Subtitle text arrives through the listener registered in the constructor.
         */
        @Override
        public void setOnTimedTextListener(OnTimedTextListener listener) {
            mOnTimedTextListener = listener;
        }

        @Override // IMediaPlayer
        public void setDisplay(SurfaceHolder sh) {
            if (mPlayer != null)
                mPlayer.setDisplay(sh);
        }

        @Override // IMediaPlayer
        public void setLooping(boolean looping) {
            if (mPlayer != null)
                mPlayer.setLooping(looping);
        }

        @Override
        public boolean setSurfaceView(SurfaceView sufrace) {
            return mPlayer != null && mPlayer.setSurfaceView(sufrace);

        }

        /**
         * Returns 0 after release.
         */
        @Override
        public int getPlayerType() {
            return mPlayer != null ? mPlayer.getPlayerType() : 0;
        }

        @Override
        public void setStatistic(boolean onoff) {
            if (mPlayer != null) {
                mPlayer.setStatistic(onoff);
            }
        }

        /**
         * Returns an empty array after release.
         */
        @Override
        public String[] getStatistic() {
            return mPlayer != null ? mPlayer.getCommon().getStatistic().pull() : new String[0];
        }

        /**
         * Returns -1 after release. getDuration does the same.
         */
        @Override
        public int getCurrentPosition() {
            return mPlayer != null ? mPlayer.getCurrentPosition() : -1;
        }

        @Override
        public int getDuration() {
            return mPlayer != null ? mPlayer.getDuration() : -1;
        }

        /**
         * The size is cached before the listener runs, so the getters already return the new size
         * inside the callback. The report is updated last.
         */
        @Override // OnVideoSizeChangedListener
        public void onVideoSizeChanged(MediaPlayerNative mp, int width, int height) {
            mVideoWidth = width;
            mVideoHeight = height;
            if (mVideoSizeChangedListener != null) {
                mVideoSizeChangedListener.onVideoSizeChanged(mPlayerImpl, width, height);
            }
            mReport.onVideoSizeChanged(width, height);
        }

        /**
         * Buffering restarts from 0 for each prepared source, and the report records the
         * preparation.
         */
        @Override // OnPreparedListener
        public void onPrepared(MediaPlayerNative mp) {
            mCurrentBufferPercentage = 0;
            if (mPreparedListener != null) {
                mPreparedListener.onPrepared(mPlayerImpl);
            }
            mReport.onPrepared(mPlayerImpl);
        }

        @Override // OnCompletionListener
        public void onCompletion(MediaPlayerNative mp) {
            if (mCompletionListener != null) {
                mCompletionListener.onCompletion(mPlayerImpl);
            }
        }

        @Override // OnSeekCompleteListener
        public void onSeekComplete(MediaPlayerNative mp) {
            if (mSeekCompleteListener != null) {
                mSeekCompleteListener.onSeekComplete(mPlayerImpl);
            }
        }

        @Override // OnBufferingUpdateListener
        public void onBufferingUpdate(MediaPlayerNative mp, int percent) {
            mCurrentBufferPercentage = percent;
            if (mBufferingUpdateListener != null) {
                mBufferingUpdateListener.onBufferingUpdate(mPlayerImpl, percent);
            }
        }

        /**
         * Returns false when no listener is set. For this wrapper the listener is usually the
         * outer onInfo.
         */
        @Override // OnInfoListener
        public boolean onInfo(MediaPlayerNative mp, int what, int extra) {
            return mInfoListener != null && mInfoListener.onInfo(mPlayerImpl, what, extra);
        }

        /**
         * Returns false when no listener is set. For players built by createNewPlayer, the
         * listener is the outer onError, so its decision about consuming the error comes back
         * here.
         */
        @Override
        // OnErrorListener
        public boolean onError(MediaPlayerNative mp, int what, int extra) {
            return mErrorListener != null && mErrorListener.onError(mPlayerImpl, what, extra);
        }

        /**
         * Copies the native audio state into mAudioInfo. mHasPostprocess is always set to false
         * here.
         */
        @Override
        public void onAudioInfo(IMediaPlayerNativeAudio.Info info) {
            if (info != null && mAudioInfo != null) {
                mAudioInfo.mEnablePostprocess = info.mEnableProcessing;
                mAudioInfo.mHasOutput = info.mHasOutput;
                mAudioInfo.mName = info.mName;
                mAudioInfo.mHasPostprocess = false;
            }
        }

        /**
         * Runs the callback stored by setAudioPostprocess at most once, then clears it.
         */
        @Override
        public void onAudioProcessingChanged() {
            if (mAudioPostProcess != null) {
                mAudioPostProcess.run();
                mAudioPostProcess = null;
            }
        }

        /**
         * This adapter itself is passed as the source here, unlike the other callbacks, which pass
         * the outer wrapper.
         */
        @Override
        public void onSubtitle(String text) {
            if (mOnTimedTextListener != null) {
                mOnTimedTextListener.onTimedText(this, text);
            }
        }
    }
}
