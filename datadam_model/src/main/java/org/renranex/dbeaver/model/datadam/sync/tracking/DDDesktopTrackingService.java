package org.renranex.dbeaver.model.datadam.sync.tracking;

import org.renranex.code.Nullable;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.datadam.auth.desktop.DDDesktopAccessService;

/**
 * Tracks this desktop's use of DataDam as a session on the service, open from start to stop.
 */
public class DDDesktopTrackingService {

    private static final DDDesktopTrackingService INSTANCE = new DDDesktopTrackingService();

    private record Session(String id) {}

    @Nullable
    private String sessionId;

    private DDDesktopTrackingService() {
    }

    public static DDDesktopTrackingService getInstance() {
        return INSTANCE;
    }

    /**
     * Opens a tracking session for the signed-in user; does nothing while one is open.
     */
    public synchronized void start() throws DBException {
        if (sessionId != null) {
            return;
        }
        Session session = DDDesktopAccessService.getInstance().getServiceClient()
            .call("POST", "/tracking/sessions", null, Session.class);
        sessionId = session.id();
    }

    /**
     * Closes the open tracking session on the service.
     */
    public synchronized void stop() throws DBException {
        if (sessionId == null) {
            return;
        }
        DDDesktopAccessService.getInstance().getServiceClient()
            .call("DELETE", "/tracking/sessions/" + sessionId, null, null);
        sessionId = null;
    }

    /**
     * Forgets the open session without telling the service, for when stop cannot reach it.
     */
    public synchronized void reset() {
        sessionId = null;
    }
}
