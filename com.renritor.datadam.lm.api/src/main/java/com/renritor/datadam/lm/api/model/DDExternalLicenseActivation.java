/*
 * Holds one license activation reported by an external provider, pairing its license and product
 * identifiers with internal ones; every field, even the activation time, is a string.
 */
package com.renritor.datadam.lm.api.model;

public record DDExternalLicenseActivation(
        String eventId,
        String provider,
        String email,
        String externalLicenseId,
        String externalProductVersion,
        String licenseType,
        String product,
        String internalProduct,
        String internalProductVersion,
        String lmLicenseId,
        String activatedAt) {
}
