/*
 * Singleton that connects playback screens to the floating HUD player service. showHUD stores its
 * arguments in mParameters. It binds the service on first use, and onServiceConnected then calls
 * bringHud. If the service is already bound, showHUD calls bringHud at once. bringHud pushes the
 * parameters, opens the view, reports analytics and minimizes the app. The static Rx chain asks
 * for READ_PHONE_STATE: it emits true if the permission is already granted. Otherwise it shows a
 * rationale dialog if needed, then the system request, and emits the result. The player held in
 * mParameters is either released or handed back through captureHudPlayer.
 */
package com.talnemex.utils.hud;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import com.talnemex.app.Analytics;
import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.app.ApplicationUtil;
import com.talnemex.tv.player.PlayerUtils;
import com.talnemex.tv.player.TalneMexMediaPlayer;
import com.talnemex.utils.DeviceIdUtils;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PermissionUtil;
import com.tbruyelle.rxpermissions.RxPermissions;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class HudPlayer implements HudPlayerService.OnHUDListener
{
	private static HudPlayer sInstance;
	/**
	 * Arguments of the latest showHUD; bringHud reads them after binding completes.
	 */
	private HudPlayerService.Parameters mParameters = null;
	protected HudPlayerService mHud = null;

	private HudPlayer()
	{
	}

	public static HudPlayer getInstance()
	{
		if (sInstance == null)
			sInstance = new HudPlayer();

		return sInstance;
	}

	/**
	 * Emits one Boolean then completes, through notifySubscriber; errors become false and never
	 * reach onError.
	 */
	public static Observable<Boolean> requestHudPermissionsIfNeeded(final Activity activity)
	{
		return PermissionUtil.hasPermission(activity, Manifest.permission.READ_PHONE_STATE)
				? Observable.just(true)
				: Observable.create(new Observable.OnSubscribe<Boolean>() {
					@Override
					public void call(final Subscriber<? super Boolean> subscriber) {
						RxPermissions.getInstance(activity)
								.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)
								.subscribe(new Action1<Boolean>() {
									@Override
									public void call(Boolean needShowRationale) {
										if (needShowRationale) {
											showHudRationale(activity, subscriber);
										} else {
											showHudPermissions(activity, subscriber);
										}
									}
								}, handleError(subscriber));

					}
				});
	}

	@NonNull
	private static Action1<Throwable> handleError(final Subscriber<? super Boolean> subscriber) {
		return new Action1<Throwable>() {
			@Override
			public void call(Throwable throwable) {
				LogTv.e(this, throwable);
				notifySubscriber(subscriber, false);
			}
		};
	}

	/**
	 * The dialog's result is ignored; the system request always follows.
	 */
	private static void showHudRationale(final Activity activity, final Subscriber<? super Boolean> subscriber) {
		showHudRationale(activity)
				.subscribe(new Action1<Boolean>() {
					@Override
					public void call(Boolean rationaleShown) {
						showHudPermissions(activity, subscriber);
					}
				}, handleError(subscriber));
	}

	private static void showHudPermissions(Activity activity, final Subscriber<? super Boolean> subscriber) {
		showHudPermissions(activity)
				.subscribe(new Action1<Boolean>() {
					@Override
					public void call(Boolean permissionGranted) {
						notifySubscriber(subscriber, permissionGranted);
					}
				}, handleError(subscriber));
	}

	/**
	 * Skips the emission if the subscriber has already unsubscribed.
	 */
	private static void notifySubscriber(Subscriber<? super Boolean> subscriber, Boolean permissionGranted) {
		if (subscriber != null && !subscriber.isUnsubscribed()) {
			subscriber.onNext(permissionGranted);
			subscriber.onCompleted();
		}
	}

	private static Observable<Boolean> showHudRationale(final Activity activity) {
		return Observable.create(new Observable.OnSubscribe<Boolean>() {
			@Override
			public void call(final Subscriber<? super Boolean> subscriber) {
				// The dialog has only a positive button, and subscribeOn builds it on the main
				// thread.
				new AlertDialog.Builder(activity)
						.setMessage(R.string.hud_permission_message)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								notifySubscriber(subscriber, true);
							}
						})
						.show();
			}
		}).subscribeOn(AndroidSchedulers.mainThread());
	}

	private static Observable<Boolean> showHudPermissions(Activity activity) {
		return RxPermissions.getInstance(activity).request(Manifest.permission.READ_PHONE_STATE);
	}

	public boolean isHudActive()
	{
		return mHud != null && mHud.isOpened();
	}

	public void bindHud(Context context) {
		// The application context keeps the binding independent of the calling activity.
		context = context.getApplicationContext();
		// On BlackBerry devices nothing is bound, so the HUD never opens there.
		if (!DeviceIdUtils.isBlackBerry())
		{
			Intent intent = new Intent(context, HudPlayerService.class);
			context.bindService(intent, mHudConnection, Context.BIND_AUTO_CREATE);
		}
	}

	public void showHUD(final Context context, final Intent returnIntent, final TalneMexMediaPlayer player, final String url, final String sourceID, final int vodDuration, final int playbackPosition, final String logoUri)
	{
		showHUD(context, returnIntent, player, url, sourceID, vodDuration, playbackPosition, logoUri, null);
	}

	public void showHUD(final Context context, final Intent returnIntent, final TalneMexMediaPlayer player, final String url, final String sourceID, final int vodDuration, final int playbackPosition, final String logoUri, final Bundle streamExtra)
	{
		mParameters = new HudPlayerService.Parameters(returnIntent, player, url, sourceID, vodDuration, playbackPosition, logoUri, streamExtra);

		LogTv.d(this, "showHUD");
		// With no service yet, bringHud runs later from onServiceConnected, using the parameters
		// stored above.
		if (mHud == null)
		{
			bindHud(context);
		}
		else
		{
			bringHud();
		}
	}

	public void bringHud()
	{
		try
		{
			// On failure the service is unbound and its reference dropped so the next showHUD
			// binds again; analytics and minimizing still run.
			mHud.setParameters(mParameters);
			mHud.openView();
		}
		catch(Throwable e)
		{
			LogTv.e(this, e);
			mHud.getApplicationContext().unbindService(mHudConnection);
			mHud = null;
		}
		Analytics.sendAction("Player", "Show HUD", mParameters.mSourceId, 0L);
		ApplicationUtil.minimizeApplication();
	}

	@Override
	public void onCloseHUD(String sourceId, int position, int duration)
	{
		// Saves the position only when it is valid and the duration is known. Whether it is a
		// storage source is taken from the service's stream URL.
		if(position >= 0 && duration > 0)
		{
			ApplicationBase.getInstance().putPlaybackToStorage(sourceId, position, duration, PlayerUtils.isStorageSource(mHud.getStreamUrl()));
		}
	}

	/**
	 * Closes only the view; the service stays bound, so the next showHUD goes straight to
	 * bringHud.
	 */
	public void closeHud()
	{
		if (mHud != null)
		{
			try
			{
				mHud.closeView();
			}
			catch(Throwable e)
			{
				LogTv.e(this, e);
				mHud = null;
			}
		}
	}

	public void closeHudAndReleasePlayer()
	{
		LogTv.d(this, "closeHudAndReleasePlayer");
		if (mHud != null)
		{
			try
			{
				mHud.closeHud();
			}
			catch(Throwable e)
			{
				LogTv.e(this, e);
				mHud = null;
			}
		}
		// Releases the player still held by the HUD and clears it, so it is not released twice.
		if(mParameters != null && mParameters.mPlayer != null)
		{
			LogTv.d(this, "releasePlayerInstance: mParameters.mPlayer");
			HudPlayerService.releasePlayerInstance(mParameters.mPlayer);
			mParameters.mPlayer = null;
		}
	}

	public boolean hasHudPlayer()
	{
		return mParameters != null && mParameters.mPlayer != null;
	}

	/**
	 * Hands the HUD's player to the caller and clears mParameters, so closeHudAndReleasePlayer
	 * will not release it afterwards.
	 */
	public TalneMexMediaPlayer captureHudPlayer()
	{
		if(isHudActive())
		{
			closeHud();
		}
		TalneMexMediaPlayer player = null;
		if(mParameters != null)
		{
			player = mParameters.mPlayer;
			mParameters.mPlayer = null;
			mParameters = null;
		}
		return player;
	}

	private ServiceConnection mHudConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			try
			{
				LogTv.d(this, "HUD service connected");
				// The cast assumes the in-process LocalBinder; on failure the error is logged and
				// the HUD is not shown.
				mHud = (HudPlayerService) ((HUDBase.LocalBinder)service).getService();
				mHud.setListener(HudPlayer.this);
				bringHud();
			}
			catch(final Throwable e)
			{
				LogTv.e(this, e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Dropping the reference makes the next showHUD bind again.
			mHud = null;
		}
	};
}
