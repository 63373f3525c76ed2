/* Host platform stand-in: a plain progress monitor over an Eclipse one, for callers that act as the host. */
package org.renranex.dbeaver.model.runtime;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class ProgressMonitor implements DBRProgressMonitor {

    private final IProgressMonitor nested;

    public ProgressMonitor() {
        this(new NullProgressMonitor());
    }

    public ProgressMonitor(IProgressMonitor nested) {
        this.nested = nested;
    }

    @Override
    public IProgressMonitor getNestedMonitor() {
        return nested;
    }

    @Override
    public void beginTask(String name, int totalWork) {
        nested.beginTask(name, totalWork);
    }

    @Override
    public void worked(int work) {
        nested.worked(work);
    }

    @Override
    public void done() {
        nested.done();
    }

    @Override
    public boolean isCanceled() {
        return nested.isCanceled();
    }

    /**
     * Both block calls record nothing, so a cancel never reaches cancelBlock; the platform's
     * monitors keep the block so cancelling can interrupt it.
     */
    @Override
    public void startBlock(DBRBlockingObject object, String taskName) {
    }

    @Override
    public void endBlock() {
    }
}
