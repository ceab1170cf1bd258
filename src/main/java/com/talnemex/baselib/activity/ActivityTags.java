/*
 * Holds string constants used as tags for fragments, dialogs and activities of the main
 * application, such as the player, details, preferences and EULA screens.
 */
package com.talnemex.baselib.activity;

/**
 * Set of tags for different {@link android.app.Activity} used in main application
 */
public class ActivityTags {

    public static final String FRAGMENT_PLAYER = "fragment_player";
    public static final String FRAGMENT_WEB_VIEW = "fragment_web_view";

    public static final String AUTHDIALOG = "authdialog";
    public static final String REGISTRATION = "reg";
    public static final String PREFERENCES = "pref";

    public static final String MAIN = "main";
    public static final String PLAYER = "player";
    public static final String DETAILS = "details";

    public static final String EULA = "eula";


}
