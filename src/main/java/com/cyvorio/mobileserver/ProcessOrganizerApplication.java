package com.cyvorio.mobileserver;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.preference.PreferenceManager;

import com.cyvorio.mobileserver.data.MBSecurityClient;

/**
 * Holds what the whole app shares: the logon token, the security client logged in to, and the
 * server's base URL, which is kept in the default preferences across starts.
 */
public class ProcessOrganizerApplication extends Application {

    private static final String PREF_BASE_URL = "BASEURL";
    private static ProcessOrganizerApplication sInstance;
    private static String sToken = null;
    private static MBSecurityClient sSecurityClient = null;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static String getToken() {
        return sToken;
    }

    public static void setToken(String token) {
        sToken = token;
    }

    public static MBSecurityClient getSecurityClient() {
        return sSecurityClient;
    }

    public static void setSecurityClient(MBSecurityClient securityClient) {
        sSecurityClient = securityClient;
    }

    /**
     * The saved base URL, or R.string.ROOT_URL before any is saved.
     */
    public static String getBaseURL() {
        return preferences().getString(PREF_BASE_URL, sInstance.getString(R.string.ROOT_URL));
    }

    public static void setBaseURL(String url) {
        preferences().edit().putString(PREF_BASE_URL, url).apply();
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(sInstance);
    }

    /**
     * A size x size thumbnail of the image file at path, decoded at the smallest scale that
     * still covers size.
     */
    public static Bitmap getThumbnail(int size, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= size && options.outHeight / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(path, options), size, size);
    }
}
