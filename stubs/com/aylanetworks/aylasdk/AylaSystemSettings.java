// Stand-in for the Ayla Android SDK's AylaSystemSettings: the settings passed to AylaNetworks.initialize.
package com.aylanetworks.aylasdk;

import android.content.Context;

public class AylaSystemSettings {

    public enum ServiceType { Field, Development, Staging, Demo }

    public Context context;
    public String appId;
    public String appSecret;
    public boolean allowOfflineUse;
    public boolean allowDSS;
    public ServiceType serviceType;
}
