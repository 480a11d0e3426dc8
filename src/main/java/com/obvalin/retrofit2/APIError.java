package com.obvalin.retrofit2;

/**
 * A failed request: the server's status and message, or a code made on the device
 * (Codes.StatusCode.NETWORK_ERROR when no answer came, an HTTP code for an HTTP error).
 */
public class APIError<T> {

    private final int statusCode;
    private final String message;

    public APIError(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message == null ? "" : message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
