/*
 * Checks that the macOS password provider is valid only when osgi.os is "macosx". A request
 * combining CREATE_NEW_PASSWORD with PASSWORD_CHANGE must throw UnsupportedOperationException.
 * osgi.os is cleared after each test so its value does not leak into other tests.
 */
package org.renranex.dbeaver.model.security.macos;

import org.eclipse.equinox.security.storage.provider.PasswordProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MacOSPasswordProviderTest {

    @AfterEach
    void clearOs() {
        System.clearProperty("osgi.os");
    }

    @Test
    void validOnlyOnMacOS() {
        System.setProperty("osgi.os", "linux");
        assertFalse(new MacOSPasswordProvider().isValid());

        System.setProperty("osgi.os", "macosx");
        assertTrue(new MacOSPasswordProvider().isValid());
    }

    @Test
    void passwordChangeIsRefusedBeforeTheKeychain() {
        // The flags alone trigger the refusal; the container argument is null.
        assertThrows(UnsupportedOperationException.class, () -> new MacOSPasswordProvider()
            .getPassword(null, PasswordProvider.CREATE_NEW_PASSWORD | PasswordProvider.PASSWORD_CHANGE));
    }
}
