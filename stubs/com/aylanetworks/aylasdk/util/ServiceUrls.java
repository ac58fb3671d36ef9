// Stand-in for the Ayla Android SDK's ServiceUrls: the names of the cloud services.
package com.aylanetworks.aylasdk.util;

public class ServiceUrls {

    public enum CloudService { Device, User, Datastream, Log }
}
