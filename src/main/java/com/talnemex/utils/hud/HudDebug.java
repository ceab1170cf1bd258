package com.talnemex.utils.hud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import com.talnemex.utils.LogTv;
import com.talnemex.utils.log.HudLogger;

/**
 * Process-wide switch of the debug-log overlay (HudDebugService). While the window is open,
 * HudLogger is enabled, so LogTv lines reach it.
 */
public class HudDebug
{
	private static HudDebug sInstance;
	private Context mContext;
	private boolean mBound = false;
	private volatile HudDebugService mService = null;

	private HudDebug()
	{
	}

	public static synchronized HudDebug getInstance()
	{
		if (sInstance == null)
			sInstance = new HudDebug();

		return sInstance;
	}

	/**
	 * Keeps the application context; the window stays closed until showDebugWindow.
	 */
	public void init(Context context)
	{
		mContext = context.getApplicationContext();
	}

	/**
	 * Opens the window if it is closed and closes it if it is open.
	 *
	 * @param autoErase non-zero keeps the log trimmed to its maximum size
	 */
	public void showDebugWindow(Context context, int autoErase)
	{
		if (mContext == null)
		{
			init(context);
		}
		if (mBound)
		{
			closeDebugWindow();
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(mContext))
		{
			LogTv.w(this, "Debug window needs the overlay permission");
		}
		else
		{
			Intent intent = new Intent(mContext, HudDebugService.class);
			intent.putExtra(HudDebugService.AUTO_ERASE, autoErase);
			mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private void closeDebugWindow()
	{
		HudLogger.getInstance().setEnabled(false);
		if (mService != null)
		{
			mService.closeView();
			mService = null;
		}
		mContext.unbindService(mConnection);
		mBound = false;
	}

	public boolean isDebugWindowOpened()
	{
		return mService != null;
	}

	public void log(int stream, String msg)
	{
		HudDebugService service = mService;
		if (service != null)
		{
			service.add(stream, msg);
		}
	}

	public void log(int stream, int color, String msg)
	{
		HudDebugService service = mService;
		if (service != null)
		{
			service.addColor(stream, color, msg);
		}
	}

	private final ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			HudDebugService service = (HudDebugService)((HUDBase.LocalBinder)binder).getService();
			service.openView();
			mService = service;
			HudLogger.getInstance().setEnabled(true);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// The service process died: the window is gone with it.
			mService = null;
			HudLogger.getInstance().setEnabled(false);
		}
	};
}
