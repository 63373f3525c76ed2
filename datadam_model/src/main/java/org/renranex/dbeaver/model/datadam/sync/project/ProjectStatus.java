package org.renranex.dbeaver.model.datadam.sync.project;

/**
 * Where a project stands between this device and the DataDam service.
 */
public enum ProjectStatus {
    /** A local project that is not bound to a shared project. */
    NOT_SYNC,
    /** A shared project that has no local copy. */
    NOT_ON_DEVICE,
    /** A bound local project whose shared project is gone from the server. */
    MISSING_ON_SERVER,
    UP_TO_DATE,
    LOCAL_CHANGES,
    SERVER_CHANGES,
    /** Both the local files and the server changed since the last synchronization. */
    CONFLICT
}
