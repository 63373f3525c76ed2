/* Host platform stand-in: tells the host's views that an object changed or was selected; headless, it logs the event. */
package org.renranex.dbeaver.model;

import org.renranex.dbeaver.Log;
import org.renranex.dbeaver.model.exec.DBCExecutionContext;
import org.renranex.dbeaver.model.struct.DBSObject;

public final class DBUtils {

    private static final Log log = Log.getLog(DBUtils.class);

    private DBUtils() {
    }

    public static void fireObjectUpdate(DBSObject object) {
        log.debug("Object updated: " + object.getName(), null);
    }

    public static void fireObjectSelectionChange(DBSObject oldSelection, DBSObject newSelection, DBCExecutionContext context) {
        log.debug("Selection changed from " + (oldSelection == null ? null : oldSelection.getName())
            + " to " + newSelection.getName(), null);
    }
}
