/*
 * Constant icon handles for the DataDam project actions (sync and disconnect) and four project
 * status markers, each built from a path under icons/datadam. The private constructor prevents
 * instances.
 */
package org.renranex.dbeaver.ui.datadam.internal;

import org.renranex.dbeaver.model.DBIcon;
import org.renranex.dbeaver.model.DBPImage;

/**
 * Icons of the DataDam screens.
 */
public final class DDTrackingUIIcons {

    public static final DBPImage PROJECT_SYNC = new DBIcon("icons/datadam/project_sync.png");
    public static final DBPImage PROJECT_DISCONNECT = new DBIcon("icons/datadam/project_disconnect.png");
    public static final DBPImage STATUS_NOT_ON_DEVICE = new DBIcon("icons/datadam/status_not_on_device.png");
    public static final DBPImage STATUS_LOCAL_CHANGES = new DBIcon("icons/datadam/status_local_changes.png");
    public static final DBPImage STATUS_SERVER_CHANGES = new DBIcon("icons/datadam/status_server_changes.png");
    public static final DBPImage STATUS_CONFLICT = new DBIcon("icons/datadam/status_conflict.png");

    private DDTrackingUIIcons() {
    }
}
