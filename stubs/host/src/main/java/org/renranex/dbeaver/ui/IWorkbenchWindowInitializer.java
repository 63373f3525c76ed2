/* Host platform stand-in: what the host calls for each new workbench window. */
package org.renranex.dbeaver.ui;

import org.eclipse.ui.application.IWorkbenchWindowConfigurer;

public interface IWorkbenchWindowInitializer {

    void initializeWorkbenchWindow(IWorkbenchWindowConfigurer configurer);
}
