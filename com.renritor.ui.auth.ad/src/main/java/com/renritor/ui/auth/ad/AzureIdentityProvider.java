/*
 * Obtains an application session from an external service by signing the user in with the
 * Microsoft authentication library. acquireApplicationSession reads the service base URL from a
 * system property, fetches a client id and scopes from the service's config endpoint,
 * authenticates, then sends the resulting ID token back to get a session string wrapped in a
 * workspace session. Authentication tries a cached account silently first and falls back to an
 * interactive browser sign-in. The token cache persists as JSON under the workspace metadata
 * folder through the TokenCache hooks. Each service reply is a JSON envelope carrying either an ok
 * payload or an error message.
 */
package com.renritor.ui.auth.ad;

import com.renritor.model.auth.SMApplicationIdentityProvider;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.microsoft.aad.msal4j.IAccount;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.aad.msal4j.ITokenCacheAccessAspect;
import com.microsoft.aad.msal4j.ITokenCacheAccessContext;
import com.microsoft.aad.msal4j.InteractiveRequestParameters;
import com.microsoft.aad.msal4j.MsalInteractionRequiredException;
import com.microsoft.aad.msal4j.PublicClientApplication;
import com.microsoft.aad.msal4j.SilentParameters;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.security.auth.callback.CallbackHandler;

import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.Log;
import org.renranex.dbeaver.model.app.DBPWorkspace;
import org.renranex.dbeaver.model.auth.SMSession;
import org.renranex.dbeaver.model.impl.app.LocalWorkspaceSession;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;
import org.renranex.utils.CommonUtils;

public class AzureIdentityProvider implements SMApplicationIdentityProvider {

    private static final Log log = Log.getLog(AzureIdentityProvider.class);

    private static final String PROP_SERVICE_URL = "dbeaver.auth.azure.service_url";

    /**
     * Relative path, resolved against the workspace metadata folder in authenticate, giving
     * <metadata>/.ad/azure_token_cache.json.
     */
    private static final Path TOKEN_CACHE_FILE = Path.of(".ad", "azure_token_cache.json");

    private final Gson gson = new Gson();
    private final HttpClient client = HttpClient.newHttpClient();

    @Override
    public SMSession acquireApplicationSession(
        DBRProgressMonitor monitor,
        String authTitle,
        SMSession mainSession,
        DBPWorkspace workspace,
        CallbackHandler passwordHandler
    ) throws DBException {
        final String serviceURL = System.getProperty(PROP_SERVICE_URL);
        // Checked before any network call: a missing, empty or whitespace-only value fails with a
        // message naming the property.
        if (CommonUtils.isEmptyTrimmed(serviceURL)) {
            throw new DBException("Property '" + PROP_SERVICE_URL + "' is not set");
        }

        try {
            final ConfigResponse config = queryService(serviceURL + "/auth/config", ConfigResponse.class);
            final IAuthenticationResult result = authenticate(workspace, config.clientId, config.scopes);
            // The ID token is placed in the URL path itself, so the session endpoint is selected
            // by the token.
            final SessionResponse session = queryService(serviceURL + "/auth/" + result.idToken(), SessionResponse.class);

            return new WorkspaceSession(workspace, session.session);
        } catch (DBException e) {
            throw e;
        } catch (Exception e) {
            throw new DBException("Error acquiring session", e);
        }
    }

    private IAuthenticationResult authenticate(
        DBPWorkspace workspace,
        String clientId,
        Set<String> scopes
    ) throws InterruptedException, ExecutionException, URISyntaxException, MalformedURLException {
        final Path metadata = workspace.getMetadataFolder();
        final Path file = metadata.resolve(TOKEN_CACHE_FILE);
        // A new client application is built on every call, so cached sign-ins carry over between
        // calls only through the file behind TokenCache.
        final PublicClientApplication application = PublicClientApplication
            .builder(clientId)
            .setTokenCacheAccessAspect(new TokenCache(file))
            .build();

        // The account set comes from the token cache, so an empty or unreadable cache file leads
        // to the interactive branch.
        final Set<IAccount> accounts = application.getAccounts().get();
        if (accounts.isEmpty()) {
            // The loopback redirect lets the library open the system browser and receive the
            // sign-in reply on localhost.
            InteractiveRequestParameters params = InteractiveRequestParameters
                .builder(new URI("http://localhost"))
                .scopes(scopes)
                .build();

            return application.acquireToken(params).get();
        } else {
            // Only the first account from the set is used, so with several cached accounts the
            // choice follows the set's iteration order.
            SilentParameters params = SilentParameters.builder(scopes, accounts.iterator().next()).build();
            try {
                return application.acquireTokenSilently(params).get();
            } catch (ExecutionException e) {
                // An expired or revoked sign-in needs the user again, as with no cached account.
                if (!(e.getCause() instanceof MsalInteractionRequiredException)) {
                    // Other failures propagate to acquireApplicationSession, which wraps them in a
                    // DBException.
                    throw e;
                }
                return application.acquireToken(InteractiveRequestParameters
                    .builder(new URI("http://localhost"))
                    .scopes(scopes)
                    .build()).get();
            }
        }
    }

    /**
     * Sends a GET to uri and parses the body as ServiceResponse<T>. The parameterized TypeToken
     * keeps T, so Gson builds the ok payload as cls instead of a generic map.
     */
    private <T> T queryService(String uri, Class<T> cls) throws DBException {
        try {
            final HttpResponse<String> response = client.send(
                HttpRequest.newBuilder().uri(URI.create(uri)).build(),
                HttpResponse.BodyHandlers.ofString()
            );

            ServiceResponse<T> data = gson.fromJson(
                response.body(),
                TypeToken.getParameterized(ServiceResponse.class, cls).getType()
            );

            // A non-null ok wins even if error is also set. With neither field present, a generic
            // message is used.
            if (data.ok == null) {
                if (data.error != null) {
                    throw new DBException(data.error.message);
                }

                throw new DBException("Unexpected service response");
            }

            return data.ok;
        } catch (Exception e) {
            // Any failure in this block, including the DBExceptions thrown above and bodies that
            // are not JSON, ends up under this message with the original as the cause.
            throw new DBException("Unexpected error while communicating with the service", e);
        }
    }

    private static class ServiceResponse<T> {
        private T ok;
        private ErrorResponse error;
    }

    private static class ErrorResponse {
        private String message;
    }

    private static class ConfigResponse {
        /**
         * Maps the snake_case JSON key client_id onto this field.
         */
        @SerializedName("client_id")
        private String clientId;
        private Set<String> scopes;
    }

    private static class SessionResponse {
        private String session;
    }

    /**
     * Loads the whole cache from the file before each library cache access and writes it back
     * after each one.
     */
    private static class TokenCache implements ITokenCacheAccessAspect {
        private final Path path;

        public TokenCache(Path path) {
            this.path = path;
        }

        @Override
        public void beforeCacheAccess(ITokenCacheAccessContext context) {
            // With no file yet, the cache starts empty and the first sign-in goes interactive.
            if (Files.notExists(path)) {
                return;
            }

            try {
                context.tokenCache().deserialize(Files.readString(path));
            } catch (Exception e) {
                // Read errors are only logged, so authentication continues with an empty cache.
                log.error("Error reading token cache", e);
            }
        }

        @Override
        public void afterCacheAccess(ITokenCacheAccessContext context) {
            try {
                if (Files.notExists(path.getParent())) {
                    // Creates the .ad folder on the first write.
                    Files.createDirectories(path.getParent());
                }

                // The whole file is rewritten after every access, including accesses that only
                // read.
                Files.writeString(path, context.tokenCache().serialize());
            } catch (Exception e) {
                log.error("Error writing token cache", e);
            }
        }
    }

    /**
     * A local workspace session whose id is the session string returned by the service.
     */
    private static class WorkspaceSession extends LocalWorkspaceSession {
        private final String sessionId;

        public WorkspaceSession(DBPWorkspace workspace, String sessionId) {
            super(workspace);

            this.sessionId = sessionId;
        }

        @Override
        public String getSessionId() {
            return sessionId;
        }
    }
}
