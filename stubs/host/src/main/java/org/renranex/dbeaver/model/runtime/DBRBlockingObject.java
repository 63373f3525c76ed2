/* Host platform stand-in: an operation that a progress monitor can cancel while it blocks. */
package org.renranex.dbeaver.model.runtime;

public interface DBRBlockingObject {

    void cancelBlock(DBRProgressMonitor monitor, Thread blockedThread);
}
