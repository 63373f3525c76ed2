package com.renritor.example;

import org.eclipse.equinox.security.storage.provider.PasswordProvider;
import org.renranex.dbeaver.model.security.macos.MacOSPasswordProvider;

/**
 * Asks the macOS Keychain password provider whether it can serve here, and for the password the
 * way the secure storage does when it is valid.
 */
public class MacOSKeychainExample {

    public static void main(String[] args) {
        // The host's launcher names the operating system for the platform, as "macosx" on macOS
        String os = System.getProperty("os.name");
        System.setProperty("osgi.os", os.startsWith("Mac") ? "macosx" : os.startsWith("Windows") ? "win32" : os.toLowerCase());
        MacOSPasswordProvider provider = new MacOSPasswordProvider();
        System.out.println("Valid on " + System.getProperty("os.name") + ": " + provider.isValid());
        if (provider.isValid()) {
            System.out.println("Password length: " + provider.getPassword(null, PasswordProvider.CREATE_NEW_PASSWORD).getPassword().length);
        }
    }
}
