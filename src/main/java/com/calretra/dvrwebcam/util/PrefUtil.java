/*
 * Keeps the app's settings as static getters and setters over one private SharedPreferences file,
 * each getter falling back to a default when its key was never saved. mPref stays null until
 * initPref, and the methods that read or save a stored value all use it, so calling one of them
 * first throws NullPointerException. Some settings are indexes into fixed tables here, the
 * bitrates and the email intervals, and the SMTP settings are kept as one JSON string. Saves use
 * apply, so the value is readable at once while the write to disk finishes in the background.
 */
package com.calretra.dvrwebcam.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.calretra.dvrwebcam.data.SmtpConfig;

import org.json.JSONObject;

/**
 * The app's settings in SharedPreferences; initPref must be called first.
 */
public class PrefUtil {
    private static final String TAG = "PrefUtil";
    private static final String PREF_NAME = "dvrwebcam_pref";
    /**
     * These strings are the stored keys; renaming one makes its getter return the default on
     * existing installs.
     */
    private static final String KEY_CAMERA_NUMBER = "camera_number";
    private static final String KEY_CAMERA_IDX = "camera_idx";
    private static final String KEY_RETAIN_DAYS = "retain_days";
    private static final String KEY_ENCODING_IDX = "encoding_idx";
    private static final String KEY_ENABLE_MOTION = "enable_motion";
    private static final String KEY_EMAIL_INTERVAL_IDX = "email_interval_idx";
    private static final String KEY_SMTP_CONFIG = "smtp_config";

    // recording bitrates in bits per second, shown by getBitrateStrings
    private static final int mBitrates[] = { 128000, 256000, 512000, 1024000 };
    /**
     * Labels parallel to mBitrates by index, so both arrays must keep the same length and order.
     */
    private static final String mBitrateStrings[] = { "128 Kbps", "256 Kbps", "512 Kbps", "1024 Kbps" };
    private static final int mEmailIntervalMinutes[] = { 10, 30, 60 };

    private static SharedPreferences mPref = null;

    public static void initPref(Context context) {
        // The application context keeps the stored reference from holding an activity.
        mPref = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // number of cameras per grid row, 1..3
    public static int getCameraNumber() {
        return mPref.getInt(KEY_CAMERA_NUMBER, 2);
    }

    public static void saveCameraNumber(int number) {
        mPref.edit().putInt(KEY_CAMERA_NUMBER, number).apply();
    }

    // built-in camera index
    public static int getCameraIdx() {
        return mPref.getInt(KEY_CAMERA_IDX, 0);
    }

    public static void saveCameraIdx(int idx) {
        mPref.edit().putInt(KEY_CAMERA_IDX, idx).apply();
    }

    public static int getRetainDays() {
        return mPref.getInt(KEY_RETAIN_DAYS, 7);
    }

    public static void saveRetainDays(int days) {
        mPref.edit().putInt(KEY_RETAIN_DAYS, days).apply();
    }

    public static int getEncodingIdx() {
        // Default index 1 is 256000 bits per second, labeled 256 Kbps.
        return mPref.getInt(KEY_ENCODING_IDX, 1);
    }

    public static void saveEncodingIdx(int idx) {
        mPref.edit().putInt(KEY_ENCODING_IDX, idx).apply();
    }

    public static String[] getBitrateStrings() {
        return mBitrateStrings;
    }

    // bytes of one segment at the bitrate of idx
    public static int getEndodingSizePerSeg(int idx) {
        // Multiplies before dividing by 8 bits per byte; index 1 gives 256000 * 60 / 8 = 1920000
        // bytes and index 3 gives 7680000. An index outside 0..3 throws
        // ArrayIndexOutOfBoundsException.
        return mBitrates[idx] * Constants.mSegmentDurationInSeconds / 8;
    }

    public static boolean getEnableMotion() {
        return mPref.getBoolean(KEY_ENABLE_MOTION, false);
    }

    public static void saveEnableMotion(boolean enable) {
        mPref.edit().putBoolean(KEY_ENABLE_MOTION, enable).apply();
    }

    public static int getEmailIntervalIdx() {
        return mPref.getInt(KEY_EMAIL_INTERVAL_IDX, 0);
    }

    public static void saveEmailIntervalIdx(int idx) {
        mPref.edit().putInt(KEY_EMAIL_INTERVAL_IDX, idx).apply();
    }

    // email interval in milliseconds
    public static long getEmailInternval() {
        // The stored index selects minutes, and 60L makes the product long; index 2 gives 60 * 60
        // * 1000 = 3600000 ms. A stored index outside 0..2 throws.
        return mEmailIntervalMinutes[getEmailIntervalIdx()] * 60L * 1000L;
    }

    public static SmtpConfig getSmtpConfig() {
        String json = mPref.getString(KEY_SMTP_CONFIG, null);
        // Never saved means no configuration.
        if (json == null) return null;
        try {
            JSONObject obj = new JSONObject(json);
            SmtpConfig config = new SmtpConfig();
            config.mLogin = obj.getString("login");
            config.mPassword = obj.getString("password");
            config.mSmtpServer = obj.getString("server");
            config.mPort = obj.getInt("port");
            config.mTls = obj.getBoolean("tls");
            config.mEmail = obj.getString("email");
            config.mTemplateProviderName = obj.getString("provider");
            return config;
        } catch (Exception e) {
            Log.d(TAG, "getSmtpConfig ex: " + e);
            return null;
        }
    }

    public static void saveSmtpConfig(SmtpConfig config) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("login", config.mLogin);
            obj.put("password", config.mPassword);
            obj.put("server", config.mSmtpServer);
            obj.put("port", config.mPort);
            obj.put("tls", config.mTls);
            obj.put("email", config.mEmail);
            obj.put("provider", config.mTemplateProviderName);
            mPref.edit().putString(KEY_SMTP_CONFIG, obj.toString()).apply();
        } catch (Exception e) {
            // On failure only a log line is written, and the previously saved value stays.
            Log.d(TAG, "saveSmtpConfig ex: " + e);
        }
    }
}
