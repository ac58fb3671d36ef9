// Stand-in for the Ayla Android SDK's AylaNetworks: the SDK singleton holding the settings, the
// login manager and the signed-in sessions; every cloud service lives at the server_address setting.
package com.aylanetworks.aylasdk;

import android.content.Context;

import com.aylanetworks.aylasdk.util.ServiceUrls;

import java.util.HashMap;
import java.util.Map;

public class AylaNetworks {

    private static AylaNetworks instance;

    final AylaSystemSettings settings;
    final Map<String, AylaSessionManager> sessions = new HashMap<>();
    private final AylaLoginManager loginManager = new AylaLoginManager(this);

    private AylaNetworks(AylaSystemSettings settings) {
        this.settings = settings;
    }

    public static AylaNetworks initialize(AylaSystemSettings settings) {
        instance = new AylaNetworks(settings);
        return instance;
    }

    public static AylaNetworks sharedInstance() {
        return instance;
    }

    public static String getVersion() {
        return "stand-in 1.0";
    }

    public String getServiceUrl(ServiceUrls.CloudService service, Object unused) {
        Context c = settings.context;
        return c.getString(c.getResources().getIdentifier("server_address", "string", c.getPackageName()));
    }

    public Context getContext() {
        return settings.context;
    }

    public AylaSessionManager getSessionManager(String sessionName) {
        return sessions.get(sessionName);
    }

    public AylaLoginManager getLoginManager() {
        return loginManager;
    }
}
