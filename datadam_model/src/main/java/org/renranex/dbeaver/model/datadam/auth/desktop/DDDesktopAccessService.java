/*
 * Keeps the desktop's DataDam sign-in and imported account key in one JSON file in the workspace
 * metadata folder, behind a single shared instance. load must run before anything can be saved,
 * and signIn and signOut call it themselves while the status is UNLOADED. The status follows from
 * the loaded state and the token's expiry time, and getServiceClient hands out a token-bearing
 * client only while signed in. Key changes go through setKeyBundle, which notifies the registered
 * listeners only when the bundle actually changes.
 */
package org.renranex.dbeaver.model.datadam.auth.desktop;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.spec.SecretKeySpec;

import org.renranex.code.NotNull;
import org.renranex.code.Nullable;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.Log;
import org.renranex.dbeaver.model.datadam.DDServiceClient;
import org.renranex.dbeaver.model.datadam.auth.DDKeyBundle;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;
import org.renranex.dbeaver.runtime.DBWorkbench;

/**
 * The desktop's access to DataDam: its sign-in token and the imported account keys, both kept in
 * the workspace's metadata folder so that the next start finds them.
 */
public class DDDesktopAccessService {

    private static final Log log = Log.getLog(DDDesktopAccessService.class);

    private static final String STATE_FILE = "datadam-desktop.json";

    private static final DDDesktopAccessService INSTANCE = new DDDesktopAccessService();

    /**
     * UNLOADED until load has run, SIGNED_OUT while there is no token, and otherwise SIGNED_IN or
     * EXPIRED, by comparing the stored expiry with the clock.
     */
    public enum Status {
        UNLOADED,
        SIGNED_OUT,
        SIGNED_IN,
        EXPIRED
    }

    /** What is kept in the workspace. */
    private static class State {
        /**
         * Gson writes the whole object. expiresAt is compared with System.currentTimeMillis, so it
         * holds epoch milliseconds. key holds the Base64 of the raw AES key bytes, next to the
         * account id they belong to.
         */
        String token;
        long expiresAt;
        UUID keyAccountId;
        String key;
    }

    private record SignIn(String token, long expiresAt) {}

    /**
     * Both parts are Base64: the PBKDF2 salt, and the key bundle's encrypted check value.
     */
    private record KeyCheck(String salt, String check) {}

    /**
     * Copy-on-write, so a listener can be added while a notification is running.
     */
    private final List<Runnable> keyBundleListeners = new CopyOnWriteArrayList<>();

    /**
     * Null until load; save refuses to write while it is null, and getStatus reports UNLOADED.
     */
    @Nullable
    private Path stateFile;
    private State state = new State();
    @Nullable
    private DDKeyBundle keyBundle;
    /**
     * Cached user lookup; load, signIn and signOut clear it, so a new sign-in reads the user
     * again.
     */
    @Nullable
    private DDLoggedUserView userView;

    private DDDesktopAccessService() {
    }

    public static DDDesktopAccessService getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the token and keys kept in the current workspace.
     */
    public void load() throws DBException {
        Path file = DBWorkbench.getPlatform().getWorkspace().getMetadataFolder().resolve(STATE_FILE);
        State loaded;
        try {
            loaded = Files.exists(file) ? DDServiceClient.GSON.fromJson(Files.readString(file), State.class) : new State();
        } catch (IOException e) {
            throw new DBException("Cannot read DataDam access state", e);
        }
        // Gson returns null for an empty file, which reads as empty state.
        State read = loaded == null ? new State() : loaded;
        // The three fields change together under the lock, so getStatus never sees the new file
        // paired with the old state.
        synchronized (this) {
            stateFile = file;
            state = read;
            userView = null;
        }
        // Rebuilt from the stored key, or null when none is kept; listeners are told only if it
        // differs from the current bundle.
        setKeyBundle(read.key == null
            ? null
            : new DDKeyBundle(read.keyAccountId, new SecretKeySpec(Base64.getDecoder().decode(read.key), "AES")));
    }

    @NotNull
    public synchronized Status getStatus() {
        if (stateFile == null) {
            return Status.UNLOADED;
        }
        if (state.token == null) {
            return Status.SIGNED_OUT;
        }
        // With expiresAt 1000 ms ahead of now the status is SIGNED_IN; from the moment the clock
        // reaches it, EXPIRED.
        return System.currentTimeMillis() < state.expiresAt ? Status.SIGNED_IN : Status.EXPIRED;
    }

    public void signIn(@NotNull DBRProgressMonitor monitor) throws DBException, InterruptedException {
        if (getStatus() == Status.UNLOADED) {
            load();
        }
        monitor.beginTask("Sign in to DataDam", 1);
        try {
            // There is no token yet, so this request goes out without an Authorization header.
            SignIn signIn = new DDServiceClient(null).send("POST", "/auth/sign-in", null, SignIn.class);
            synchronized (this) {
                state.token = signIn.token();
                state.expiresAt = signIn.expiresAt();
                userView = null;
                // Saved under the lock, so the file always gets the token and its expiry together.
                save();
            }
        } finally {
            monitor.done();
        }
    }

    public void signOut() throws DBException {
        if (getStatus() == Status.UNLOADED) {
            load();
        }
        String token;
        // Cleared and saved under the lock before the network call, which then runs without the
        // lock held.
        synchronized (this) {
            token = state.token;
            state.token = null;
            state.expiresAt = 0;
            userView = null;
            save();
        }
        if (token != null) {
            try {
                new DDServiceClient(token).call("POST", "/auth/sign-out", null, null);
            } catch (DBException e) {
                // The token is dropped on this side either way; the service lets it expire.
                log.debug("DataDam sign-out call failed", e);
            }
        }
    }

    /**
     * A client that calls the service as the signed-in user.
     */
    @NotNull
    public synchronized DDServiceClient getServiceClient() throws DBException {
        // getStatus is synchronized too; the lock is reentrant, so calling it here does not block.
        if (getStatus() != Status.SIGNED_IN) {
            throw new DBException("Not signed in to DataDam (" + getStatus() + ")");
        }
        return new DDServiceClient(state.token);
    }

    /**
     * The signed-in user, read from the service once per sign-in; unknown while signed out or
     * when the service cannot be reached.
     */
    @NotNull
    public DDLoggedUserView getLoggedUserView() {
        // The cache is read under the lock, but the request runs without it so other threads
        // aren't held up; two callers may both fetch, and the later result stays.
        synchronized (this) {
            if (userView != null) {
                return userView;
            }
        }
        try {
            DDLoggedUserView view = getServiceClient().call("GET", "/user", null, DDLoggedUserView.class);
            synchronized (this) {
                userView = view;
            }
            return view;
        } catch (DBException e) {
            log.debug("DataDam user lookup failed", e);
            // Failures are not cached, so the next call tries the service again.
            return DDLoggedUserView.UNKNOWN;
        }
    }

    @Nullable
    public synchronized DDKeyBundle getKeyBundle() {
        return keyBundle;
    }

    /**
     * Derives the account keys from the phrase. The account's key check on the service proves the
     * phrase; an account that has none yet gets one made from this phrase.
     */
    public void importKeys(@NotNull String phrase) throws DBException {
        // Throws unless signed in, before any key work starts.
        DDServiceClient client = getServiceClient();
        DDLoggedUserView user = client.call("GET", "/user", null, DDLoggedUserView.class);
        UUID accountId = user.accountId();
        Base64.Encoder encoder = Base64.getEncoder();
        DDKeyBundle bundle;
        KeyCheck check = null;
        try {
            // A 404 means the account has no key check yet; any other service error is rethrown.
            check = client.call("GET", "/account/keys", null, KeyCheck.class);
        } catch (DDServiceClient.ServiceException e) {
            if (e.getStatus() != 404) {
                throw e;
            }
        }
        // First import for the account: a new salt and a key from this phrase, with the salt and
        // the encrypted account id uploaded as the check, so every later import has to use the
        // same phrase.
        if (check == null) {
            byte[] salt = DDKeyBundle.newSalt();
            bundle = DDKeyBundle.derive(accountId, phrase, salt);
            client.call("PUT", "/account/keys",
                new KeyCheck(encoder.encodeToString(salt), encoder.encodeToString(bundle.encrypt(bundle.checkValue()))), null);
        } else {
            Base64.Decoder decoder = Base64.getDecoder();
            // The stored salt with the same phrase gives the same key, and decrypting the stored
            // check passes the GCM tag only with that key, so a different phrase fails here.
            bundle = DDKeyBundle.derive(accountId, phrase, decoder.decode(check.salt()));
            try {
                bundle.decrypt(decoder.decode(check.check()));
            } catch (DBException e) {
                throw new DBException("The phrase does not match the encryption keys of this DataDam account", e);
            }
        }
        synchronized (this) {
            state.keyAccountId = accountId;
            // The derived key's bytes are stored, not the phrase.
            state.key = encoder.encodeToString(bundle.key().getEncoded());
            save();
        }
        // Runs after the lock is released, so the listeners are called without it.
        setKeyBundle(bundle);
    }

    public void forgetKeys() throws DBException {
        synchronized (this) {
            state.keyAccountId = null;
            state.key = null;
            save();
        }
        setKeyBundle(null);
    }

    public void addKeyBundleListener(@NotNull Runnable listener) {
        keyBundleListeners.add(listener);
    }

    private void setKeyBundle(@Nullable DDKeyBundle bundle) {
        synchronized (this) {
            // Record equality compares the account id and the key, and SecretKeySpec compares the
            // key bytes, so deriving the same key again sends no notification.
            if (Objects.equals(keyBundle, bundle)) {
                return;
            }
            keyBundle = bundle;
        }
        // Listeners run outside the lock.
        keyBundleListeners.forEach(Runnable::run);
    }

    /**
     * Callers hold the lock; the whole state overwrites the file each time.
     */
    private void save() throws DBException {
        if (stateFile == null) {
            throw new DBException("DataDam access state is not loaded");
        }
        try {
            Files.writeString(stateFile, DDServiceClient.GSON.toJson(state));
        } catch (IOException e) {
            throw new DBException("Cannot save DataDam access state", e);
        }
    }
}
