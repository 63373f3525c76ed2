package com.renritor.model.auth;

import javax.security.auth.callback.CallbackHandler;

import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.app.DBPWorkspace;
import org.renranex.dbeaver.model.auth.SMSession;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Signs the application in with an outside identity service and opens a session for the workspace.
 */
public interface SMApplicationIdentityProvider {

    SMSession acquireApplicationSession(
        DBRProgressMonitor monitor,
        String authTitle,
        SMSession mainSession,
        DBPWorkspace workspace,
        CallbackHandler passwordHandler
    ) throws DBException;
}
