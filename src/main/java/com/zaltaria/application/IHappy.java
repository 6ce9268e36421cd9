package com.zaltaria.application;

import android.provider.Settings;
import android.text.TextUtils;

import com.zaltaria.R;
import com.zaltaria.utils.SharedPrefs;

import java.util.UUID;

/**
 * The app's Application class. The backend domains and the app id are settings (resources); the
 * international flag and the international backend id live in the persistent preferences.
 */
public class IHappy extends BaseApp {

    public static int getAppId() {
        return getAppContext().getResources().getInteger(R.integer.app_id);
    }

    /**
     * International users talk to the backend chosen by internationalBackendId (1 when unset),
     * everybody else to the main backend.
     */
    public static String getDomain() {
        if (isInternational()) {
            String[] domains = getAppContext().getResources().getStringArray(R.array.international_backend_domains);
            int backendId = SharedPrefs.getPersistInstance().getInt(SharedPrefs.KEY_INTERNATIONAL_BACKEND_ID, 1);
            return domains[backendId >= 1 && backendId <= domains.length ? backendId - 1 : 0];
        }
        return getAppContext().getString(R.string.backend_domain);
    }

    public static boolean isInternational() {
        return SharedPrefs.getPersistInstance().getBoolean(SharedPrefs.KEY_INTERNATIONAL);
    }

    public static void setInternational(boolean international) {
        SharedPrefs.getPersistInstance().set(SharedPrefs.KEY_INTERNATIONAL_SET, true);
        SharedPrefs.getPersistInstance().set(SharedPrefs.KEY_INTERNATIONAL, international);
    }

    /**
     * The device's query parameters for the OAuth page, each starting with "&".
     */
    public static String deviceParams() {
        String params = "&device_id=" + getDeviceIdentifier();
        String aid = getGoogleAid();
        return aid == null ? params : params + "&adv_id=" + aid;
    }

    /**
     * The Android id, or, where the device has none, a random id kept in the persistent preferences.
     */
    public static String getDeviceIdentifier() {
        String id = Settings.Secure.getString(getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            id = SharedPrefs.getPersistInstance().get("device_id_2");
            if (id == null) {
                id = UUID.randomUUID().toString();
                SharedPrefs.getPersistInstance().set("device_id_2", id);
            }
        }
        return id;
    }
}
