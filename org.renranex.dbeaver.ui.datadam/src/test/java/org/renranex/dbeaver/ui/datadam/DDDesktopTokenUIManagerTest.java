/*
 * Checks how DDDesktopTokenUIManager.ensureTokenReady behaves for an expired, a signed-out and a
 * disabled DataDam session, using the shared support for the service, the display and scripted
 * dialog answers. Tokens from this service last two seconds, so signing in and then waiting
 * reaches the expired state. Each check runs on a worker thread while the test thread pumps the
 * display, so the modal question can be shown and answered.
 */
package org.renranex.dbeaver.ui.datadam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.renranex.dbeaver.ui.datadam.DataDamUITestSupport.*;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renranex.dbeaver.model.datadam.auth.desktop.DDDesktopAccessService.Status;
import org.renranex.dbeaver.model.runtime.ProgressMonitor;

class DDDesktopTokenUIManagerTest {

    /**
     * The exact record entry the support class writes for the sign-in question: the dialog title,
     * a colon, then the label text.
     */
    private static final String QUESTION = "DataDam sign-in expired: Your DataDam session has expired. Sign in again?";

    @BeforeAll
    static void startService() throws Exception {
        // Two-second tokens, short enough for expire to reach EXPIRED well within the
        // twenty-second wait.
        start(Duration.ofSeconds(2));
    }

    @AfterAll
    static void stopService() {
        service.stop();
    }

    /** Runs the check on a worker thread, as the jobs do, while the display answers the question. */
    private static boolean ensureTokenReady() {
        DIALOGS.clear();
        CompletableFuture<Boolean> ready = CompletableFuture.supplyAsync(() -> {
            try {
                return DDDesktopTokenUIManager.getInstance().ensureTokenReady(new ProgressMonitor());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Pumping the display here is what lets the queued answer reach the dialog; a plain join
        // would block the thread that has to show it.
        waitUntil(ready::isDone);
        return ready.join();
    }

    private static void expire() throws Exception {
        // A fresh sign-in, whose token the service lets run out after two seconds.
        ACCESS.signIn(new ProgressMonitor());
        waitUntil(() -> ACCESS.getStatus() == Status.EXPIRED);
    }

    @Test
    void expiredTokenAsksToSignInAgain() throws Exception {
        expire();
        answer(pressing("No"));
        // Declining reports not ready and leaves the session expired.
        assertFalse(ensureTokenReady());
        assertEquals(List.of(QUESTION), DIALOGS);
        assertEquals(Status.EXPIRED, ACCESS.getStatus());

        // Accepting signs in again, and the list of one entry shows that only this one question
        // was asked.
        answer(pressing("Yes"));
        assertTrue(ensureTokenReady());
        assertEquals(List.of(QUESTION), DIALOGS);
    }

    @Test
    void signedOutOrDisabledIntegrationIsNotReadyAndAsksNothing() throws Exception {
        ACCESS.signOut();
        // Signed out counts as not ready, even though no token has expired.
        assertFalse(ensureTokenReady());
        expire();
        // An empty feature list turns the integration off; the finally block switches it back on
        // for the later tests.
        System.setProperty("product.features", "");
        try {
            assertFalse(ensureTokenReady());
        } finally {
            System.setProperty("product.features", "datadam");
        }
        assertEquals(List.of(), DIALOGS);
    }
}
