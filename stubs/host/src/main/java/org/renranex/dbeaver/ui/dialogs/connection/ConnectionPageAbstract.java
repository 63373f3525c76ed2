/* Host platform stand-in: the base of a driver's page in the connection dialog. */
package org.renranex.dbeaver.ui.dialogs.connection;

import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.renranex.dbeaver.model.DBPDataSourceContainer;

public abstract class ConnectionPageAbstract extends DialogPage {

    protected ConnectionPageSite site;

    public void setSite(ConnectionPageSite site) {
        this.site = site;
    }

    public abstract boolean isComplete();

    /** The host's panel for driver-specific settings; the stand-in's driver has none to show. */
    protected Composite createDriverPanel(Composite parent) {
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return panel;
    }

    /** The base page holds no settings of its own. */
    public void loadSettings() {
    }

    public void saveSettings(DBPDataSourceContainer dataSource) {
    }
}
