/*
 * Builds the TiDB Lake SSL configurator's controls into a one-column shell. It checks that there
 * are exactly two children, a label followed by a group titled "Trust store", and that the label's
 * bottom edge lies at or above the group's top. The shell is disposed in finally.
 */
package org.renranex.dbeaver.ext.tidblake.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class TiDBLakeSSLConfiguratorTest {

    @Test
    void showsTheSslHintAboveTheTrustStoreGroup() {
        Shell shell = new Shell(Display.getDefault());
        try {
            shell.setLayout(new GridLayout(1, false));
            new TiDBLakeSSLConfigurator().createControl(shell, null, () -> { });
            // pack lays the children out so their bounds are real for the position check.
            shell.pack();
            Control[] children = shell.getChildren();
            assertEquals(2, children.length);
            assertInstanceOf(Label.class, children[0]);
            Group trustStore = assertInstanceOf(Group.class, children[1]);
            assertEquals("Trust store", trustStore.getText());
            assertTrue(children[0].getBounds().y + children[0].getBounds().height <= trustStore.getBounds().y);
        } finally {
            shell.dispose();
        }
    }
}
