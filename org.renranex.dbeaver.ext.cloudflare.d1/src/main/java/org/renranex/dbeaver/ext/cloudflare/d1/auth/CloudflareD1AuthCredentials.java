/*
 * Re-exposes the inherited user name and password as properties ordered first and second, with the
 * password shown as a password field.
 */
package org.renranex.dbeaver.ext.cloudflare.d1.auth;

import org.renranex.dbeaver.model.impl.auth.AuthModelDatabaseNativeCredentials;
import org.renranex.dbeaver.model.meta.Property;

public class CloudflareD1AuthCredentials extends AuthModelDatabaseNativeCredentials {

    @Property(order = 1)
    @Override
    public String getUserName() {
        return super.getUserName();
    }

    @Property(order = 2, password = true)
    @Override
    public String getUserPassword() {
        return super.getUserPassword();
    }
}
