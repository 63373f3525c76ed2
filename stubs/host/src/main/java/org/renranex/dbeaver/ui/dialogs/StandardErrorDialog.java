/* Host platform stand-in: the platform's error dialog with the status details. */
package org.renranex.dbeaver.ui.dialogs;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Shell;

public class StandardErrorDialog extends ErrorDialog {

    public StandardErrorDialog(Shell parentShell, String title, String message, IStatus status, int displayMask) {
        super(parentShell, title, message, status, displayMask);
    }
}
