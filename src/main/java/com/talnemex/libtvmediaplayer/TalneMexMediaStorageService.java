/*
 * Runs offline content saving through a native player exposed to bound clients via LocalBinder. A
 * client sets a DownloadListener, calls setDataSourceAndPrepareAcync, waits for onPrepared, then
 * calls startDownload with a storage type and speed cap. Native info, prepared and error callbacks
 * are forwarded to the listener; only info code -1200 becomes a progress call. The player is
 * created lazily by createPlayer before most operations and released on unbind. A separate
 * foreground notification path is also shown: showNotification, then repeated updateNotification
 * calls with an estimated remaining time, and finally cancelNotification or resetDownload.
 */
package com.talnemex.libtvmediaplayer;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.velsarix.MediaPlayerNative;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.tv.player.PlayerTrackInfo;
import com.talnemex.tv.player.StorageTrackInfo;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PlayerTestMode;

import java.io.IOException;

public class TalneMexMediaStorageService extends Service implements MediaPlayerNative.OnInfoListener, MediaPlayerNative.OnPreparedListener, MediaPlayerNative.OnErrorListener
{
    private static final int NOTIFICATION_ID = 999;

    /** Код события прогресса загрузки в onInfo */
    private static final int INFO_DOWNLOADING_PROGRESS = -1200;

    public static final int STATE_ERROR                         = -1;    /**Не обработанная ошибка*/
    public static final int STATE_ERROR_MEDIA_UNMOUNTED         = -3;    /**Ошибка (накопитель из ключа не подключен)*/
    public static final int STATE_ERROR_NOT_ENOUGH_SPACE        = -5;    /**Ошибка (недостаточно места)*/
    public static final int STATE_ERROR_CONTENT_UNAVAILABLE     = -7;    /**Ошибка (контент недоступен)*/
    public static final int STATE_DEFAULT                       = 0;    /**Состояние по умолчанию (ничего не выполняется)*/
    public static final int STATE_ADDED                         = 1;    /**Загрузка в очереди*/
    public static final int STATE_IN_PROGRESS                   = 2;    /**Происходит загрузка*/
    public static final int STATE_PAUSED                        = 3;    /**Загрузка приостоновлена*/
    public static final int STATE_FINISHED                      = 4;    /**Загрузка завершена (успешно)*/

    /**
     * Storage codes passed as typeOfStorage to startDownload, which hands them to the native
     * player's setStorage.
     */
    public static final int STORAGE_UKNOWN = 0;
	public static final int STORAGE_INTERNAL = 1;
    public static final int STORAGE_SD = 2;
    /**Storage usb storage device*/
    public static final int STORAGE_EXTERNAL = 3;


    /**
     * Returned from onBind; a bound client casts it to LocalBinder and calls getService to reach
     * this instance directly.
     */
    protected final IBinder mBinder = new LocalBinder();
    /**
     * Returned by onUnbind; while it is false, Android does not call onRebind for later binds.
     */
    boolean mAllowRebind = false;
    private DownloadListener mDownloadListener = null;
    private MediaPlayerNative mPlayer = null;
    private String mTitle;
    private String mSubTitle;
    PendingIntent mNotificationIntent;
    PendingIntent mPauseIntent;
    private NotificationCompat.Builder mNotification;
    /**
     * A value of -1 means no baseline yet; the first updateNotification stores the downloaded Mb
     * here, and resetDownload sets it back to -1.
     */
    private int mStartProgress = -1;
    /**
     * Time of the first updateNotification call, used with mStartProgress to compute the download
     * speed.
     */
    private long mStartTime = 0;

    /**
     * Receives callbacks from the native player, or from setDataSourceAndPrepareAcync when an
     * IOException occurs.
     */
    public interface DownloadListener{
        public void onProgress(int progress);
        public void onError(int what, int extra);
        public void onPrepared();
    }

    public class LocalBinder extends Binder {
        public TalneMexMediaStorageService getService() {
            // Return this instance of LocalService so clients can call public methods
            return TalneMexMediaStorageService.this;
        }
    }

    /**
     * Устанавливает обработчик событий загрузки
     * @param downloadListener
     */
    public void setDownloadListener(DownloadListener downloadListener){
        mDownloadListener = downloadListener;
    }

    /**
     * Устанавливает источник для сохранения и асинхронно подготавливает его
     * @param path - путь к источнику
     * @param id - идентификатор контента
     */
    public void setDataSourceAndPrepareAcync( String path, String id){
        // Creating the player first also attaches this service as its listener, so the async
        // prepare result reaches onPrepared.
        createPlayer();
        try {
            mPlayer.setDataSourceStorage(path, id);
            mPlayer.prepareAcyncStorage();
        } catch (IOException e) {
            LogTv.e(this, "[TalneMexMediaStorageService] ERROR setDataSourceAndPrepareAsync: " + e.getMessage());
            // Routes the failure through the normal error callback, so the listener sees
            // what=MEDIA_ERROR_UNKNOWN and extra=MEDIA_ERROR_IO.
            onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
	    }
    }

    /**
     * Начинает загрузку фильма
     * @param typeOfStorage - прификс пути (STORAGE_INTERNAL, STORAGE_SD, STORAGE_EXTERNAL)
     */
    public void startDownload(int typeOfStorage, int maxDownloadingSpeedMbitsForValue)
    {
        createPlayer();
        if (mPlayer != null)
        {
            // The storage type must be set before saveStorage starts writing; the second argument
            // is passed on as the maximum speed.
            mPlayer.setStorage(typeOfStorage);
            mPlayer.saveStorage(maxDownloadingSpeedMbitsForValue);
        }
	}
	
	public void resetDownload()
    {
        // The player is reset only if updateNotification has recorded a baseline. Clearing the
        // baseline afterwards makes the next download start a fresh speed estimate.
        if(mStartProgress >= 0)
        {
            reset();
        }
        mStartProgress = -1;
		cancelNotification();
	}

    /**
     * Удаляет сохраненный фильм
     * @param id идентификатора фильма
     */
    public void removeDownload(String id)
    {
        createPlayer();
        mPlayer.removeStorage(id);
    }

    /**
     * Проверяет существование скачанного контента
     * @param id идентификатора фильма
     */
    public boolean isExistDownload(String id)
    {
        createPlayer();
        return mPlayer.isExistDownload(id);
    }

    public void release(){
        // The player is reset before it is released, and the field is nulled so the next
        // createPlayer builds a new instance.
        reset();
        if(mPlayer != null){
            mPlayer.release();
	        mPlayer = null;
        }
    }

    public void reset(){
        if(mPlayer != null){
            mPlayer.reset();
        }
    }

    public StorageTrackInfo[] getStorageTracks(){
        // Passes a null id to the native storage query.
        return getStorageTrackById(null);
    }

    public StorageTrackInfo[] getStorageTrackById( String id ){
        createPlayer();
        return getStorageTracks(id);
    }
    /**
     * Вернет треки. null - недоступно, Length==0 - нет треков
     */
    public PlayerTrackInfo[] getTracks()
    {
        createPlayer();
        PlayerTrackInfo[] tracks = new PlayerTrackInfo[0];
        if( mPlayer != null )
          tracks = TalneMexMediaPlayerNative.toPlayerTracks(mPlayer.getTracks(), false);
        return tracks;
    }


    /**
     * Copies id, duration and expiration date from each native StorageInfo. The result is an empty
     * array, not null, when there is no player or the native result is null or empty.
     */
    private StorageTrackInfo[] getStorageTracks( String id ) throws IllegalStateException {
        StorageTrackInfo[] tracksInfos = new StorageTrackInfo[0];
        if( mPlayer != null )
        {
            MediaPlayerNative.StorageInfo[] result = mPlayer.getStorageTracks(id);

            if( result != null && result.length > 0 )
            {
                int length = result.length;
                tracksInfos = new StorageTrackInfo[length];
                MediaPlayerNative.StorageInfo info = null;
                for( int i = 0; i < length; i++)
                {
                    info = result[i];
                    tracksInfos[i] = new StorageTrackInfo(info.mId, info.mDuration,info.mExpirationDate);
                }
            }
        }
        return tracksInfos;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding frees the native player; later calls recreate it through createPlayer.
        release();
        return mAllowRebind;
    }

    @Override
    public void onRebind(Intent intent) {

    }

    @Override
    public void onCreate() {
        if ( PlayerTestMode.getInstance().isTestMode() )
            Toast.makeText(this, "TalneMexMediaStorageService starting", Toast.LENGTH_SHORT).show();
        // The service is being created
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed after being
        // started.
        return START_STICKY;
    }
    @Override
    public void onDestroy() {
    }

    @Override
    public boolean onInfo(MediaPlayerNative mp, int what, int extra) {
        LogTv.i( this, "[TalneMexMediaStorageService] onInfo: " + what + " extra: " + extra );
        // Only the progress code is forwarded, with extra as the value; every other code is just
        // logged. The method returns true in either case.
        if( what == INFO_DOWNLOADING_PROGRESS && mDownloadListener != null )
            mDownloadListener.onProgress(extra);
        return true;
    }

    @Override
    public void onPrepared(MediaPlayerNative mp) {
        LogTv.d(this, "[TalneMexMediaStorageService] onPrepared");
        if(mDownloadListener != null)
            mDownloadListener.onPrepared();
    }

    @Override
    public boolean onError(MediaPlayerNative mp, int what, int extra) {
        LogTv.d(this, "[TalneMexMediaStorageService] onError:"+what+" extra:"+extra);
        if(mDownloadListener != null){
            mDownloadListener.onError( what, extra );
        }
	    return false;
    }

    /* ========================================================================================== */
    /* Notification functions */
    /* ========================================================================================== */

    public void setNotificationTitle( String title, String subTitle ) {
        mTitle = title;
        mSubTitle = subTitle;
    }




    public void setNotificationIntent( PendingIntent notificationIntent ) {
        mNotificationIntent = notificationIntent;
    }

    public void setPauseIntent(PendingIntent intent)
    {
        mPauseIntent = intent;
    }

    public void showNotification()
    {
        // No notification is shown until setNotificationTitle has given a non-empty title.
        if(!TextUtils.isEmpty(mTitle))
            createNotification(android.R.drawable.ic_media_pause, "");
    }

    /**
     *
     * @param value - скачанный объем в Mb
     * @param maxValue - необходимый объем для скачивания в Mb
     */
    public void updateNotification( int value, int maxValue )
    {
        // The first call records the starting amount and time; later calls measure speed from this
        // point.
        if( mStartProgress < 0 )
        {
            mStartProgress = value;
            mStartTime = System.currentTimeMillis();
        }
        if( mNotification != null )
        {
            String hint = "";
            // Mb values are turned into KB by multiplying by 1024.
            int kbValue = value * 1024;
            int kbMaxValue = maxValue * 1024;
            int deltaProgress = value - mStartProgress;
            // No remaining-time hint is added on the first call, when progress has not grown, or
            // when less than a second has passed.
            if( deltaProgress > 0 )
            {
                int kbLeft = kbMaxValue - kbValue;

                long now = System.currentTimeMillis();
                int passSec = (int)((now-mStartTime)/1000);
                if( passSec > 0 )
                {
                    // Example: the baseline is 100 Mb and the value is now 150 Mb after 25 s, so
                    // kbPerSec = 50*1024/25 = 2048. With maxValue 350, kbLeft = 204800, so leftSec
                    // = 100 and the hint is the relative span to now+100000 ms.
                    int kbPerSec = deltaProgress*1024/passSec;
                    if( kbPerSec > 0 )
                    {
                        int leftSec = kbLeft/kbPerSec;
                        hint = ", ";
                        hint += DateUtils.getRelativeTimeSpanString(now + leftSec*1000, now, 0, DateUtils.FORMAT_NUMERIC_DATE );
                    }
                }
            }

            String mb = getResources().getString(R.string.mb);
            mNotification.setContentText( String.format("%d %s / %d %s", value, mb, maxValue, mb ) + hint );
            // Switches the bar from the indeterminate state set in createNotification to a
            // determinate value out of maxValue.
            mNotification.setProgress(maxValue, value, false);
            // Because the ID remains unchanged, the existing notification is
            // updated.
            startForeground(NOTIFICATION_ID, mNotification.build());
        }
    }

    public void cancelNotification(){
        // Removes the notification with the foreground state. Nulling the builder makes
        // updateNotification a no-op until showNotification runs again.
        stopForeground(true);
        mNotification = null;
    }

    @SuppressWarnings("deprecation")
    private void createNotification(int drawable, CharSequence text)
    {
        mNotification = new NotificationCompat.Builder(this);
        // Build the notification object and set it's attributes
        mNotification.setContentTitle( mTitle )
                .setContentText(mSubTitle)
                .setTicker(mTitle) // Text to be shown on the status bar
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentIntent(mNotificationIntent);
        // The bar stays indeterminate until the first updateNotification call.
        mNotification.setProgress(100, 0, true);
        // Show the notification as the foreground service notification
        startForeground(NOTIFICATION_ID, mNotification.build());
    }

    private void createPlayer(){
        // Reuses an existing player. setContext runs on every call, and listeners are attached
        // only when it returns true.
        if(mPlayer == null)
            mPlayer = TalneMexMediaPlayerNative.create(null);
        Context context = ApplicationBase.getInstance().getApplicationContext();
        if(mPlayer.setContext(context) ) {
            mPlayer.setOnInfoListener(this);
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnErrorListener(this);
        }
    }
}
