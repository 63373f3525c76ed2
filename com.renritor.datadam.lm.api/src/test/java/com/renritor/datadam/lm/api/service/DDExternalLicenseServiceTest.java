/*
 * Checks that an external licence activation sent through DDExternalLicenseService reaches a local
 * licence server over HTTP, and that the server's refusal comes back. The refusal arrives as an
 * unsuccessful response with the ACTIVATION_REFUSED code and a message naming the activation, the
 * licence and the user.
 */
package com.renritor.datadam.lm.api.service;

import com.renritor.datadam.lm.api.model.DDExternalLicenseActivation;
import com.renritor.datadam.lm.api.model.DDExternalLicenseActivationResponse;
import com.renritor.stubs.license.LicenseServer;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.net.URI;

import static org.junit.jupiter.api.Assertions.*;

class DDExternalLicenseServiceTest {

    @Test
    void activationReachesTheServerAndItsRefusalComesBack() throws Exception {
        // Port 0 lets the system pick a free port, and the client URI is built from the port
        // actually bound.
        HttpServer server = LicenseServer.start(0);
        try {
            DDExternalLicenseService service = DDExternalLicenseService.create(
                URI.create("http://localhost:" + server.getAddress().getPort()));
            DDExternalLicenseActivationResponse response = service.recordActivation(new DDExternalLicenseActivation(
                "ev-1", "paddle", "ada@example.com", "EXT-42", "2.1", "commercial", "dbtool", "renritor", "25.1",
                "LM-7", "2026-12-17T18:00:00Z"));

            assertFalse(response.success());
            assertEquals("ACTIVATION_REFUSED", response.error().code());
            assertTrue(response.error().message().contains("ev-1 of licence EXT-42 for ada@example.com"),
                response.error().message());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
