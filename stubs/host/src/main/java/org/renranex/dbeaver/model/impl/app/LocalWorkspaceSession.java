/* Host platform stand-in: the session of a local workspace, with an id of its own. */
package org.renranex.dbeaver.model.impl.app;

import org.renranex.dbeaver.model.app.DBPWorkspace;
import org.renranex.dbeaver.model.auth.SMSession;

import java.util.UUID;

public class LocalWorkspaceSession implements SMSession {

    private final DBPWorkspace workspace;
    private final String sessionId = UUID.randomUUID().toString();

    public LocalWorkspaceSession(DBPWorkspace workspace) {
        this.workspace = workspace;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }
}
