/* Host platform stand-in: the progress monitor the host hands to long operations. */
package org.renranex.dbeaver.model.runtime;

import org.eclipse.core.runtime.IProgressMonitor;

public interface DBRProgressMonitor {

    IProgressMonitor getNestedMonitor();

    void beginTask(String name, int totalWork);

    void worked(int work);

    void done();

    boolean isCanceled();

    default boolean isForceCacheUsage() {
        return false;
    }

    void startBlock(DBRBlockingObject object, String taskName);

    void endBlock();
}
