/*
 * Singleton map of device facts that initCellPhoneInfo fills and HttpEntity copies through the
 * package-private m_facts; the map stays empty until that call, and a later call overwrites the
 * same keys.
 */
package com.mimetra.sdk.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.LinkedHashMap;
import java.util.Map;

// 设备运行数据，随上报一起发送
public class PhoneInfo {

    private static final PhoneInfo m_instance = new PhoneInfo();
    final Map<String, String> m_facts = new LinkedHashMap<>();

    public static PhoneInfo getInstance() {
        return m_instance;
    }

    public void initCellPhoneInfo(Context context, WindowManager ws) {
        DisplayMetrics dm = new DisplayMetrics();
        // Real metrics include the system bars, giving the full display size, such as "320x470".
        ws.getDefaultDisplay().getRealMetrics(dm);
        m_facts.put("model", Build.MODEL);
        m_facts.put("os_version", Build.VERSION.RELEASE);
        m_facts.put("screen", dm.widthPixels + "x" + dm.heightPixels);
        m_facts.put("package", context.getPackageName());
        // If the package lookup fails, app_version is left out while the other facts are still
        // recorded.
        try {
            m_facts.put("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        m_facts.put("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }
}
