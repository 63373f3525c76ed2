/*
 * Stores and reads one encryption password as a generic-password item in the macOS Keychain,
 * calling the Security and CoreFoundation C functions directly through JNA. Reads and writes both
 * build a CoreFoundation dictionary with createQuery, add keys resolved to Security framework
 * constants, call SecItemCopyMatching or SecItemAdd, and release the objects they created in
 * finally blocks. Each operation tries the data protection keychain first and falls back to the
 * legacy keychain, so the item may live in either.
 */
package org.renranex.dbeaver.model.security.macos;

import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.platform.mac.CoreFoundation;
import com.sun.jna.ptr.PointerByReference;

import java.util.Arrays;

@SuppressWarnings("restriction")
final class MacOSKeychain {
    private static final String SERVICE = "com.renritor.SecureStorage";
    private static final String ACCOUNT = "master-password";

    /**
     * OSStatus codes that change control flow; checkStatus throws for any other non-zero code.
     */
    private static final int ERR_SEC_SUCCESS = 0;
    private static final int ERR_SEC_ITEM_NOT_FOUND = -25300;
    private static final int ERR_SEC_DUPLICATE_ITEM = -25299;
    private static final int ERR_SEC_MISSING_ENTITLEMENT = -34018;

    private static final CoreFoundation CF = CoreFoundation.INSTANCE;
    private static final NativeLibrary SECURITY_LIBRARY = NativeLibrary.getInstance("Security");
    private static final NativeLibrary CORE_FOUNDATION_LIBRARY = NativeLibrary.getInstance("CoreFoundation");
    private static final Function SEC_ITEM_ADD = SECURITY_LIBRARY.getFunction("SecItemAdd");
    private static final Function SEC_ITEM_COPY_MATCHING = SECURITY_LIBRARY.getFunction("SecItemCopyMatching");
    private static final Function CF_DICTIONARY_SET_VALUE = CORE_FOUNDATION_LIBRARY.getFunction("CFDictionarySetValue");

    private MacOSKeychain() {
    }

    // Tries the data protection keychain first, then the legacy file-based keychain
    static byte[] getPassword() {
        final byte[] password = getPassword(true);
        return password != null ? password : getPassword(false);
    }

    /**
     * Returns the stored bytes, or null when no item matches. On the data protection pass a
     * missing-entitlement status also counts as absent so the legacy pass can run, but on the
     * legacy pass it throws.
     */
    private static byte[] getPassword(final boolean dataProtection) {
        final CoreFoundation.CFMutableDictionaryRef query = createQuery(dataProtection);
        try {
            set(query, "kSecReturnData", booleanValue("kCFBooleanTrue"));
            final PointerByReference result = new PointerByReference();
            // With kSecReturnData set, a match hands back a CFData owned by this code, so its
            // bytes are copied into a Java array before it is released.
            final int status = SEC_ITEM_COPY_MATCHING.invokeInt(new Object[]{query, result});
            if (status == ERR_SEC_ITEM_NOT_FOUND || (dataProtection && status == ERR_SEC_MISSING_ENTITLEMENT)) {
                return null;
            }
            checkStatus("read", status);

            final CoreFoundation.CFDataRef data = new CoreFoundation.CFDataRef(result.getValue());
            try {
                return data.getBytePtr().getByteArray(0, data.getLength());
            } finally {
                data.release();
            }
        } finally {
            query.release();
        }
    }

    /**
     * Returns the password the caller must use from now on. Example: if SecItemAdd reports -25299
     * and a read finds the stored item, the caller's array is zeroed and the stored bytes are
     * returned; if the read finds nothing, checkStatus throws with OSStatus -25299.
     */
    static byte[] addPassword(final byte[] password) {
        int status = addPassword(password, true);
        if (status == ERR_SEC_MISSING_ENTITLEMENT) {
            status = addPassword(password, false);
        }

        // Another process may have stored a password concurrently; prefer the stored one
        if (status == ERR_SEC_DUPLICATE_ITEM) {
            final byte[] existingPassword = getPassword();
            if (existingPassword != null) {
                Arrays.fill(password, (byte) 0);
                return existingPassword;
            }
        }

        checkStatus("create", status);
        return password;
    }

    /**
     * Returns the raw status instead of throwing so the caller can choose a fallback.
     */
    private static int addPassword(final byte[] password, final boolean dataProtection) {
        final CoreFoundation.CFMutableDictionaryRef attributes = createQuery(dataProtection);
        try {
            final CoreFoundation.CFDataRef value = createData(password);
            try {
                set(attributes, "kSecValueData", value.getPointer());
                if (dataProtection) {
                    set(attributes, "kSecAttrAccessible", securityValue("kSecAttrAccessibleWhenUnlocked"));
                }
                return SEC_ITEM_ADD.invokeInt(new Object[]{attributes, null});
            } finally {
                value.release();
            }
        } finally {
            attributes.release();
        }
    }

    /**
     * The caller owns the returned dictionary and must release it; the kCFType callbacks make it
     * retain every key and value added.
     */
    private static CoreFoundation.CFMutableDictionaryRef createQuery(final boolean dataProtection) {
        final CoreFoundation.CFMutableDictionaryRef query = CF.CFDictionaryCreateMutable(
            null,
            new CoreFoundation.CFIndex(0),
            callbacks("kCFTypeDictionaryKeyCallBacks"),
            callbacks("kCFTypeDictionaryValueCallBacks"));
        set(query, "kSecClass", securityValue("kSecClassGenericPassword"));
        if (dataProtection) {
            set(query, "kSecUseDataProtectionKeychain", booleanValue("kCFBooleanTrue"));
        }
        putString(query, "kSecAttrService", SERVICE);
        putString(query, "kSecAttrAccount", ACCOUNT);
        return query;
    }

    private static void putString(
        final CoreFoundation.CFMutableDictionaryRef dictionary,
        final String key,
        final String value
    ) {
        final CoreFoundation.CFStringRef string = CoreFoundation.CFStringRef.createCFString(value);
        try {
            set(dictionary, key, string.getPointer());
        } finally {
            // The dictionary holds its own retain on the string, so this release only drops the
            // local reference.
            string.release();
        }
    }

    private static void set(
        final CoreFoundation.CFMutableDictionaryRef dictionary,
        final String key,
        final Pointer value
    ) {
        // The key name is looked up as a Security framework symbol, so every key passed here must
        // be one.
        CF_DICTIONARY_SET_VALUE.invokeVoid(new Object[]{dictionary, securityValue(key), value});
    }

    private static CoreFoundation.CFDataRef createData(final byte[] password) {
        // The bytes are copied into native memory for CFDataCreate, which copies them again, and
        // the native buffer is zeroed afterwards.
        final Memory bytes = new Memory(password.length);
        try {
            bytes.write(0, password, 0, password.length);
            return CF.CFDataCreate(null, bytes, new CoreFoundation.CFIndex(password.length));
        } finally {
            bytes.clear();
        }
    }

    private static Pointer securityValue(final String symbol) {
        // Dereferences the global's address to get the constant object stored there.
        return SECURITY_LIBRARY.getGlobalVariableAddress(symbol).getPointer(0);
    }

    private static Pointer booleanValue(final String symbol) {
        return CORE_FOUNDATION_LIBRARY.getGlobalVariableAddress(symbol).getPointer(0);
    }

    /**
     * Returns the address itself, not its contents, because CFDictionaryCreateMutable takes a
     * pointer to the callback structure.
     */
    private static Pointer callbacks(final String symbol) {
        return CORE_FOUNDATION_LIBRARY.getGlobalVariableAddress(symbol);
    }

    private static void checkStatus(final String operation, final int status) {
        if (status != ERR_SEC_SUCCESS) {
            throw new IllegalStateException("Cannot " + operation + " macOS Keychain password (OSStatus " + status + ")");
        }
    }
}
