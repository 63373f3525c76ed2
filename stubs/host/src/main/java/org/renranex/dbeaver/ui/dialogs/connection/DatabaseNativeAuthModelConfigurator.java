/* Host platform stand-in: the user name and password fields of the database's own sign-in. */
package org.renranex.dbeaver.ui.dialogs.connection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.access.DBAAuthModel;
import org.renranex.dbeaver.model.connection.DBPConnectionConfiguration;
import org.renranex.utils.CommonUtils;

public class DatabaseNativeAuthModelConfigurator {

    protected Label usernameLabel;
    protected Text usernameText;
    protected Text passwordText;

    public void createControl(Composite parent, DBAAuthModel<?> authModel, Runnable propertyChangeHandler) {
        usernameLabel = new Label(parent, SWT.NONE);
        usernameLabel.setText("User name:");
        usernameText = new Text(parent, SWT.BORDER);
        usernameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        new Label(parent, SWT.NONE).setText(getPasswordFieldLabel());
        passwordText = new Text(parent, SWT.BORDER | SWT.PASSWORD);
        passwordText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        usernameText.addModifyListener(event -> propertyChangeHandler.run());
        passwordText.addModifyListener(event -> propertyChangeHandler.run());
    }

    protected String getPasswordFieldLabel() {
        return "Password:";
    }

    public void loadSettings(DBPDataSourceContainer dataSource) {
        DBPConnectionConfiguration configuration = dataSource.getConnectionConfiguration();
        usernameText.setText(CommonUtils.notEmpty(configuration.getUserName()));
        passwordText.setText(CommonUtils.notEmpty(configuration.getUserPassword()));
    }

    /** Stores the typed credentials, trimmed. */
    public void saveSettings(DBPDataSourceContainer dataSource) {
        DBPConnectionConfiguration configuration = dataSource.getConnectionConfiguration();
        configuration.setUserName(usernameText.getText().trim());
        configuration.setUserPassword(passwordText.getText().trim());
    }

    /** Both the user name and the password are needed. */
    public boolean isComplete() {
        return !usernameText.getText().isBlank() && !passwordText.getText().isBlank();
    }
}
