/*
 * Stores and reads the app's settings as static accessors over Prefs, one key per setting. Each
 * getter supplies its own default when the key is unset, so callers never see a missing value
 * except for the account.
 */
package com.velvibex.wristpresenter;

import com.google.api.services.drive.Drive;
import com.pixplicity.easyprefs.library.Prefs;

/**
 * The app's settings, kept in the preferences that WristPresenterApp initialises.
 */
public class WristPresenterSettings {
    /**
     * Key names are what is stored on the device, so renaming one loses the value users already
     * saved.
     */
    private static final String SELECTED_ACCOUNT = "selected_account";
    private static final String UNLIMITED_SLIDES = "unlimited_slides";
    private static final String DRIVE_ROOT_URL = "drive_root_url";
    private static final String APP_SERVER_URL = "app_server_url";

    /**
     * Returns null until an account has been chosen.
     */
    public static String getSelectedAccount() {
        // MainActivity relies on this null to decide whether to show the account chooser.
        return Prefs.getString(SELECTED_ACCOUNT, null);
    }

    public static void setSelectedAccount(String account) {
        Prefs.putString(SELECTED_ACCOUNT, account);
    }

    public static boolean unlimitedSlides() {
        return Prefs.getBoolean(UNLIMITED_SLIDES, false);
    }

    public static void setUnlimitedSlides(boolean unlimitedSlides) {
        Prefs.putBoolean(UNLIMITED_SLIDES, unlimitedSlides);
    }

    /**
     * The root address of the Drive API; Drive's own unless set.
     */
    public static String getDriveRootUrl() {
        return Prefs.getString(DRIVE_ROOT_URL, Drive.DEFAULT_ROOT_URL);
    }

    public static void setDriveRootUrl(String url) {
        Prefs.putString(DRIVE_ROOT_URL, url);
    }

    /**
     * The address of the app's own server, which request paths are resolved against.
     */
    public static String getAppServerUrl() {
        // The default comes from a string resource on every call, so the application instance must
        // exist before this runs. A stored value always wins over the resource.
        return Prefs.getString(APP_SERVER_URL, WristPresenterApp.getInstance().getString(R.string.app_server_url));
    }

    public static void setAppServerUrl(String url) {
        Prefs.putString(APP_SERVER_URL, url);
    }
}
