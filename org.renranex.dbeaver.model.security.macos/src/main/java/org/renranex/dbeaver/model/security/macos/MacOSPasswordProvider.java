/*
 * Supplies the Eclipse secure storage master password from the macOS Keychain, creating and
 * storing a random one when storage asks for a new password. Bytes from MacOSKeychain are turned
 * into a PBEKeySpec and wiped from memory.
 */
package org.renranex.dbeaver.model.security.macos;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.spec.PBEKeySpec;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.internal.security.storage.provider.IValidatingPasswordProvider;
import org.eclipse.equinox.security.storage.provider.IPreferencesContainer;
import org.eclipse.equinox.security.storage.provider.PasswordProvider;

public class MacOSPasswordProvider extends PasswordProvider implements IValidatingPasswordProvider {
    private static final int PASSWORD_LENGTH = 64;

    @Override
    public boolean isValid() {
        // The provider is offered only when Eclipse reports the macosx operating system.
        return "macosx".equals(Platform.getOS());
    }

    @Override
    public PBEKeySpec getPassword(final IPreferencesContainer container, final int passwordType) {
        // Only reading and first creation are supported, since the keychain code has no way to
        // update the item.
        if ((passwordType & PasswordProvider.PASSWORD_CHANGE) != 0) {
            throw new UnsupportedOperationException("Changing the macOS Keychain encryption password is not supported");
        }

        byte[] password = MacOSKeychain.getPassword();
        if (password == null && (passwordType & PasswordProvider.CREATE_NEW_PASSWORD) == 0) {
            throw new IllegalStateException("macOS Keychain encryption password is missing");
        }

        if (password == null) {
            // A new password is 64 random bytes Base64-encoded into 88 ASCII bytes, and that text
            // is what gets stored.
            final byte[] temporaryPassword = new byte[PASSWORD_LENGTH];
            new SecureRandom().nextBytes(temporaryPassword);
            try {
                password = Base64.getEncoder().encode(temporaryPassword);
            } finally {
                Arrays.fill(temporaryPassword, (byte) 0);
            }

            try {
                // May return a different item that another process stored first; on failure the
                // generated bytes are zeroed before rethrowing.
                password = MacOSKeychain.addPassword(password);
            } catch (RuntimeException e) {
                Arrays.fill(password, (byte) 0);
                throw e;
            }
        }

        final char[] characters = new char[password.length];
        try {
            for (int i = 0; i < password.length; i++) {
                // Each byte maps to the char with the same unsigned value, which reproduces the
                // ASCII Base64 text exactly.
                characters[i] = (char) (password[i] & 0xff);
            }
            return new PBEKeySpec(characters);
        } finally {
            // PBEKeySpec keeps its own copy, so both working arrays can be zeroed before
            // returning.
            Arrays.fill(characters, (char) 0);
            Arrays.fill(password, (byte) 0);
        }
    }

    @Override
    public boolean retryOnError(final Exception e, final IPreferencesContainer container) {
        // Failures are reported as they are, without asking for another attempt.
        return false;
    }
}
