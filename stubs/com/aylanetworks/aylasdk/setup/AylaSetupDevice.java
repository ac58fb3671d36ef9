// Stand-in for the Ayla Android SDK's AylaSetupDevice: the device being set up, as it reports itself.
package com.aylanetworks.aylasdk.setup;

import com.aylanetworks.aylasdk.AylaDevice;

public class AylaSetupDevice {

    private String dsn;
    private String registrationType;

    public String getDsn() {
        return dsn;
    }

    public AylaDevice.RegistrationType getRegistrationType() {
        for (AylaDevice.RegistrationType type : AylaDevice.RegistrationType.values()) {
            if (type.stringValue().equals(registrationType)) {
                return type;
            }
        }
        return AylaDevice.RegistrationType.None;
    }
}
