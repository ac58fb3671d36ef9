// Stand-in for the Ayla Android SDK's AylaAPIRequest: only its EmptyResponse, the answer of calls
// that return no data.
package com.aylanetworks.aylasdk;

public class AylaAPIRequest {

    public static class EmptyResponse {
    }
}
