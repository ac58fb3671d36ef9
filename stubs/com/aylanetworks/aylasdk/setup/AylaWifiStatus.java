// Stand-in for the Ayla Android SDK's AylaWifiStatus: a device's Wi-Fi status after it was given a
// network (type only).
package com.aylanetworks.aylasdk.setup;

public class AylaWifiStatus {
}
