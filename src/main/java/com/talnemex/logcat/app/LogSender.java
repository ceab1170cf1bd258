/*
 * Packages logs into a file in the app cache directory and offers it through an ACTION_SEND
 * chooser addressed to the support email. The one-shot path builds the header, properties, and
 * main and system logcat, lets MemoryLogger append its logs, writes the file via LogCatUtil and
 * starts the chooser. The continuous path hands a ContinousLogBuilder to commitAndSend, which ends
 * in the same sendLog(activity, log). Sending returns false when the activity, the log, the
 * written file or the intent is missing.
 */
package com.talnemex.logcat.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.talnemex.logcat.R;
import com.talnemex.utils.lifecycle.LastStartedActivityLink;
import com.talnemex.utils.log.MemoryLogger;

import java.io.File;
import java.util.List;

public class LogSender {
    private static final boolean USE_INTERNAL_CACHE_DIR = true;
    private static final String UNKNOWN_APP_NAME = "UNKNOWN";
    private static final String LOG_FILE_NAME = "logcat.zip";

    private static final String GMAIL_APP = "com.google.android.gm";

    //Take the last started activity from lifecycle controller
    public static boolean sendLog() {
        Activity activity = LastStartedActivityLink.getActivity();
        return sendLog(activity);
    }

    public static boolean sendLog(Activity activity) {
        if (activity == null) return false;
        LogCat logCat = new LogCat(activity);
        StringBuilder log = logCat.buildLog()
                .addProps()
                .addLogCatMain()
                .addDivider()
                .addLogCatSys()
                .commit();
        MemoryLogger.getInstance().getLogWriter().appendLogs(log);
        return sendLog(activity, log);
    }

    public static boolean sendLog(Activity activity, StringBuilder log) {
        if (activity == null) return false;
        if (log == null) return false;
        String file = getFilePath(activity);
        // A failed write stops here, before any intent is built.
        boolean written = LogCatUtil.writeToFile(file, log);
        if (!written) return false;
        // The subject is the app label in brackets followed by the device model, e.g.
        // "[Player]X1".
        String subject = "[" + LogSender.getAppName(activity) + "]" + Build.MODEL;
        Intent emailIntent = getEmailIntent(activity, file, activity.getResources(), subject);
        if (emailIntent != null) {
            // Lets the receiving app read the content URI placed in EXTRA_STREAM.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.send_report)));
            return true;
        }
        return false;
    }


    public static ContinousLogBuilder startContinousLog(Activity activity) {
        if (activity == null) return null;
        // Continuous logs are kept in the files directory, while the file that is sent goes to the
        // cache directory.
        String filesPath = activity.getFilesDir().toString();
        LogCat logCat = new LogCat(activity);
        return logCat.startBuildLog(filesPath);
    }

    public static boolean sendLog(Activity activity, ContinousLogBuilder continousLogBuilder) {
        if (continousLogBuilder == null) return false;
        return continousLogBuilder.commitAndSend(activity);
    }

    @SuppressLint("NewApi")
    private static String getFilePath(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            // With no cache directory the path is empty, and getEmailIntent finds no such file and
            // returns null.
            return "";
        }
        return context.getCacheDir().toString() + File.separator + LOG_FILE_NAME;
    }

    public static String getAppName(Context context) {
        ApplicationInfo appInfo = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            String packageName = context.getApplicationInfo().packageName;
            appInfo = packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Falls back from the package manager label to loadLabel, and to "UNKNOWN" when the
        // package info can't be found.
        String appName = null;
        if (appInfo != null) {
            appName = packageManager.getApplicationLabel(appInfo)
                    .toString();
            if (appName == null) {
                appName = appInfo.loadLabel(context.getPackageManager())
                        .toString();
            }
        }

        if (appName == null) {
            appName = UNKNOWN_APP_NAME;
        }
        return appName;
    }

    @SuppressLint("NewApi")
    private static Intent getEmailIntent(Context context,
                                         String filePath, Resources res, String title) {
        File localFile = new File(filePath);
        // Returns null when the file doesn't exist, which sendLog reports as false.
        if (!localFile.exists())
            return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // make the file readable for the mail app
            localFile.setReadable(true, false);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        String authority = CachedFileProvider.getAuthority(context);
        // The URI carries only the file name under CachedFileProvider's authority, not the cache
        // path.
        Uri localUri = Uri.parse("content://" + authority + "/"
                + localFile.getName());

        // setFlags replaces any existing flags with NEW_TASK; sendLog then adds the read-grant
        // flag on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_EMAIL,
                new String[]{res.getString(R.string.support_email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, res.getString(R.string.email_text));
        intent.putExtra(Intent.EXTRA_STREAM, localUri);

        return intent;
    }

    /**
     * Returns a component for the first activity from the Gmail package that resolves the intent,
     * or null when the context is null or none matches.
     */
    private static ComponentName getDefaultGmailComposerComponent(Context context, Intent shareIntent) {
    	ComponentName composerComponent = null;
    	if (context == null)
    		return composerComponent;
    	List<ResolveInfo> appList = context.getPackageManager().queryIntentActivities(shareIntent, 0);
    	for (ResolveInfo appInfo : appList) {
    	    if (appInfo.activityInfo.packageName.equals(GMAIL_APP)) /*check if gmail app exists*/ {
    	    	composerComponent = new ComponentName(appInfo.activityInfo.packageName, appInfo.activityInfo.name);
    			break;
    	    }
    	}
    	return composerComponent;
    }    
    
	/**
	 * Counts a package as installed only if it has a launch intent that resolves to at least one
	 * default activity.
	 */
	private static boolean isAppInstalled(Context context, String packageName) {
		boolean isInstalled = false;
		
		if((null != context) && !TextUtils.isEmpty(packageName))
		{
			PackageManager manager = context.getPackageManager();
			Intent appIntent = manager.getLaunchIntentForPackage(packageName);
			
			if (null != appIntent) {
				List<ResolveInfo> appList = manager.queryIntentActivities(appIntent, PackageManager.MATCH_DEFAULT_ONLY);
				if (null != appList && !appList.isEmpty()) {
					isInstalled = true;
				}
			}
		}
		
		return isInstalled;
	}
}
