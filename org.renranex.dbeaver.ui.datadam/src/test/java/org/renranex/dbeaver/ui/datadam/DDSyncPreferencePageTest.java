/*
 * Drives the sync preference page in a shell against the shared test service. It checks that the
 * Sign in, Sign in again and Sign out buttons, the shown user and the service's open tracking
 * sessions all follow the access status. Tokens last an hour here, so no expiry interferes. A
 * second test points the client at an address that does not answer for one click, and checks that
 * the failure is shown in a dialog while the status stays signed out.
 */
package org.renranex.dbeaver.ui.datadam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.renranex.dbeaver.ui.datadam.DataDamUITestSupport.*;

import java.time.Duration;
import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renranex.dbeaver.model.datadam.DDServiceClient;
import org.renranex.dbeaver.model.datadam.auth.desktop.DDDesktopAccessService.Status;

class DDSyncPreferencePageTest {

    @BeforeAll
    static void startService() throws Exception {
        start(Duration.ofHours(1));
    }

    @AfterAll
    static void stopService() {
        service.stop();
    }

    /**
     * Enablement of the three buttons as one '+' or '-' each, in the order Sign in, Sign in again,
     * Sign out; '+--' is the signed-out state and '-++' the signed-in one.
     */
    private static String buttons(Shell shell) {
        StringBuilder enabled = new StringBuilder();
        for (String label : List.of("Sign in", "Sign in again", "Sign out")) {
            enabled.append(button(shell, label).isEnabled() ? "+" : "-");
        }
        return enabled.toString();
    }

    @Test
    void signInShowsUserSignInAgainKeepsTrackingSignOutStopsIt() {
        Shell shell = openPage(new DDSyncPreferencePage());
        Text user = texts(shell).get(0);
        assertEquals("+--", buttons(shell));
        // While signed out, the row holding the user field is hidden.
        assertFalse(user.getParent().isVisible());

        click(shell, "Sign in");
        assertEquals(Status.SIGNED_IN, ACCESS.getStatus());
        assertEquals("-++", buttons(shell));
        // The user name arrives asynchronously, so the display is pumped until the field shows the
        // name the service was started with.
        waitUntil(() -> user.getText().equals("alice"));
        // Signing in opens exactly one tracking session on the service.
        assertEquals(1, service.getOpenTrackingSessions());

        click(shell, "Sign in again");
        assertEquals(Status.SIGNED_IN, ACCESS.getStatus());
        // Signing in again keeps the count at one instead of opening a second session.
        assertEquals(1, service.getOpenTrackingSessions());

        click(shell, "Sign out");
        assertEquals(Status.SIGNED_OUT, ACCESS.getStatus());
        assertEquals("+--", buttons(shell));
        assertFalse(user.getParent().isVisible());
        assertEquals(0, service.getOpenTrackingSessions());
        // No dialog opened anywhere along this path; if one did, the failure message lists it.
        assertTrue(DIALOGS.isEmpty(), DIALOGS.toString());
        shell.dispose();
    }

    @Test
    void failedSignInShowsTheErrorAndKeepsTheStatus() {
        Shell shell = openPage(new DDSyncPreferencePage());
        // Only the click uses the wrong address; the finally block restores the service URL for
        // the later tests.
        System.setProperty(DDServiceClient.SERVICE_URL_PROPERTY, "http://127.0.0.1:1");
        try {
            click(shell, "Sign in");
        } finally {
            System.setProperty(DDServiceClient.SERVICE_URL_PROPERTY, service.getUrl());
        }
        assertEquals(Status.SIGNED_OUT, ACCESS.getStatus());
        assertEquals("+--", buttons(shell));
        assertEquals(1, DIALOGS.size());
        // The single recorded dialog carries the page's title and the sign-in error as its text.
        assertTrue(DIALOGS.get(0).startsWith("DataDam: Could not sign in to DataDam"), DIALOGS.get(0));
        shell.dispose();
    }
}
