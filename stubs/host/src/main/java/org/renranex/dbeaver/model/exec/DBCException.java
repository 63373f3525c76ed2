/* Host platform stand-in: an error while executing or preparing a statement. */
package org.renranex.dbeaver.model.exec;

import org.renranex.dbeaver.DBException;

public class DBCException extends DBException {

    public DBCException(String message, Throwable cause) {
        super(message, cause);
    }

    public DBCException(String message) {
        super(message);
    }

    /** An error of the given context's work, keeping the cause's message. */
    public DBCException(Throwable cause, DBCExecutionContext context) {
        super(cause.getMessage(), cause);
    }
}
