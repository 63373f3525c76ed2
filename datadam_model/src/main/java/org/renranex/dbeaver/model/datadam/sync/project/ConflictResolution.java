package org.renranex.dbeaver.model.datadam.sync.project;

/**
 * Which side wins when a project changed both locally and on the server.
 */
public enum ConflictResolution {
    USE_LOCAL_VERSION,
    USE_SERVER_VERSION
}
