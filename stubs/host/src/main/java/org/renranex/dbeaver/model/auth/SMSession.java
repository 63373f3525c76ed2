/* Host platform stand-in: a session of the platform's security manager. */
package org.renranex.dbeaver.model.auth;

public interface SMSession {

    String getSessionId();
}
