/* Host platform stand-in: what runs a task with progress, in the UI thread or forked from it. */
package org.renranex.dbeaver.model.runtime;

import java.lang.reflect.InvocationTargetException;

public interface DBRRunnableContext {

    void run(boolean fork, boolean cancelable, DBRRunnableWithProgress runnable)
        throws InvocationTargetException, InterruptedException;
}
