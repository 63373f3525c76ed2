/*
 * Checks the access singleton against a service running in the test process. Sign-in state, token
 * and key bundle are stored per workspace and reloaded by open. An expired token blocks key import
 * and tracking, keys import only with the account's phrase, and tracking holds at most one session
 * id at a time. All tests drive the same singletons, so the order of open, signIn and importKeys
 * inside a test decides what each assertion sees.
 */
package org.renranex.dbeaver.model.datadam.auth.desktop;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.datadam.DataDamTestSupport;
import org.renranex.dbeaver.model.datadam.auth.DDKeyBundle;
import org.renranex.dbeaver.model.datadam.sync.tracking.DDDesktopTrackingService;
import org.renranex.dbeaver.model.runtime.ProgressMonitor;

class DDDesktopAccessServiceTest extends DataDamTestSupport {

    @Test
    void signInKeepsTokenAndKeysInTheWorkspaceUntilSignOut() throws Exception {
        open("desk");
        assertEquals(DDDesktopAccessService.Status.SIGNED_OUT, access.getStatus());
        assertNull(access.getLoggedUserView().userName());

        access.signIn(new ProgressMonitor());
        AtomicInteger keyChanges = new AtomicInteger();
        // The listener is registered after sign-in, so the expected count of three comes from the
        // import, the switch to the empty workspace and the switch back.
        access.addKeyBundleListener(keyChanges::incrementAndGet);
        access.importKeys(PHRASE);
        DDKeyBundle bundle = access.getKeyBundle();
        DDLoggedUserView user = access.getLoggedUserView();
        assertEquals("alice", user.userName());
        assertEquals("Acme", user.accountName());
        assertEquals(user.accountId(), bundle.accountId());

        // A workspace with no saved state reads as signed out with no keys, which shows that the
        // state belongs to the workspace.
        open("other");
        assertEquals(DDDesktopAccessService.Status.SIGNED_OUT, access.getStatus());
        assertNull(access.getKeyBundle());
        open("desk");
        assertEquals(DDDesktopAccessService.Status.SIGNED_IN, access.getStatus());
        assertEquals(bundle, access.getKeyBundle());
        assertEquals(3, keyChanges.get());

        access.signOut();
        assertEquals(DDDesktopAccessService.Status.SIGNED_OUT, access.getStatus());
        // Once the token is dropped by sign-out, no service client is handed out.
        assertThrows(DBException.class, access::getServiceClient);
        open("desk");
        assertEquals(DDDesktopAccessService.Status.SIGNED_OUT, access.getStatus());
        // Sign-out leaves the imported keys stored in the workspace; only forgetKeys removes them,
        // as the next reload shows.
        assertEquals(bundle, access.getKeyBundle());
        access.forgetKeys();
        open("desk");
        assertNull(access.getKeyBundle());
    }

    @Test
    void expiredTokenReadsExpiredAndIsRefused() throws Exception {
        service.stop();
        // The service is restarted with a zero token lifetime, so the token issued at sign-in is
        // already expired.
        service = startService(Duration.ZERO);
        open("desk");
        access.signIn(new ProgressMonitor());
        assertEquals(DDDesktopAccessService.Status.EXPIRED, access.getStatus());
        // Reopening shows that the expired status comes from the stored token and is not only held
        // in memory.
        open("desk");
        assertEquals(DDDesktopAccessService.Status.EXPIRED, access.getStatus());
        assertThrows(DBException.class, () -> access.importKeys(PHRASE));
        // Tracking calls the service through the same client, so it is refused as well.
        assertThrows(DBException.class, () -> DDDesktopTrackingService.getInstance().start());
    }

    @Test
    void keysImportOnlyWithThePhraseTheAccountWasSetUpWith() throws Exception {
        signedIn("first");
        DDKeyBundle bundle = access.getKeyBundle();
        open("second");
        access.signIn(new ProgressMonitor());
        // A wrong phrase fails the import and leaves no bundle behind.
        DBException wrong = assertThrows(DBException.class, () -> access.importKeys("wrong phrase"));
        assertTrue(wrong.getMessage().contains("phrase does not match"));
        assertNull(access.getKeyBundle());
        access.importKeys(PHRASE);
        // The account's phrase on a second workspace yields a bundle equal to the first one.
        assertEquals(bundle, access.getKeyBundle());
    }

    @Test
    void trackingOpensAndClosesASessionOnTheService() throws Exception {
        signedIn("desk");
        DDDesktopTrackingService tracking = DDDesktopTrackingService.getInstance();
        tracking.start();
        // The second start returns early because a session id is held, so the service counts one
        // session.
        tracking.start();
        assertEquals(1, service.getOpenTrackingSessions());
        tracking.stop();
        assertEquals(0, service.getOpenTrackingSessions());

        tracking.start();
        // reset drops the id without calling the service, so the following stop does nothing and
        // the first session stays open; the next start then opens a second one.
        tracking.reset();
        tracking.stop();
        assertEquals(1, service.getOpenTrackingSessions());
        tracking.start();
        assertEquals(2, service.getOpenTrackingSessions());
        tracking.stop();
    }
}
