/*
 * Connection settings page with a database group (selector, load button, wrapping status label),
 * an authentication group and the driver panel. Pressing load takes the typed account id and token
 * and runs database discovery in the page's runnable context. The result then fills the selector
 * and the status text. Every selector or credential edit calls site.updateButtons, which re-runs
 * isComplete: that requires a valid database id and complete credentials, and warns about an
 * insecure endpoint. Saving writes the database id while keeping any stored database id scope,
 * then the credentials, then fixes the auth model id.
 */
package org.renranex.dbeaver.ext.cloudflare.d1.ui.views;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.renranex.dbeaver.ext.cloudflare.d1.CloudflareD1ConnectionSettings;
import org.renranex.dbeaver.ext.cloudflare.d1.auth.CloudflareD1AuthModel;
import org.renranex.dbeaver.ext.cloudflare.d1.model.CloudflareD1ConnectionAdapter;
import org.renranex.dbeaver.ext.cloudflare.d1.model.CloudflareD1ConnectionAdapter.DatabaseChoice;
import org.renranex.dbeaver.ext.cloudflare.d1.ui.config.CloudflareD1AuthConfigurator;
import org.renranex.dbeaver.ext.cloudflare.d1.ui.internal.CloudflareD1UIMessages;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.connection.DBPConnectionConfiguration;
import org.renranex.dbeaver.runtime.DBWorkbench;
import org.renranex.dbeaver.ui.UIUtils;
import org.renranex.dbeaver.ui.dialogs.connection.ConnectionPageAbstract;
import org.renranex.utils.CommonUtils;

public class CloudflareD1ConnectionPage extends ConnectionPageAbstract {
    /**
     * One configurator instance serves control creation, loading, validation, saving and database
     * discovery, so all of them see the same fields.
     */
    private final CloudflareD1AuthConfigurator authConfigurator = new CloudflareD1AuthConfigurator();
    private CloudflareD1DatabaseSelector databaseSelector;
    private Button loadDatabases;
    private Label databaseStatus;
    /**
     * Set just before discovery starts and cleared in its finally block, so a second press while
     * discovery runs is ignored.
     */
    private boolean loadingDatabases;

    @Override
    public void createControl(Composite parent) {
        final Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        createDatabaseSelector(composite);
        final Composite authComposite = UIUtils.createTitledComposite(
                composite,
                CloudflareD1UIMessages.connection_authentication,
                2,
                GridData.FILL_HORIZONTAL
        );
        authConfigurator.createControl(authComposite, new CloudflareD1AuthModel(), () -> site.updateButtons());

        createDriverPanel(composite);
        setControl(composite);
    }

    private void createDatabaseSelector(Composite parent) {
        Composite group = UIUtils.createTitledComposite(
                parent,
                CloudflareD1UIMessages.connection_database,
                2,
                GridData.FILL_HORIZONTAL
        );
        databaseSelector = new CloudflareD1DatabaseSelector(group, () -> site.updateButtons());
        databaseSelector.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        loadDatabases = new Button(group, SWT.PUSH);
        loadDatabases.setText(CloudflareD1UIMessages.connection_load);
        loadDatabases.addListener(SWT.Selection, event -> loadDatabases());
        databaseStatus = new Label(group, SWT.WRAP);
        // The status spans both columns, and the width hint gives the wrapping label a preferred
        // width so long messages wrap instead of widening the page.
        GridData statusData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
        statusData.widthHint = 380;
        databaseStatus.setLayoutData(statusData);
        setDatabaseStatus(CloudflareD1UIMessages.connection_help);
    }

    @Override
    public void loadSettings() {
        DBPConnectionConfiguration connectionConfiguration = site.getActiveDataSource().getConnectionConfiguration();
        super.loadSettings();

        authConfigurator.loadSettings(site.getActiveDataSource());
        // A null stored name becomes an empty string. Since no list has been loaded yet at this
        // point, the stored id ends up as plain combo text.
        databaseSelector.setSelectedId(CommonUtils.notEmpty(connectionConfiguration.getDatabaseName()));
        site.updateButtons();
    }

    @Override
    public boolean isComplete() {
        // Before createControl has run there is no selector, and an empty id is validated instead.
        String databaseId = databaseSelector == null ? "" : databaseSelector.getSelectedId();
        boolean databaseComplete = CloudflareD1ConnectionSettings.validate(databaseId, false, "")
                == CloudflareD1ConnectionSettings.Validation.VALID;
        setErrorMessage(databaseComplete ? null : CloudflareD1UIMessages.connection_select_database);
        String endpoint = CommonUtils.notEmpty(site.getActiveDataSource().getConnectionConfiguration().getProperty("apiUrl"));
        // The warning is recomputed on every call from the apiUrl property, and passing null
        // clears it once the endpoint is no longer flagged.
        setMessage(CloudflareD1ConnectionSettings.isInsecureEndpoint(endpoint)
                ? CloudflareD1UIMessages.connection_insecure
                : null, IMessageProvider.WARNING);
        return databaseComplete && authConfigurator.isComplete();
    }

    @Override
    public void saveSettings(DBPDataSourceContainer dataSource) {
        String databaseName = databaseSelector.getSelectedId();
        // With a blank selection nothing database-related is written, and only the base and
        // credential settings are saved.
        if (!databaseName.isBlank()) {
            DBPConnectionConfiguration configuration = dataSource.getConnectionConfiguration();
            String scope = CommonUtils.notEmpty(configuration.getProperty(CloudflareD1ConnectionSettings.DATABASE_IDS));
            // The existing database id scope is read back and passed along, flagged as set only
            // when non-blank, so saving the chosen database keeps that scope.
            CloudflareD1ConnectionSettings.save(configuration, databaseName, !scope.isBlank(), scope);
        }
        super.saveSettings(dataSource);
        authConfigurator.saveSettings(dataSource);
        // Set after the configurator has saved, so this id is what the configuration holds
        // afterwards.
        dataSource.getConnectionConfiguration().setAuthModelId("cloudflare_d1_native");
    }

    private void loadDatabases() {
        if (loadingDatabases || databaseSelector == null || databaseSelector.isDisposed()) {
            return;
        }
        // Credentials go into a new configuration built from the active one, leaving the active
        // data source's configuration unchanged until the page is saved.
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration(
                site.getActiveDataSource().getConnectionConfiguration());
        authConfigurator.copyCredentialsTo(configuration);
        if (!hasCredentials(configuration)) {
            setDatabaseStatus(CloudflareD1UIMessages.connection_credentials_required);
            DBWorkbench.getPlatformUI().showError(
                    CloudflareD1UIMessages.connection_load_task,
                    CloudflareD1UIMessages.connection_credentials_required);
            return;
        }
        loadingDatabases = true;
        setDatabaseStatus(CloudflareD1UIMessages.connection_loading);
        List<DatabaseChoice> databases = new ArrayList<>();
        Throwable failure = null;
        try {
            // Runs forked and cancelable, and discovered databases are collected into the local
            // list captured by the lambda.
            site.getRunnableContext().run(true, true, monitor -> {
                monitor.beginTask(CloudflareD1UIMessages.connection_load_task, 1);
                try {
                    databases.addAll(CloudflareD1ConnectionAdapter.discoverDatabases(monitor, configuration));
                    // A cancel that arrives after discovery succeeds still counts as an
                    // interruption, so completeLoad discards the collected list.
                    if (monitor.isCanceled()) {
                        throw new InterruptedException("Database discovery was cancelled.");
                    }
                } catch (Exception e) {
                    // Any error raised while the user is cancelling is reported as a cancellation,
                    // not as a failure.
                    if (monitor.isCanceled()) {
                        throw new InterruptedException("Database discovery was cancelled.");
                    }
                    throw new InvocationTargetException(e);
                } finally {
                    monitor.done();
                }
            });
        } catch (InvocationTargetException e) {
            // Unwraps the cause so the status shows the real error message.
            failure = e.getTargetException();
        } catch (InterruptedException e) {
            failure = e;
        } finally {
            // Runs on success, failure and cancel, so the load button is never left locked.
            loadingDatabases = false;
            if (!databaseSelector.isDisposed()) {
                databaseSelector.setEnabled(true);
                loadDatabases.setEnabled(true);
            }
        }
        completeLoad(databases, failure);
    }

    private void completeLoad(List<DatabaseChoice> databases, Throwable failure) {
        if (databaseSelector.isDisposed()) {
            return;
        }
        if (failure == null) {
            // On success the selector list is replaced. For example, three databases show
            // connection_loaded bound with 3, while zero databases show connection_empty and clear
            // the list.
            databaseSelector.setDatabases(databases);
            setDatabaseStatus(databases.isEmpty()
                    ? CloudflareD1UIMessages.connection_empty
                    : NLS.bind(CloudflareD1UIMessages.connection_loaded, databases.size()));
        } else {
            // A null message shows as empty. Interruptions show only in the status, while other
            // failures also open an error dialog.
            setDatabaseStatus(CommonUtils.notEmpty(failure.getMessage()));
            if (!(failure instanceof InterruptedException)) {
                DBWorkbench.getPlatformUI().showError(
                        CloudflareD1UIMessages.connection_load_task, null, failure);
            }
        }
        // The selection may have changed during the refill, so completeness is checked again.
        site.updateButtons();
    }

    private boolean hasCredentials(DBPConnectionConfiguration configuration) {
        return !CommonUtils.isEmpty(configuration.getUserName()) && !CommonUtils.isEmpty(configuration.getUserPassword());
    }

    private void setDatabaseStatus(String message) {
        databaseStatus.setText(message);
        // New text can change the wrapped height, so the group is laid out again.
        databaseStatus.getParent().layout(true, true);
    }
}
