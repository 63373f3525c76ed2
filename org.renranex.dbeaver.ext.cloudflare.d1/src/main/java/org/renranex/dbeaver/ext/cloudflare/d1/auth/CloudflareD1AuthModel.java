/*
 * Native database authentication model; each createCredentials call returns a new
 * CloudflareD1AuthCredentials.
 */
package org.renranex.dbeaver.ext.cloudflare.d1.auth;

import org.renranex.dbeaver.model.impl.auth.AuthModelDatabaseNative;

public class CloudflareD1AuthModel extends AuthModelDatabaseNative<CloudflareD1AuthCredentials> {

    @Override
    public CloudflareD1AuthCredentials createCredentials() {
        return new CloudflareD1AuthCredentials();
    }
}
