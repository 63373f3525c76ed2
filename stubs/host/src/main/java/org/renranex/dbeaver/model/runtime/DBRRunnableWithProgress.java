/* Host platform stand-in: a task that the host runs with a progress monitor. */
package org.renranex.dbeaver.model.runtime;

import java.lang.reflect.InvocationTargetException;

public interface DBRRunnableWithProgress {

    void run(DBRProgressMonitor monitor) throws InvocationTargetException, InterruptedException;
}
