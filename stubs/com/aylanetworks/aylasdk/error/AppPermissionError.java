// Stand-in for the Ayla Android SDK's AppPermissionError: an Android permission the SDK needs is
// not granted.
package com.aylanetworks.aylasdk.error;

public class AppPermissionError extends AylaError {

    public AppPermissionError(String permission) {
        super(ErrorType.AppPermission, "Permission not granted: " + permission);
    }
}
