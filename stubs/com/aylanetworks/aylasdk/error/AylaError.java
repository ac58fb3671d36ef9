// Stand-in for the Ayla Android SDK's AylaError: a checked error with its type.
package com.aylanetworks.aylasdk.error;

public class AylaError extends Exception {

    public enum ErrorType {
        AuthError, AppPermission, Precondition, Timeout, NetworkError, ServerError, Internal,
        InvalidArgument, JsonError
    }

    private final ErrorType errorType;

    public AylaError(ErrorType errorType, String message) {
        super(message);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
