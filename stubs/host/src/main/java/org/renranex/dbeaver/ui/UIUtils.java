/* Host platform stand-in: the platform's widget helpers that the screens call. */
package org.renranex.dbeaver.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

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
}
