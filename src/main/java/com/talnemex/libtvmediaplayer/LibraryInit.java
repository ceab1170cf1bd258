package com.talnemex.libtvmediaplayer;

import com.talnemex.baselib.app.BugsnagBase;
import com.talnemex.baselib.bugsnag.AppBugsnag;
import com.talnemex.tv.player.PlayerUtils;

/**
 * Bugsnag reports of the player library. They are sent only while reporting is switched on
 * (PlayerUtils.needReport, set by the dev console) unless the caller forces them.
 */
public class LibraryInit {

    private LibraryInit() {
    }

    public static void bugsnagNotify(Throwable e, String details, BugsnagBase.Severity severity) {
        bugsnagNotify(e, details, severity, false);
    }

    /**
     * A null e is ignored, as AppBugsnag ignores it.
     */
    public static void bugsnagNotify(Throwable e, String details, BugsnagBase.Severity severity, boolean force) {
        if (e != null && (force || PlayerUtils.isNeedReport())) {
            AppBugsnag.bugsnagNotify(e, details, severity);
        }
    }
}
