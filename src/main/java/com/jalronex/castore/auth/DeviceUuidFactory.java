package com.jalronex.castore.auth;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device's UUID, made once and kept in the preferences
 */
public class DeviceUuidFactory {
    private static final String PREFS_FILE = "castore_device_id";
    private static final String PREFS_DEVICE_ID = "device_id";

    private final String uuid;

    public DeviceUuidFactory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String id = prefs.getString(PREFS_DEVICE_ID, null);

        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
        }
        uuid = id;
    }

    public String getDeviceUuidString() {
        return uuid;
    }
}
