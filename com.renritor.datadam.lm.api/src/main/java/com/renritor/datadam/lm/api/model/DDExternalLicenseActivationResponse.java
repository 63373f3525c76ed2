/*
 * Reports the outcome of recording an external activation: accepted() gives success with no error,
 * while rejected() gives failure carrying an error code and message.
 */
package com.renritor.datadam.lm.api.model;

public record DDExternalLicenseActivationResponse(
        boolean success,
        ErrorDetails error) {
    /**
     * Error codes offered for rejected(); the record itself does not limit code to these values.
     */
    public static final String INVALID_REQUEST = "INVALID_REQUEST";
    public static final String INTERNAL_ERROR = "INTERNAL_ERROR";

    public record ErrorDetails(String code, String message) {
    }

    /**
     * A null error always goes with success true.
     */
    public static DDExternalLicenseActivationResponse accepted() {
        return new DDExternalLicenseActivationResponse(true, null);
    }

    public static DDExternalLicenseActivationResponse rejected(String code, String message) {
        return new DDExternalLicenseActivationResponse(false, new ErrorDetails(code, message));
    }
}
