package com.obvalin.appdata;

/**
 * Status codes of the fleet server's answers; the fleet-server replacement answers with the same numbers.
 */
public class Codes {

    public enum StatusCode {
        SUCCESS(200),
        AVAIBALITY_STATUS_CHANGED(201),
        PARAMETER_MISSING(100),
        INVALID_ACCESS_TOKEN(101),
        BILLING_PLAN_EXPIRED(402),
        /** A refusal with a message for the user (wrong password, unknown email, email taken, ...). */
        SHOW_ERROR_MESSAGE(400),
        /** Unknown endpoint or a fault on the server. */
        ERROR_IN_EXECUTION(404),
        /** Made by ResponseResolver when a request got no answer; never sent by the server. */
        NETWORK_ERROR(-1);

        private final int code;

        StatusCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * The status with that code, or null when the code is unknown.
         */
        public static StatusCode get(int code) {
            for (StatusCode statusCode : values()) {
                if (statusCode.code == code) return statusCode;
            }
            return null;
        }
    }
}
