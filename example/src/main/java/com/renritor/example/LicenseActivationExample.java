/*
 * Sends a single external licence activation, built from the command-line values, to the licence
 * service at args[0], then prints whether it was recorded or why it was refused.
 */
package com.renritor.example;

import com.renritor.datadam.lm.api.model.DDExternalLicenseActivation;
import com.renritor.datadam.lm.api.model.DDExternalLicenseActivationResponse;
import com.renritor.datadam.lm.api.service.DDExternalLicenseService;

import java.net.URI;
import java.util.Arrays;

import org.renranex.utils.rest.RpcException;

/**
 * Records an external licence activation with the licence server.
 * Usage: LicenseActivationExample SERVICE_URL EVENT_ID PROVIDER EMAIL EXTERNAL_LICENSE_ID
 * EXTERNAL_PRODUCT_VERSION LICENSE_TYPE PRODUCT INTERNAL_PRODUCT INTERNAL_PRODUCT_VERSION
 * LM_LICENSE_ID ACTIVATED_AT (missing values are sent empty)
 */
public class LicenseActivationExample {

    public static void main(String[] args) throws RpcException {
        // copyOfRange pads with nulls past the end of args; for example, with 5 arguments
        // values[4] through values[10] are null and become empty strings. Any arguments past the
        // twelfth are ignored.
        String[] values = Arrays.copyOfRange(args, 1, 12);
        Arrays.setAll(values, i -> values[i] == null ? "" : values[i]);
        DDExternalLicenseActivation activation = new DDExternalLicenseActivation(values[0], values[1], values[2],
            values[3], values[4], values[5], values[6], values[7], values[8], values[9], values[10]);
        System.out.println("Sending " + activation);
        DDExternalLicenseActivationResponse response = DDExternalLicenseService.create(URI.create(args[0]))
            .recordActivation(activation);
        if (response.success()) {
            System.out.println("Activation recorded");
        } else {
            System.out.println("Activation refused: " + response.error().code() + ": " + response.error().message());
        }
    }
}
