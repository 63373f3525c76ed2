/* Host platform stand-in: the navigator's selection helpers. */
package org.renranex.dbeaver.ui.navigator;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;
import org.renranex.dbeaver.model.app.DBPProject;

public final class NavigatorUtils {

    private NavigatorUtils() {
    }

    public static DBPProject getSelectedProject(ISelection selection, IWorkbenchPart part) {
        if (selection instanceof IStructuredSelection structured && structured.getFirstElement() instanceof DBPProject project) {
            return project;
        }
        return null;
    }
}
