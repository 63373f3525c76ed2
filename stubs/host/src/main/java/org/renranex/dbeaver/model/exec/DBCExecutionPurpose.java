/* Host platform stand-in: why a session is opened. */
package org.renranex.dbeaver.model.exec;

public enum DBCExecutionPurpose {
    USER,
    META,
    UTIL
}
