/* Host platform stand-in: a way of signing in to a database, with the credentials it keeps. */
package org.renranex.dbeaver.model.access;

public interface DBAAuthModel<C> {

    C createCredentials();
}
