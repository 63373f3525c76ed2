/*
 * Assembles the browser authorization URL from values set through chained setters, each of which
 * stores one field and returns the same builder, so they can be called in any order before build.
 * build checks the required values and joins the query parameters in a fixed order behind the
 * host-specific base address.
 */
package com.renritor.jdbc.salesforce.oauth;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.StringJoiner;

import static com.renritor.jdbc.salesforce.SalesForceConstants.AUTH_SSO_TEMPLATE;

/**
 * Builds the authorize URL. hostname, clientID, redirectURI and codeChallenge are required; state
 * is optional.
 */
public class OAuthRequestURLBuilder {
    private String clientID;
    private String hostname;
    private String redirectURI;
    private String codeChallenge;
    private String state;

    public OAuthRequestURLBuilder() {
    }

    public OAuthRequestURLBuilder state(String state) {
        this.state = state;
        return this;
    }

    public OAuthRequestURLBuilder clientID(String clientID) {
        this.clientID = clientID;
        return this;
    }

    public OAuthRequestURLBuilder hostname(String hostname) {
        this.hostname = hostname;
        return this;
    }

    public OAuthRequestURLBuilder redirectURI(String redirect) {
        redirectURI = redirect;
        return this;
    }

    public OAuthRequestURLBuilder codeChallenge(String codeChallenge) {
        this.codeChallenge = codeChallenge;
        return this;
    }

    /**
     * Throws SQLException for the first missing required value. client_id and code_challenge are
     * appended unencoded, so they must already be URL-safe; redirect_uri and state are encoded.
     */
    public String build() throws SQLException {
        if(hostname == null) throw new SQLException("OAuth URL not provided");
        StringJoiner params = new StringJoiner("&");
        params.add("response_type=code");

        if (clientID == null) throw new SQLException("Missing client_id parameter");
        params.add("client_id=" + clientID);

        // Checked here but appended after code_challenge, so the query order is response_type,
        // client_id, code_challenge, redirect_uri, then state, display and prompt.
        if (redirectURI == null) throw new SQLException("Missing redirect URI");

        if (codeChallenge == null) throw new SQLException("Missing code challenge");
        params.add("code_challenge=" + codeChallenge);
        // For example, ':' becomes %3A and '/' becomes %2F, so the callback address stays one
        // parameter value.
        params.add("redirect_uri=" + URLEncoder.encode(redirectURI, StandardCharsets.UTF_8));
        // A null state leaves the parameter out, while an empty string still adds "state=".
        if (state != null) {
            params.add("state=" + URLEncoder.encode(state, StandardCharsets.UTF_8));
        }
        params.add("display=popup");
        params.add("prompt=select_account");

        // The hostname fills the template via String.format, and the joiner's text supplies the
        // '&'-separated query.
        return String.format(AUTH_SSO_TEMPLATE, hostname) + "?" + params;
    }

}
