/* Host platform stand-in: the base of SSL configurator screens, with the hint and trust store group. */
package org.renranex.dbeaver.ui.dialogs.net;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.renranex.dbeaver.ui.UIUtils;

public abstract class SSLConfiguratorTrustStoreUI {

    public abstract void createControl(Composite parent, Object site, Runnable propertyChangeListener);

    protected Label createSSLConfigHint(Composite parent, boolean wrap, int horizontalIndent) {
        Label hint = new Label(parent, wrap ? SWT.WRAP : SWT.NONE);
        hint.setText("The server's certificate is checked against the certificates in the trust store below.");
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalIndent = horizontalIndent;
        hint.setLayoutData(data);
        return hint;
    }

    protected Composite createTrustStoreConfigGroup(Composite parent) {
        Composite group = UIUtils.createTitledComposite(parent, "Trust store", 2, GridData.FILL_HORIZONTAL);
        new Label(group, SWT.NONE).setText("Trust store file:");
        new Text(group, SWT.BORDER).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        new Label(group, SWT.NONE).setText("Trust store password:");
        new Text(group, SWT.BORDER | SWT.PASSWORD).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return group;
    }
}
