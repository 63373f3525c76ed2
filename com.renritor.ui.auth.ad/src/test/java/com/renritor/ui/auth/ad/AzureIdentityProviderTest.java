/*
 * Tests how AzureIdentityProvider fails while acquiring a session. It reads its service URL from a
 * system property that each case sets and the teardown clears. A local sign-in service, started
 * per test on a free port for one client id and two scopes, supplies the configuration. The cases
 * cover a blank URL, an error envelope from the service, and a valid configuration that leads into
 * a Microsoft sign-in, which fails here.
 */
package com.renritor.ui.auth.ad;

import com.microsoft.aad.msal4j.MsalClientException;
import com.renritor.stubs.signin.SignInService;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.app.DBPWorkspace;
import org.renranex.dbeaver.model.runtime.ProgressMonitor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class AzureIdentityProviderTest {

    private static final String PROP_SERVICE_URL = "dbeaver.auth.azure.service_url";

    @TempDir
    Path folder;

    private HttpServer service;
    private String serviceUrl;

    @BeforeEach
    void startService() throws Exception {
        service = SignInService.start(0, "client-7", List.of("openid", "profile"));
        serviceUrl = "http://localhost:" + service.getAddress().getPort();
    }

    @AfterEach
    void stopService() {
        service.stop(0);
        System.clearProperty(PROP_SERVICE_URL);
    }

    private DBException acquireFails(String url) {
        System.setProperty(PROP_SERVICE_URL, url);
        // Each call passes no main session and no password handler, with a workspace rooted at the
        // temporary folder.
        return assertThrows(DBException.class, () -> new AzureIdentityProvider()
            .acquireApplicationSession(new ProgressMonitor(), "Azure", null, new DBPWorkspace(folder), null));
    }

    @Test
    void blankServiceUrlIsRejected() {
        DBException error = acquireFails("  ");

        assertEquals("Property '" + PROP_SERVICE_URL + "' is not set", error.getMessage());
        // A blank URL is rejected before any request is made, so the exception has no cause.
        assertNull(error.getCause());
    }

    @Test
    void serviceErrorEnvelopeSurfacesItsMessage() {
        // Below the token endpoint, the config request names a token the service never issued
        DBException error = acquireFails(serviceUrl + "/auth/unknown");

        assertEquals("Unexpected error while communicating with the service", error.getMessage());
        assertEquals("Unknown ID token: unknown/auth/config", error.getCause().getMessage());
    }

    @Test
    void configFromTheServiceStartsTheMicrosoftSignIn() {
        // The service config is read; the Microsoft sign-in step after it can't be reached here
        DBException error = acquireFails(serviceUrl);

        assertEquals("Error acquiring session", error.getMessage());
        assertInstanceOf(MsalClientException.class, error.getCause().getCause());
        // The token cache file is created under the workspace metadata even though the sign-in
        // fails.
        assertTrue(Files.exists(folder.resolve(".metadata/.ad/azure_token_cache.json")));
    }
}
