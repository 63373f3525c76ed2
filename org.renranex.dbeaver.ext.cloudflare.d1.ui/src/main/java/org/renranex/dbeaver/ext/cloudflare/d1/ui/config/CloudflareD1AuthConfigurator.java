/*
 * Relabels the inherited native login fields so the user name holds the Cloudflare account
 * identifier and the password holds the API token. It also lets the connection page copy the
 * trimmed field values into any connection configuration, so databases can be listed from what the
 * user has typed before anything is saved.
 */
package org.renranex.dbeaver.ext.cloudflare.d1.ui.config;

import org.eclipse.swt.widgets.Composite;
import org.renranex.dbeaver.ext.cloudflare.d1.ui.internal.CloudflareD1UIMessages;
import org.renranex.dbeaver.model.access.DBAAuthModel;
import org.renranex.dbeaver.model.connection.DBPConnectionConfiguration;
import org.renranex.dbeaver.ui.dialogs.connection.DatabaseNativeAuthModelConfigurator;

/**
 * Cloudflare needs an account identifier in addition to the token, so reuse the
 * existing username and password fields for those two values.
 */
public final class CloudflareD1AuthConfigurator extends DatabaseNativeAuthModelConfigurator {
    @Override
    public void createControl(Composite parent, DBAAuthModel<?> authModel, Runnable propertyChangeHandler) {
        // The base class builds the login controls first, and the user name label it creates is
        // then given the account identifier text.
        super.createControl(parent, authModel, propertyChangeHandler);
        usernameLabel.setText(CloudflareD1UIMessages.connection_account_id);
    }

    protected String getPasswordFieldLabel() {
        return CloudflareD1UIMessages.connection_api_token;
    }

    /**
     * Writes into the configuration it is given, not the data source, with surrounding whitespace
     * removed; a field holding only spaces becomes an empty string, which the connection page
     * treats as missing credentials.
     */
    public void copyCredentialsTo(DBPConnectionConfiguration configuration) {
        configuration.setUserName(usernameText.getText().trim());
        configuration.setUserPassword(passwordText.getText().trim());
    }
}
