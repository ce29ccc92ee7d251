package com.solnovio.ttt.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DeviceUtil {
    private static DeviceUtil instance;

    private Context context;
    private String imei;

    private DeviceUtil(Context ctx) {
        this.context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static synchronized DeviceUtil getInstance(Context ctx) {
        if (instance == null) {
            instance = new DeviceUtil(ctx);
        }
        return instance;
    }

    /**
     * Device id sent at login and registration. The IMEI when the system hands it out (it needs
     * READ_PHONE_STATE and is refused from Android 10 on), else ANDROID_ID, else a random id kept
     * in the app's preferences. Never empty.
     */
    public synchronized String getIMEI() {
        if (imei != null) return imei;
        String id = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                id = tm.getDeviceId();
            }
        } catch (Exception e) {
            id = null;
        }
        if (id == null || id.length() == 0) {
            try {
                id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                id = null;
            }
        }
        if (id == null || id.length() == 0) {
            SharedPreferences prefs = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
            id = prefs.getString("uuid", null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("uuid", id).apply();
            }
        }
        imei = id;
        return imei;
    }

    public String getModel() {
        return Build.MODEL;
    }

    /**
     * Entries of /proc/meminfo, keyed as written there including the colon ("MemTotal:"), values
     * in kB. Returns null when the file can't be read.
     */
    public static Map<String, Long> getMemoryInfo() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"));
            Map<String, Long> info = new HashMap<String, Long>();
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length >= 2) {
                    try {
                        info.put(parts[0], Long.parseLong(parts[1]));
                    } catch (NumberFormatException e) {
                        // not a number line
                    }
                }
            }
            return info;
        } catch (Exception e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean isAndroidVersionOlderThan4_0() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
