/* Host platform stand-in: the database's own user name and password sign-in. */
package org.renranex.dbeaver.model.impl.auth;

import org.renranex.dbeaver.model.access.DBAAuthModel;

public abstract class AuthModelDatabaseNative<C extends AuthModelDatabaseNativeCredentials> implements DBAAuthModel<C> {
}
