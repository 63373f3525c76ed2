/*
 * Builds the SSL settings panel by placing a hint, then the inherited trust store group, on the
 * given parent composite.
 */
package org.renranex.dbeaver.ext.tidblake.ui;

import org.eclipse.swt.widgets.Composite;
import org.renranex.dbeaver.ui.dialogs.net.SSLConfiguratorTrustStoreUI;

public class TiDBLakeSSLConfigurator extends SSLConfiguratorTrustStoreUI {

    @Override
    public void createControl(Composite parent, Object site, Runnable propertyChangeListener) {
        // SWT lays out children in creation order, so the hint appears above the trust store
        // group.
        createSSLConfigHint(parent, true, 0);
        createTrustStoreConfigGroup(parent);
    }

}
