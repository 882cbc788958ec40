/*
 * Process-wide Android Application that keeps shared singletons in static fields: the Volley
 * request queue and image loader, the in-app billing helper and its setup flag, the Drive access
 * token, and one lazily opened SQLite database. The constructor stores the instance before
 * onCreate runs, and every static helper that reads instance relies on that. onCreate then builds
 * the network objects and starts billing setup. Drive clients and credentials are built fresh on
 * each request from the currently selected account. Database sessions are opened over the single
 * cached connection.
 */
package com.velvibex.wristpresenter;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.velvibex.wristpresenter.cache.BitmapCache;
import com.velvibex.wristpresenter.data.DaoMaster;
import com.velvibex.wristpresenter.data.DaoSession;
import com.velvibex.wristpresenter.utility.IabHelper;
import com.velvibex.wristpresenter.utility.IabResult;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.Arrays;

public class WristPresenterApp extends Application {
    /**
     * Set in the constructor, so it is already non-null when Android calls attachBaseContext and
     * onCreate.
     */
    private static WristPresenterApp instance;
    private static RequestQueue requestQueue;
    private static ImageLoader imageLoader;
    private static IabHelper iabHelper;
    /**
     * Written only by the asynchronous setup callback, so it stays false until setup reports
     * success; onTrimMemory does not reset it when it disposes the helper.
     */
    private static boolean iabSetupComplete;
    /**
     * GooglePresentation puts this value into every slide URL as the access_token query parameter.
     */
    private static String accessToken;
    private SQLiteDatabase database;

    public static String SHOW_INSTALL_DIALOG_PREFERENCE = "show_install_dialog";

    public WristPresenterApp() {
        instance = this;
    }

    @Override
    public void onCreate() {
        Prefs.initPrefs(this);
        super.onCreate();

        requestQueue = Volley.newRequestQueue(getApplicationContext());
        // The image loader shares the same request queue, so image fetches and other Volley
        // requests go through one dispatcher; the cache is built with a capacity argument of 50.
        imageLoader = new ImageLoader(requestQueue, new BitmapCache(50));

        // setupIab reads the static instance, which the constructor has already set.
        setupIab();
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // MultiDex.install runs after super.attachBaseContext because it needs the base context in
        // place to find the secondary dex files.
        MultiDex.install(this);
    }

    public static WristPresenterApp getInstance() {
        return instance;
    }

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public static ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * Returns an empty string when the package lookup throws NameNotFoundException.
     */
    public static String getCurrentVersion() {
        String version = "";
        try {
            String packageName = getInstance().getPackageName();
            version = getInstance().getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    public static GoogleAccountCredential getCredential() {
        // A new credential is built on every call with the full Drive scope. The account name is
        // read from settings each time, so a change of account takes effect on the next call.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(instance, Arrays.asList(DriveScopes.DRIVE));
        credential.setSelectedAccountName(WristPresenterSettings.getSelectedAccount());
        return credential;
    }

    public static Drive getDriveService() {
        // Each call builds a new transport, JSON factory and Drive client; the root URL comes from
        // settings at call time.
        HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
        JsonFactory jsonFactory = new GsonFactory();
        return new Drive.Builder(httpTransport, jsonFactory, WristPresenterApp.getCredential())
                .setRootUrl(WristPresenterSettings.getDriveRootUrl())
                .build();
    }

    private static void setupIab() {
        // The key is the seven string resources joined in this order with no separator, so
        // reordering them changes the key.
        String base64EncodedPublicKey =
                TextUtils.join("", new String[]{
                        instance.getString(R.string.lic_key_1),
                        instance.getString(R.string.lic_key_2),
                        instance.getString(R.string.lic_key_3),
                        instance.getString(R.string.lic_key_4),
                        instance.getString(R.string.lic_key_5),
                        instance.getString(R.string.lic_key_6),
                        instance.getString(R.string.lic_key_7),
                });
        iabHelper = new IabHelper(instance, base64EncodedPublicKey);
        // Setup finishes asynchronously, so isIabSetupComplete can return false for a while after
        // onCreate returns.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d("WristPresenterApp", "Problem setting up In-app Billing: " + result);
                }
                iabSetupComplete = result.isSuccess();
            }
        });
    }

    public static IabHelper getIabHelper() {
        return iabHelper;
    }

    public static boolean isIabSetupComplete() {
        return iabSetupComplete;
    }

    @Override
    public void onTrimMemory(int level) {
        // Only the exact TRIM_MEMORY_BACKGROUND level disposes the helper. Nothing in this class
        // recreates it, so getIabHelper returns null afterwards.
        if (level == TRIM_MEMORY_BACKGROUND) {
            if (iabHelper != null) iabHelper.dispose();
            iabHelper = null;
        }

        super.onTrimMemory(level);
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static void setAccessToken(String accessToken) {
        WristPresenterApp.accessToken = accessToken;
    }

    /**
     * Each call opens a new session on the app's one writable database.
     */
    public static synchronized DaoSession getDaoSession() {
        // The method is synchronized, so two threads cannot both open the database; the first call
        // opens it and later calls reuse the same connection.
        if (instance.database == null) {
            instance.database = getDbHelper().getWritableDatabase();
        }
        DaoMaster daoMaster = new DaoMaster(instance.database);
        return daoMaster.newSession();
    }

    private static DaoMaster.OpenHelper getDbHelper() {
        // A new helper is made on each call, but it is only used when the database is still null.
        // The empty onUpgrade leaves existing tables untouched when the schema version rises.
        return new DaoMaster.OpenHelper(instance, "wrist_presenter", null) {
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }
}
