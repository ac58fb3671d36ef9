// Stand-in for the Ayla Android SDK's AuthError: the server refused the credentials or token.
package com.aylanetworks.aylasdk.error;

public class AuthError extends AylaError {

    public AuthError(String message) {
        super(ErrorType.AuthError, message);
    }
}
