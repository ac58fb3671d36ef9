// Stand-in for the Ayla Android SDK's AylaWifiScanResults: the networks a device being set up sees.
package com.aylanetworks.aylasdk.setup;

public class AylaWifiScanResults {

    public static class Result {
        public String ssid;
        public String type;
        public int signal;
        public int bars;
    }

    public Result[] results;
}
