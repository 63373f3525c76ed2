/* Host platform stand-in: the base of a driver's page in the connection dialog. */
package org.renranex.dbeaver.ui.dialogs.connection;

import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.renranex.dbeaver.model.DBPDataSourceContainer;

public abstract class ConnectionPageAbstract extends DialogPage {

    protected ConnectionPageSite site;
    private Label driverLabel;

    public void setSite(ConnectionPageSite site) {
        this.site = site;
    }

    public abstract boolean isComplete();

    /** The driver panel names the data source's driver; loadSettings fills it. */
    protected Composite createDriverPanel(Composite parent) {
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayout(new GridLayout(1, false));
        panel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        driverLabel = new Label(panel, SWT.NONE);
        driverLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return panel;
    }

    public void loadSettings() {
        if (driverLabel != null) {
            driverLabel.setText("Driver: " + site.getActiveDataSource().getDriver().getName());
        }
    }

    public void saveSettings(DBPDataSourceContainer dataSource) {
    }
}
