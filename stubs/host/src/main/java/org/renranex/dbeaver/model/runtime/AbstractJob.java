/* Host platform stand-in: a background job that hands the host's progress monitor to its work. */
package org.renranex.dbeaver.model.runtime;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;

public abstract class AbstractJob extends Job {

    protected AbstractJob(String name) {
        super(name);
    }

    @Override
    protected final IStatus run(IProgressMonitor monitor) {
        return run(new ProgressMonitor(monitor));
    }

    protected abstract IStatus run(DBRProgressMonitor monitor);
}
