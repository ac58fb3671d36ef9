// Stand-in for the Ayla Android SDK's AylaDevice: a device of the signed-in user as the device
// service lists it, and the registration types with their wire names.
package com.aylanetworks.aylasdk;

public class AylaDevice {

    public enum RegistrationType {
        None("None"), SameLan("Same-LAN"), ButtonPush("Button-Push"), APMode("AP-Mode"),
        Display("Display"), DSN("Dsn"), Node("Node");

        private final String value;

        RegistrationType(String value) {
            this.value = value;
        }

        public String stringValue() {
            return value;
        }
    }

    private String dsn;
    private String key;
    private String model;
    private String oemModel;
    private String connectionStatus;

    public void setPollingPermitted(boolean permitted) {
        // The stand-in never polls.
    }
}
