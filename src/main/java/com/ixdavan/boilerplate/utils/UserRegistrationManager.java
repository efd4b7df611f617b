/*
 * Reads the device registration from the private "UserRegistration" preferences: a stored device
 * unique id marks the device as registered, and two admin flags read false when absent.
 */
package com.ixdavan.boilerplate.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class UserRegistrationManager {
    static final String PREFERENCES_NAME = "UserRegistration";
    static final String KEY_DEVICE_UNIQUE_ID = "deviceUniqueId";
    static final String KEY_IS_TRENDING_ADMIN = "isTrendingAdmin";
    static final String KEY_IS_TEMPLATE_ADMIN = "isTemplateAdmin";

    private static UserRegistrationManager instance = null;
    private SharedPreferences preferences;

    /**
     * Returns null for a null context; otherwise the single shared instance is rebound to that
     * context's preferences on every call, so later reads use the context passed last.
     */
    public static synchronized UserRegistrationManager getInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (instance == null) {
            instance = new UserRegistrationManager();
        }
        instance.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return instance;
    }

    public boolean isUserRegistered() {
        return getDeviceUniqueId() != null;
    }

    public String getDeviceUniqueId() {
        return preferences.getString(KEY_DEVICE_UNIQUE_ID, null);
    }

    public boolean isTrendingAdmin() {
        return preferences.getBoolean(KEY_IS_TRENDING_ADMIN, false);
    }

    public boolean isTemplateAdmin() {
        return preferences.getBoolean(KEY_IS_TEMPLATE_ADMIN, false);
    }
}
