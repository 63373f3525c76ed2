/* Host platform stand-in: the platform's log, written through java.util.logging. */
package org.renranex.dbeaver;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Log {

    private final Logger logger;

    private Log(Logger logger) {
        this.logger = logger;
    }

    public static Log getLog(Class<?> type) {
        return new Log(Logger.getLogger(type.getName()));
    }

    public void debug(String message, Throwable error) {
        logger.log(Level.FINE, message, error);
    }

    public void error(String message, Throwable error) {
        logger.log(Level.SEVERE, message, error);
    }
}
