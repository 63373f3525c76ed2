/* Host platform stand-in: the base of the platform's preference pages. */
package org.renranex.dbeaver.ui.preferences;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class AbstractPrefPage extends PreferencePage {

    @Override
    protected final Control createContents(Composite parent) {
        return createPreferenceContent(parent);
    }

    protected abstract Control createPreferenceContent(Composite parent);
}
