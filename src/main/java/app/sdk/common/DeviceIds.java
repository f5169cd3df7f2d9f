/*
 * Gives the system's ANDROID_ID and a random UUID kept in the device_ids preferences, both through
 * the context BaseApplication.onCreate stores, so neither works before that runs.
 */
package app.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.special.base.application.BaseApplication;

import java.util.UUID;

public class DeviceIds {

    private static final String PREFS = "device_ids";
    private static final String SECONDARY_ID = "secondary_id";

    public static String getDeviceId() {
        return Settings.Secure.getString(BaseApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * A random id made on first use and kept in the app's preferences.
     */
    public static synchronized String getSecondaryId() {
        SharedPreferences prefs = BaseApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(SECONDARY_ID, null);
        // apply() changes the in-memory preferences at once, so the next call reads this id even
        // before the disk write ends.
        if (null == id) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(SECONDARY_ID, id).apply();
        }
        return id;
    }
}
