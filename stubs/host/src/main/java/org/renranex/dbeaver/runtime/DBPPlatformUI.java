/* Host platform stand-in: the platform's message and error dialogs, opened on the active shell. */
package org.renranex.dbeaver.runtime;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class DBPPlatformUI {

    public void showError(String title, String message) {
        showError(title, message, null);
    }

    public void showError(String title, String message, Throwable error) {
        String text = message == null ? "" : message;
        if (error != null) {
            text = text.isEmpty() ? String.valueOf(error.getMessage()) : text + "\n\n" + error.getMessage();
        }
        showMessageBox(title, text, true);
    }

    public void showMessageBox(String title, String message, boolean error) {
        Display display = Display.getDefault();
        String text = message;
        display.syncExec(() -> {
            if (error) {
                MessageDialog.openError(display.getActiveShell(), title, text);
            } else {
                MessageDialog.openInformation(display.getActiveShell(), title, text);
            }
        });
    }
}
