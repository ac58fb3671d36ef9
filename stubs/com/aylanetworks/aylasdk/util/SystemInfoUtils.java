// Stand-in for the Ayla Android SDK's SystemInfoUtils: facts about the phone for log e-mails.
package com.aylanetworks.aylasdk.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.aylanetworks.aylasdk.AylaNetworks;

import java.util.Locale;

public class SystemInfoUtils {

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSDKVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getNetworkOperator() {
        AylaNetworks networks = AylaNetworks.sharedInstance();
        TelephonyManager tm = networks == null ? null
                : (TelephonyManager) networks.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? "" : tm.getNetworkOperatorName();
    }
}
