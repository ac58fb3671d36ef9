// Stand-in for the Ayla Android SDK's AylaSessionManager: one signed-in session, its authorization
// and its device manager.
package com.aylanetworks.aylasdk;

import com.aylanetworks.aylasdk.auth.AylaAuthorization;

public class AylaSessionManager {

    private final AylaAuthorization authorization;
    private final AylaDeviceManager deviceManager;

    AylaSessionManager(AylaAuthorization authorization) {
        this.authorization = authorization;
        this.deviceManager = new AylaDeviceManager(authorization.getAccessToken());
    }

    public AylaAuthorization getAuthorization() {
        return authorization;
    }

    public AylaDeviceManager getDeviceManager() {
        return deviceManager;
    }
}
