/* Host platform stand-in: whether a connection is given by its fields or by a URL. */
package org.renranex.dbeaver.model.connection;

public enum DBPDriverConfigurationType {
    MANUAL,
    URL
}
