/*
 * Opens the SSL configurator in a one-column shell, prints the widget tree it built to standard
 * output before the shell is shown, then runs the SWT event loop until the window is closed.
 */
package com.renritor.example;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.renranex.dbeaver.ext.tidblake.ui.TiDBLakeSSLConfigurator;

/**
 * Does the host's part for the TiDB Lake SSL configurator: opens it in a shell and prints the
 * widgets it made, top to bottom. Usage: TiDBLakeSSLExample
 */
public final class TiDBLakeSSLExample {

    public static void main(String[] args) {
        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setText("TiDB Lake SSL");
        shell.setLayout(new GridLayout(1, false));
        // The configurator gets null as its second argument and a runnable that does nothing.
        new TiDBLakeSSLConfigurator().createControl(shell, null, () -> { });
        // The tree is printed before open, so it shows only what createControl built.
        print(shell, "");
        shell.setSize(520, 260);
        shell.open();
        // Standard SWT loop: the thread sleeps whenever no event is waiting, and display.dispose
        // runs only after the shell is gone.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
    }

    private static void print(Composite parent, String indent) {
        for (Control control : parent.getChildren()) {
            // Only labels and groups show their text; every other control prints an empty string
            // after its class name.
            String text = control instanceof Label label ? label.getText()
                    : control instanceof Group group ? group.getText() : "";
            System.out.println(indent + control.getClass().getSimpleName() + " " + text);
            // Composites are walked depth first, each level indented two spaces more than its
            // parent.
            if (control instanceof Composite composite) {
                print(composite, indent + "  ");
            }
        }
    }
}
