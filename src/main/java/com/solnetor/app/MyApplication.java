/*
 * Keeps the running Application in a static field from onCreate on, and reads the user's id, name,
 * email and phone from a private SharedPreferences file. A getter returns an empty string for a
 * key never written. savePhone writes id and phone in one edit, and apply updates memory at once
 * but the disk later.
 */
package com.solnetor.app;

import android.app.Application;
import android.content.SharedPreferences;

public class MyApplication extends Application {

    private static final String PREFS = "user_prefs";
    private static final String USER_ID = "user_id";
    private static final String USER_NAME = "user_name";
    private static final String USER_EMAIL = "user_email";
    private static final String USER_PHONE = "user_phone";

    private static MyApplication mInstance;
    private SharedPreferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    public String getAppUserId() {
        return preferences.getString(USER_ID, "");
    }

    public String getUserName() {
        return preferences.getString(USER_NAME, "");
    }

    public String getUserEmail() {
        return preferences.getString(USER_EMAIL, "");
    }

    public String getUserPhone() {
        return preferences.getString(USER_PHONE, "");
    }

    public void savePhone(String userId, String phone) {
        preferences.edit().putString(USER_ID, userId).putString(USER_PHONE, phone).apply();
    }
}
