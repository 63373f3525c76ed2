/*
 * Runs a browser-based OAuth authorization-code login with PKCE and a state check, then stores the
 * resulting access token and service endpoint in the connection properties. authorize reads the
 * client ID, secret and timeout, and authorizeUsingResponseCode drives the sequence. That sequence
 * generates the verifier, challenge and state, starts the loopback callback server, opens the
 * browser and waits for the code. It then POSTs the code to the token URL and GETs the identity
 * URL for the endpoint. An OAuthResponseHandler owns the callback server and is closed in a
 * finally block whether the flow succeeds or fails.
 */
package com.renritor.jdbc.salesforce.oauth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.awt.Desktop;
import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.renranex.code.NotNull;
import org.renranex.utils.CommonUtils;

import static com.renritor.jdbc.salesforce.SalesForceConstants.AUTH_DEFAULT_SSO_TIMEOUT;
import static com.renritor.jdbc.salesforce.SalesForceConstants.AUTH_PROP_CLIENT_ID;
import static com.renritor.jdbc.salesforce.SalesForceConstants.AUTH_PROP_CLIENT_SECRET;
import static com.renritor.jdbc.salesforce.SalesForceConstants.AUTH_PROP_SSO_REQUEST_TIMEOUT;
import static com.renritor.jdbc.salesforce.SalesForceConstants.AUTH_PROP_TOKEN;
import static com.renritor.jdbc.salesforce.SalesForceConstants.AUTH_SSO_CALLBACK_TEMPLATE;
import static com.renritor.jdbc.salesforce.SalesForceConstants.AUTH_SSO_TOKEN_TEMPLATE;
import static com.renritor.jdbc.salesforce.SalesForceConstants.DEFAULT_API_VERSION;

public class OAuthHandler {
    /**
     * Shared parser for the token and identity JSON; lenient mode tolerates slightly malformed
     * input.
     */
    protected static final Gson gson = new GsonBuilder()
        .setLenient()
        .setPrettyPrinting()
        .create();

    /**
     * Static-only helper, never instantiated.
     */
    private OAuthHandler() {}

    /**
     * A missing or empty client ID fails before any server or browser is started, while the secret
     * may be absent and is then left out of the token request. On success, properties gain the
     * token under AUTH_PROP_TOKEN and, when the identity lookup yields a partner URL, a
     * "service_endpoint" entry.
     */
    public static void authorize(
        String hostname,
        Properties properties
    ) throws SQLException {
        String clientID = properties.getProperty(AUTH_PROP_CLIENT_ID);
        if (CommonUtils.isEmpty(clientID)) throw new SQLException("Client ID for the SSO authorization is missing");
        String clientSecret = properties.getProperty(AUTH_PROP_CLIENT_SECRET);
        OAuthRequestURLBuilder builder = new OAuthRequestURLBuilder();
        builder.clientID(clientID).hostname(hostname);
        // Seconds; a non-numeric value throws NumberFormatException here, outside any SQLException
        // wrapping.
        int timeout = getTimeout(properties);
        OAuthResponseHandler handler = new OAuthResponseHandler();
        try {
            authorizeUsingResponseCode(hostname, clientID, clientSecret, builder, properties, timeout);
        } finally {
            handler.closeHttpServer();
        }
    }

    /**
     * Starts the callback server first because the redirect URI embeds the port it picked, then
     * opens the authorization URL in the default browser. Any failure, including the
     * unsupported-desktop case, is rethrown wrapped as "Error acquiring auth code".
     */
    private static void startSSO(
        OAuthRequestURLBuilder builder,
        OAuthResponseHandler handler
    ) throws SQLException {
        try {
            handler.initServer();
            builder.redirectURI(String.format(AUTH_SSO_CALLBACK_TEMPLATE, handler.getPort()));
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
                throw new SQLException("Desktop BROWSER interface is not supported");
            try {
                Desktop.getDesktop().browse(URI.create(builder.build()));
            } catch (IOException e) {
                throw new SQLException(e);
            }
        } catch (Throwable e) {
            throw new SQLException("Error acquiring auth code", e);
        }
    }

    /**
     * Order matters: the code challenge and state must be on the builder before startSSO builds
     * the URL. expectState must be set before a callback can arrive, because with no expected
     * state the callback check accepts any state.
     */
    private static void authorizeUsingResponseCode(String hostname, String clientID, String clientSecret, OAuthRequestURLBuilder builder, Properties properties, int timeout) throws SQLException {
        OAuthResponseHandler handler = new OAuthResponseHandler();
        try {
            // The verifier stays local and is sent only in the token POST; the browser URL carries
            // just its SHA-256 challenge.
            String verifier = generateCodeChallengeAndVerifier(builder);
            // A fresh random value used as the state parameter, so the callback can be matched to
            // this request.
            String state = generateVerifier();
            builder.state(state);
            handler.expectState(state);
            startSSO(builder, handler);
            String code;
            try {
                // Blocks up to timeout seconds; a timeout or an error callback reported by
                // requestCode ends up here as SQLException.
                code = handler.requestCode().get(timeout, TimeUnit.SECONDS);
            } catch (Throwable e) {
                throw new SQLException("Error while reading response code value", e);
            }
            HttpRequest.Builder postBuilder = HttpRequest.newBuilder().uri(URI.create(String.format(AUTH_SSO_TOKEN_TEMPLATE, hostname)));
            postBuilder.header("Content-type", "application/x-www-form-urlencoded");
            // redirect_uri must equal the one sent to the browser, so the same template and port
            // are reused.
            postBuilder.POST(HttpRequest.BodyPublishers.ofString(createTokenRequestParameters(code, clientSecret, clientID, verifier, handler.getPort())));
            postBuilder.timeout(Duration.ofSeconds(timeout));
            HttpRequest postRequest = postBuilder.build();
            try {
                // Replaces the removed code handler so a repeated hit on the callback path still
                // gets a 200 while the token exchange runs.
                handler.addStabContext();
                HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).version(HttpClient.Version.HTTP_2).build();
                HttpResponse<String> response = client.send(postRequest, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() != 200) {
                    throw new SQLException("Error getting token info " + response.body());
                }
                OAuthResponseDTO oAuthResponse = gson.fromJson(response.body(), OAuthResponseDTO.class);
                // A 200 reply without access_token still counts as a failure.
                if (oAuthResponse.access_token() == null) throw new SQLException("Error extracting token");
                String token = oAuthResponse.access_token();
                // The token is stored before the identity lookup, so it stays in properties even
                // if that lookup then fails.
                properties.put(AUTH_PROP_TOKEN, token);
                // Without an id URL no endpoint is derived and only the token is kept.
                if (oAuthResponse.id() != null) {
                    String id = oAuthResponse.id();
                    HttpResponse<String> serviceResponse = sendServiceRequest(id, client, token, timeout);
                    if (serviceResponse.statusCode() != 200) {
                        throw new SQLException("Error getting service info " + serviceResponse.statusCode());
                    }
                    IdentityResponseDTO identityResponseDTO = gson.fromJson(serviceResponse.body(), IdentityResponseDTO.class);
                    if (identityResponseDTO.urls().partner() != null) {
                        // Example: a partner URL ending in "/u/{version}/..." gets the
                        // DEFAULT_API_VERSION value in place of the placeholder.
                        properties.setProperty("service_endpoint", identityResponseDTO.urls().partner().replace("{version}", DEFAULT_API_VERSION));
                    }
                }

            } catch (Throwable e) {
                // Also catches the SQLExceptions thrown above, so they reach the caller as the
                // cause of this one.
                throw new SQLException("Error getting token info", e);
            }
        } finally {
            handler.closeHttpServer();
        }
    }

    /**
     * GET on the identity URL with the new token as Bearer credential, using the same timeout as
     * the token POST.
     */
    private static HttpResponse<String> sendServiceRequest(String id, HttpClient client, String token, int timeout) throws IOException, InterruptedException {
        HttpRequest idRequest = HttpRequest.newBuilder().uri(URI.create(id)).
            setHeader("Authorization", "Bearer " + token)
            .GET().timeout(Duration.ofSeconds(timeout)).build();
        return client.send(idRequest, HttpResponse.BodyHandlers.ofString());
    }


    /**
     * Creates the PKCE pair: returns the verifier and puts its S256 challenge, the unpadded
     * base64url SHA-256 digest, on the builder. A 32-byte digest always encodes to 43 characters.
     */
    @NotNull
    private static String generateCodeChallengeAndVerifier(OAuthRequestURLBuilder builder) throws SQLException {
        String codeVerifier = generateVerifier();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] shaEncode = digest.digest(codeVerifier.getBytes());
            String codeChallenge = Base64.getUrlEncoder().withoutPadding().encodeToString(shaEncode);
            builder.codeChallenge(codeChallenge);
            return codeVerifier;
        } catch (NoSuchAlgorithmException e) {
            throw new SQLException("Missing SHA-256 algorithm");
        }
    }

    /**
     * Falls back to AUTH_DEFAULT_SSO_TIMEOUT only when the property is absent; an empty string is
     * still parsed.
     */
    private static int getTimeout(Properties properties) {
        String timeoutProperty = properties.getProperty(AUTH_PROP_SSO_REQUEST_TIMEOUT);
        int timeout;
        if (timeoutProperty != null) {
            timeout = Integer.parseInt(timeoutProperty);
        } else {
            timeout = AUTH_DEFAULT_SSO_TIMEOUT;
        }
        return timeout;
    }

    /**
     * 128 random bytes encoded as unpadded base64url give a 171-character string: 42 full 3-byte
     * groups make 168 characters and the last 2 bytes make 3 more. Used for both the PKCE verifier
     * and the state.
     */
    private static String generateVerifier() {
        SecureRandom secureRandom = new SecureRandom();
        byte[] secureValue = new byte[128];
        secureRandom.nextBytes(secureValue);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(secureValue);
    }

    /**
     * Builds the form body. Only redirect_uri is URL-encoded, the other values are joined as they
     * are, and parameter order follows HashMap iteration, so it is not fixed.
     */
    private static String createTokenRequestParameters(
        String code,
        String clientSecret,
        String clientID,
        String verifier,
        int port
    ) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("grant_type", "authorization_code");
        parameters.put("code", code);
        parameters.put("client_id", clientID);
        // client_secret is omitted for a null or empty secret; the PKCE verifier is sent in every
        // case.
        if (clientSecret != null && !clientSecret.isEmpty()) parameters.put("client_secret", clientSecret);
        parameters.put("code_verifier", verifier);
        parameters.put("redirect_uri", URLEncoder.encode(String.format(AUTH_SSO_CALLBACK_TEMPLATE, port), StandardCharsets.UTF_8));
        return parameters.entrySet().stream()
            .map(e -> e.getKey() + "=" + e.getValue())
            .collect(Collectors.joining("&"));
    }
}
