// Stand-in for the Ayla Android SDK's ErrorListener: receives the error of a failed SDK call.
package com.aylanetworks.aylasdk.error;

public interface ErrorListener {
    void onErrorResponse(AylaError error);
}
