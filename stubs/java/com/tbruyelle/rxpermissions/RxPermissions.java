/*
 * Stand-in for the RxPermissions library (RxJava 1 line), which no registry serves.
 * Only the members the project calls. Each answer is read from the real permission state; request asks the
 * system for what is missing and emits the state as it stands then, without waiting for the user's answer.
 */
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.concurrent.Callable;

import rx.Observable;

public class RxPermissions {
	private static final int REQUEST_CODE = 42;
	private static RxPermissions sInstance;
	private final Context mContext;

	private RxPermissions(Context context) {
		mContext = context;
	}

	public static RxPermissions getInstance(Context context) {
		if (sInstance == null || sInstance.mContext != context) {
			sInstance = new RxPermissions(context);
		}
		return sInstance;
	}

	/** Asks for the permissions that are not granted yet, then emits whether all of them are granted. */
	public Observable<Boolean> request(final String... permissions) {
		return Observable.fromCallable(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				if (!isGranted(permissions) && mContext instanceof Activity) {
					ActivityCompat.requestPermissions((Activity) mContext, permissions, REQUEST_CODE);
				}
				return isGranted(permissions);
			}
		});
	}

	/** Emits true when the system would show a rationale for any of the permissions. */
	public Observable<Boolean> shouldShowRequestPermissionRationale(final Activity activity, final String... permissions) {
		return Observable.fromCallable(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (String permission : permissions) {
					if (!isGranted(permission)
							&& ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
						return true;
					}
				}
				return false;
			}
		});
	}

	private boolean isGranted(String... permissions) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}
}
