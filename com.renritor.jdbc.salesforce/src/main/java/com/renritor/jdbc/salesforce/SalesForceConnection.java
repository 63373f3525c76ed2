/*
 * Opens a Salesforce SOAP partner session from a JDBC URL and connection properties, and exposes
 * it as a JDBC connection. The constructor builds the metadata object first. It then calls
 * connect, which takes the host from the URL and sets up either an OAuth session or a username and
 * password login before creating the PartnerConnection. Statements receive this connection, and
 * the partner connection field also serves as the open or closed state.
 */
package com.renritor.jdbc.salesforce;

import com.renritor.jdbc.base.AbstractJdbcConnection;
import com.renritor.jdbc.salesforce.oauth.OAuthHandler;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectorConfig;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renranex.code.NotNull;
import org.renranex.utils.CommonUtils;

import static com.renritor.jdbc.salesforce.SalesForceConstants.AUTH_ENDPOINT_TEMPLATE;
import static com.renritor.jdbc.salesforce.SalesForceConstants.AUTH_PROP_TOKEN;
import static com.renritor.jdbc.salesforce.SalesForceConstants.AUTH_PROP_USE_OAUTH;
import static com.renritor.jdbc.salesforce.SalesForceConstants.DEFAULT_API_VERSION;
import static com.renritor.jdbc.salesforce.SalesForceConstants.DEFAULT_LOGIN_DOMAIN;

public class SalesForceConnection extends AbstractJdbcConnection {

    private static final Logger log = Logger.getLogger(SalesForceConnection.class.getName());

    private final SalesForceDatabaseMetaData metadata;

    /**
     * Null means closed; connect sets it once and close clears it.
     */
    private PartnerConnection partnerConnection;

    public SalesForceConnection(@NotNull String url, @NotNull Properties properties) throws SQLException {
        // Metadata is built from the raw URL before connecting, so if connect throws, construction
        // fails and no connection object is returned.
        metadata = new SalesForceDatabaseMetaData(this, url);
        connect(url, properties);
    }

    /**
     * Package-private accessor; returns null once close has run.
     */
    PartnerConnection getPartnerConnection() {
        return partnerConnection;
    }

    private void connect(String url, Properties properties) throws SQLException {
        // Get host name
        Matcher urlMatcher = Pattern.compile("jdbc:dbeaver:salesforce:(.*)").matcher(url);
        if (!urlMatcher.matches()) {
            throw new SQLException("Invalid URL: " + url);
        }
        // The group is everything after the prefix, trimmed, so an empty or whitespace-only
        // remainder falls back to the default login domain, login.salesforce.com.
        String hostName = urlMatcher.group(1).trim();
        if (CommonUtils.isEmpty(hostName)) {
            hostName = DEFAULT_LOGIN_DOMAIN;
        }
        String useOAuth = properties.getProperty(AUTH_PROP_USE_OAUTH);
        ConnectorConfig config = new ConnectorConfig();

        // Only the exact, case-sensitive string "true" selects OAuth; "TRUE" or a missing property
        // takes the password path.
        if(!CommonUtils.isEmpty(useOAuth) && "true".equals(useOAuth)) {
        	OAuthHandler.authorize(hostName, properties);
        	config.setManualLogin(true);
        	// The token and service endpoint are read from properties only after authorize has
        	// run. The same service_endpoint value is used as both the auth and the service
        	// endpoint, and no username or password is set.
        	String authToken = properties.getProperty(AUTH_PROP_TOKEN);
        	config.setSessionId(authToken);
        	config.setAuthEndpoint(properties.getProperty("service_endpoint"));
        	config.setServiceEndpoint(properties.getProperty("service_endpoint"));
        }else {
	        String user = properties.getProperty("user");
	        if (CommonUtils.isEmpty(user)) {
	            throw new SQLException("User name is missing");
	        }
	        String password = properties.getProperty("password");
	        if (!CommonUtils.isEmpty(password)) {
		        // A present token is appended directly, so password "pw" and token "tok" give
		        // "pwtok"; a missing password fails before the token is looked at.
		        String authToken = properties.getProperty(AUTH_PROP_TOKEN);
		        if (!CommonUtils.isEmpty(authToken)) {
		            // Append auth token to pass
		            password += authToken;
		        }
	        } else {
	            throw new SQLException("Password is missing");
	        }
	        config.setUsername(user);
	        config.setPassword(password);
	        
	        // This should be only the base domain name - not a specific partner service URL.
	        String authEndpoint = String.format(AUTH_ENDPOINT_TEMPLATE, hostName, DEFAULT_API_VERSION);        
	        config.setAuthEndpoint(authEndpoint);
        }
        try {
            // Set user-agent header identifying the driver
            config.setRequestHeader("User-Agent", "DBeaver Salesforce JDBC Driver");
            // Any exception thrown while constructing the PartnerConnection is wrapped in
            // SQLException with the cause kept, and the field stays null.
            partnerConnection = new PartnerConnection(config);
        } catch (Exception e) {
            throw new SQLException("Error opening SalesForce connection", e);
        }
    }

    @Override
    public SalesForceDatabaseMetaData getMetaData() throws SQLException {
        return metadata;
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        // Only forward-only, read-only result sets are accepted; either holdability passes the
        // check but is not handed on to the statement.
        if (resultSetType != ResultSet.TYPE_FORWARD_ONLY) {
            throw new SQLException("Unsupported result set type: " + resultSetType);
        }
        if (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) {
            throw new SQLException("Unsupported result set concurrency: " + resultSetConcurrency);
        }
        if (resultSetHoldability != ResultSet.HOLD_CURSORS_OVER_COMMIT &&
            resultSetHoldability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
            throw new SQLException("Unsupported result set holdability: " + resultSetHoldability);
        }
        return new SalesForceQueryStatement(this);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        if (resultSetType != ResultSet.TYPE_FORWARD_ONLY) {
            throw new SQLException("Unsupported result set type: " + resultSetType);
        }
        if (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) {
            throw new SQLException("Unsupported result set concurrency: " + resultSetConcurrency);
        }
        if (resultSetHoldability != ResultSet.HOLD_CURSORS_OVER_COMMIT &&
            resultSetHoldability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
            throw new SQLException("Unsupported result set holdability: " + resultSetHoldability);
        }
        return new SalesForceQueryStatement(this, sql);
    }

    @Override
    public void close() throws SQLException {
        if (isClosed()) {
            return;
        }
        // Closing only drops the reference, with no logout call here, and a second close returns
        // early through isClosed.
        partnerConnection = null;
    }

    @Override
    public boolean isClosed() throws SQLException {
        if (partnerConnection == null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        // Always reports auto-commit, since no transaction state is kept.
        return true;
    }
}
