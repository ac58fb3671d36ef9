// Stand-in for the Ayla Android SDK's ListChange: a change to the device list (type only).
package com.aylanetworks.aylasdk.change;

public class ListChange {
}
