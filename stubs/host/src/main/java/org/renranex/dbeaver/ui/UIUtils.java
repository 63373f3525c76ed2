/* Host platform stand-in: the platform's widget helpers that the screens call. */
package org.renranex.dbeaver.ui;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.renranex.dbeaver.model.DBPImage;
import org.renranex.dbeaver.model.runtime.DBRRunnableWithProgress;
import org.renranex.dbeaver.model.runtime.ProgressMonitor;
import org.renranex.dbeaver.model.runtime.RunnableWithResult;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;

public final class UIUtils {

    private UIUtils() {
    }

    public static Composite createTitledComposite(Composite parent, String title, int columns, int gridStyle) {
        return createTitledComposite(parent, title, columns, gridStyle, -1);
    }

    public static Composite createTitledComposite(Composite parent, String title, int columns, int gridStyle, int margins) {
        Group group = new Group(parent, SWT.NONE);
        group.setText(title);
        GridLayout layout = new GridLayout(columns, false);
        if (margins >= 0) {
            layout.marginWidth = margins;
            layout.marginHeight = margins;
        }
        group.setLayout(layout);
        group.setLayoutData(new GridData(gridStyle));
        return group;
    }

    public static Composite createPlaceholder(Composite parent, int columns) {
        Composite placeholder = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(columns, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        placeholder.setLayout(layout);
        return placeholder;
    }

    public static Composite createComposite(Composite parent, int columns) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(columns, false));
        return composite;
    }

    public static Text createLabelText(Composite parent, String label, String value, int style, Object layoutData) {
        new Label(parent, SWT.NONE).setText(label);
        Text text = new Text(parent, SWT.BORDER | style);
        text.setText(value);
        text.setLayoutData(layoutData);
        return text;
    }

    public static Button createPushButton(Composite parent, String label, DBPImage image, SelectionListener listener) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(label);
        if (image != null) {
            button.setImage(DBeaverIcons.getImage(image));
        }
        if (listener != null) {
            button.addSelectionListener(listener);
        }
        return button;
    }

    public static int getFontHeight(Font font) {
        GC gc = new GC(Display.getCurrent());
        try {
            gc.setFont(font);
            return gc.getFontMetrics().getHeight();
        } finally {
            gc.dispose();
        }
    }

    /**
     * Runs the operation on a worker thread under a modal progress dialog, keeping the UI thread
     * responsive. A cancelled operation just ends.
     */
    public static void runInProgressDialog(DBRRunnableWithProgress runnable) throws InvocationTargetException {
        try {
            new ProgressMonitorDialog(getActiveWorkbenchShell()).run(true, true,
                monitor -> runnable.run(new ProgressMonitor(monitor)));
        } catch (InterruptedException e) {
            // cancelled by the user
        }
    }

    public static void asyncExec(Runnable runnable) {
        Display.getDefault().asyncExec(runnable);
    }

    public static <T> T syncExec(RunnableWithResult<T> runnable) {
        AtomicReference<T> result = new AtomicReference<>();
        Display.getDefault().syncExec(() -> result.set(runnable.runWithResult()));
        return result.get();
    }

    public static boolean confirmAction(Shell shell, String title, String message) {
        return MessageDialog.openQuestion(shell, title, message);
    }

    public static Shell getActiveWorkbenchShell() {
        // Uses the display's focused shell, which SWT gives as null when no window of the
        // application is active; the platform's helper first asks the workbench for its active
        // window's shell.
        return Display.getDefault().getActiveShell();
    }
}
