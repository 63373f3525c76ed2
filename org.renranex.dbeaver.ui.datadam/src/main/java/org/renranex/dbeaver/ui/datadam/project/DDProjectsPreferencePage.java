/*
 * Eclipse preference page that shows whether a DataDam encryption key bundle is present and, when
 * it is, a table of shared projects with actions to connect, edit, sync, download, unbind, sync
 * all and import all. createPreferenceContent builds every widget and then calls refreshKeys,
 * which shows or hides the account row and projects section, loads projects through a progress
 * dialog and reads the account name in a background job. updateSelectionActions recomputes button
 * state from the current selection, the visible table rows and the operationRunning flag, and it
 * runs after every selection, filter, load or operation change. Project operations go through
 * runOperation, which blocks re-entry, reloads the table afterwards and reports per-project
 * failures; sync results are then checked for conflicts. performOk is the only place the "show
 * remote" checkbox value is saved.
 */
package org.renranex.dbeaver.ui.datadam.project;

import com.renritor.datadam.share.api.model.DDSharedProject;

import java.lang.reflect.InvocationTargetException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.DBIcon;
import org.renranex.dbeaver.model.DBPImage;
import org.renranex.dbeaver.model.app.DBPProject;
import org.renranex.dbeaver.model.datadam.auth.DDKeyBundle;
import org.renranex.dbeaver.model.datadam.auth.desktop.DDDesktopAccessService;
import org.renranex.dbeaver.model.datadam.auth.desktop.DDLoggedUserView;
import org.renranex.dbeaver.model.datadam.sync.project.DDProjectManager;
import org.renranex.dbeaver.model.datadam.sync.project.ProjectStatus;
import org.renranex.dbeaver.model.preferences.DBPPreferenceStore;
import org.renranex.dbeaver.model.runtime.AbstractJob;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;
import org.renranex.dbeaver.model.runtime.DBRRunnableWithResult;
import org.renranex.dbeaver.runtime.DBWorkbench;
import org.renranex.dbeaver.ui.DBeaverIcons;
import org.renranex.dbeaver.ui.UIIcon;
import org.renranex.dbeaver.ui.UIUtils;
import org.renranex.dbeaver.ui.datadam.DDDesktopTokenUIManager;
import org.renranex.dbeaver.ui.datadam.DDImportKeyDialog;
import org.renranex.dbeaver.ui.datadam.internal.DDTrackingUIIcons;
import org.renranex.dbeaver.ui.datadam.internal.DDTrackingUIMessages;
import org.renranex.dbeaver.ui.dialogs.StandardErrorDialog;
import org.renranex.dbeaver.ui.preferences.AbstractPrefPage;
import org.renranex.dbeaver.utils.PrefUtils;

/**
 * Preference page with encryption key management and the shared projects table
 * with sync / disconnect / edit actions for the selection; reloads the projects
 * after each operation.
 */
public class DDProjectsPreferencePage extends AbstractPrefPage
    implements IWorkbenchPreferencePage {

    public static final String PAGE_ID = "org.renranex.dbeaver.preferences.synchronization.projects";

    /**
     * Used as the plugin id of the MultiStatus that runOperation builds for per-project failures.
     */
    private static final String PLUGIN_ID = "org.renranex.dbeaver.ui.datadam";

    /**
     * Platform preference key for the "show remote" checkbox; read once when the page is created
     * and written only in performOk.
     */
    private static final String PREF_SHOW_REMOTE_PROJECTS = "datadam.projects.showRemoteProjects";

    /**
     * Bounds for the table height in rows: updateTableHeight clamps the item count into this
     * range, so 3 items still show 6 rows and 20 items show 12 rows with a scrollbar.
     */
    private static final int MIN_VISIBLE_ROWS = 6;
    private static final int MAX_VISIBLE_ROWS = 12;

    /**
     * Both services are taken once per page instance; uiManager's isDDReady gates loading and
     * every action button.
     */
    private final DDProjectUIManager uiManager = DDProjectUIManager.getInstance();
    private final DDDesktopAccessService accessService = DDDesktopAccessService.getInstance();

    /**
     * Format for the last-revision column, to the minute.
     */
    private final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private Composite accountRow;
    private Text accountText;
    private Button importKeysButton;
    private Button forgetKeysButton;
    private Composite projectsSection;
    /**
     * Most recently scheduled account-name job; its UI callback compares itself with this field so
     * results from a superseded job are dropped.
     */
    private AbstractJob accountViewJob;
    /**
     * Bundle for which the account text and project list were last loaded; refreshKeys reloads
     * only when the current bundle is not equal to this one.
     */
    private DDKeyBundle displayedBundle;
    private TableViewer viewer;
    private Button showRemote;
    private Composite actionButtons;
    private Button editButton;
    private Button syncButton;
    private Button unbindButton;
    private Button connectButton;
    private Button syncAllButton;
    private Button importAllButton;
    /**
     * True while runOperation is executing an operation; it disables every action button, and a
     * nested runOperation call returns null without doing anything.
     */
    private boolean operationRunning;

    /**
     * What the sync button does for the current selection: DOWNLOAD swaps its icon and tooltip and
     * hides the unbind button, NONE disables it.
     */
    private enum SelectionSyncAction {
        NONE,
        DOWNLOAD,
        SYNCHRONIZE
    }

    /**
     * The page has no Defaults or Apply buttons; project actions take effect at once, and only the
     * checkbox waits for performOk.
     */
    public DDProjectsPreferencePage() {
        noDefaultAndApplyButton();
    }

    @Override
    public void init(IWorkbench workbench) {
    }

    /**
     * Every widget field is assigned before the final refreshKeys call, because refreshKeys and
     * updateSelectionActions touch all of them.
     */
    @Override
    protected Control createPreferenceContent(Composite parent) {
        Composite content = UIUtils.createPlaceholder(parent, 1);
        content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Composite keysGroup = UIUtils.createTitledComposite(
            content,
            DDTrackingUIMessages.sync_preference_page_encryption_keys_group,
            2,
            GridData.FILL_HORIZONTAL,
            -1
        );

        accountRow = UIUtils.createComposite(keysGroup, 2);
        GridData accountRowData = new GridData(GridData.FILL_HORIZONTAL);
        accountRowData.horizontalSpan = 2;
        accountRow.setLayoutData(accountRowData);
        GridData accountTextData = new GridData(GridData.GRAB_HORIZONTAL);
        // The account field width is scaled from the system font height (22 lines' worth) rather
        // than a fixed pixel value.
        accountTextData.widthHint = UIUtils.getFontHeight(accountRow.getDisplay().getSystemFont()) * 22;
        accountText = UIUtils.createLabelText(
            accountRow,
            DDTrackingUIMessages.sync_preference_page_account_label,
            "",
            SWT.READ_ONLY,
            accountTextData
        );

        Composite keyButtons = UIUtils.createComposite(keysGroup, 2);
        GridData keyButtonsData = new GridData(GridData.GRAB_HORIZONTAL);
        keyButtonsData.horizontalSpan = 2;
        keyButtons.setLayoutData(keyButtonsData);
        importKeysButton = UIUtils.createPushButton(
            keyButtons,
            DDTrackingUIMessages.sync_preference_page_import_keys_button,
            null,
            SelectionListener.widgetSelectedAdapter(e -> importKeys())
        );
        forgetKeysButton = UIUtils.createPushButton(
            keyButtons,
            DDTrackingUIMessages.sync_preference_page_forget_keys_button,
            null,
            SelectionListener.widgetSelectedAdapter(e -> forgetKeys())
        );

        projectsSection = UIUtils.createPlaceholder(content, 1);
        projectsSection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        showRemote = new Button(projectsSection, SWT.CHECK);
        showRemote.setText(DDTrackingUIMessages.projects_show_remote);
        showRemote.setSelection(DBWorkbench
            .getPlatform()
            .getPreferenceStore()
            .getBoolean(PREF_SHOW_REMOTE_PROJECTS));
        // Toggling the checkbox re-runs the viewer filter, which changes the set of table items,
        // so the height and the sync-all and import-all states must be recomputed after the
        // refresh.
        showRemote.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            viewer.refresh();
            updateTableHeight();
            updateSelectionActions();
        }));

        Composite tableRow = new Composite(projectsSection, SWT.NONE);
        GridLayout tableRowLayout = new GridLayout(2, false);
        tableRowLayout.marginWidth = 0;
        tableRowLayout.marginHeight = 0;
        tableRow.setLayout(tableRowLayout);
        tableRow.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

        viewer = new TableViewer(tableRow, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        final Table table = viewer.getTable();
        table.setHeaderVisible(true);
        GridData tableData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        // Initial height fits MIN_VISIBLE_ROWS rows plus header and borders; updateTableHeight
        // replaces this hint once items are loaded.
        tableData.heightHint = table.getHeaderHeight()
            + MIN_VISIBLE_ROWS * table.getItemHeight()
            + 2 * table.getBorderWidth();
        table.setLayoutData(tableData);
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        // Rows without a local project are hidden unless the checkbox is on. Filtering happens in
        // the viewer, so the table items read by getProjectViews and updateSelectionActions are
        // only the visible rows, and sync all and import all act only on what is shown.
        viewer.addFilter(new ViewerFilter() {
            @Override
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                return showRemote.getSelection() || ((DDProjectView) element).localProject() != null;
            }
        });
        addNameColumn();
        // A null description is shown as an empty cell.
        addColumn(DDTrackingUIMessages.projects_description, 180,
            row -> row.description() == null ? "" : row.description(), null);
        addColumn(DDTrackingUIMessages.projects_status, 175, this::statusText, this::statusIcon);
        // A project with no synced revision shows a dash instead of a date.
        addColumn(DDTrackingUIMessages.projects_last_revision, 170,
            row -> row.lastSyncedRevision() == null ? "—" : dateFormatter.format(row.lastSyncedRevision()),
            null);
        viewer.addSelectionChangedListener(event -> updateSelectionActions());

        actionButtons = new Composite(tableRow, SWT.NONE);
        GridLayout actionLayout = new GridLayout(1, false);
        actionLayout.marginWidth = 0;
        actionLayout.marginHeight = 0;
        actionButtons.setLayout(actionLayout);
        actionButtons.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));
        // The icon buttons sit in a single column to the right of the table and act on the current
        // selection.
        editButton = iconButton(actionButtons, UIIcon.EDIT, DDTrackingUIMessages.projects_edit, this::editProject);
        syncButton = iconButton(actionButtons, DDTrackingUIIcons.PROJECT_SYNC, DDTrackingUIMessages.projects_sync, this::syncSelected);
        unbindButton = iconButton(actionButtons, DDTrackingUIIcons.PROJECT_DISCONNECT, DDTrackingUIMessages.projects_disconnect, this::unbindSelected);

        // A three-column row below the table for actions that do not depend on the selection.
        Composite endButtons = new Composite(projectsSection, SWT.NONE);
        endButtons.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
        GridLayout endLayout = new GridLayout(3, false);
        endLayout.marginWidth = 0;
        endButtons.setLayout(endLayout);
        connectButton = new Button(endButtons, SWT.PUSH);
        connectButton.setText(DDTrackingUIMessages.projects_connect);
        connectButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> connectProject()));
        syncAllButton = new Button(endButtons, SWT.PUSH);
        syncAllButton.setText(DDTrackingUIMessages.projects_sync_all);
        syncAllButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> syncAll()));
        importAllButton = new Button(endButtons, SWT.PUSH);
        importAllButton.setText(DDTrackingUIMessages.projects_import_all);
        importAllButton.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
        importAllButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> importAll()));

        // Sets section visibility and, when a key bundle is present, loads the projects and
        // account name.
        refreshKeys();
        return content;
    }

    /**
     * The key state can change while the page is hidden, so it is re-read each time the page is
     * shown. The guard skips calls made before the content exists or after its controls are
     * disposed.
     */
    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible && viewer != null && !viewer.getControl().isDisposed()) {
            refreshKeys();
        }
    }

    /**
     * Cancels a pending account-name job; its UI callback also checks that the text field is not
     * disposed.
     */
    @Override
    public void dispose() {
        if (accountViewJob != null) {
            accountViewJob.cancel();
        }
        super.dispose();
    }

    /**
     * Shows the local name and, when a row has both a local and a remote project whose names
     * differ, appends the remote name in qualifier style. For example, local "Sales" and remote
     * "Sales-Prod" render as "Sales (Sales-Prod)".
     */
    private void addNameColumn() {
        TableViewerColumn column = createColumn(DDTrackingUIMessages.projects_name, 220);
        column.setLabelProvider(new StyledCellLabelProvider() {
            @Override
            public void update(ViewerCell cell) {
                DDProjectView project = (DDProjectView) cell.getElement();
                StyledString name = new StyledString(project.name());
                if (project.remoteProject() != null
                    && project.localProject() != null
                    && !project.localProject().getName().equals(project.remoteProject().name())) {
                    name.append(" (" + project.remoteProject().name() + ")", StyledString.QUALIFIER_STYLER);
                }
                cell.setText(name.getString());
                cell.setStyleRanges(name.getStyleRanges());
                // The superclass update is called after text and style ranges are set so that the
                // cell is repainted with them.
                super.update(cell);
            }
        });
    }

    /**
     * The icon function may be null for text-only columns; a null image from either source leaves
     * the cell without an image.
     */
    private void addColumn(String title, int width, Function<DDProjectView, String> text, Function<DDProjectView, DBPImage> icon) {
        TableViewerColumn column = createColumn(title, width);
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return text.apply((DDProjectView) element);
            }

            @Override
            public Image getImage(Object element) {
                DBPImage image = icon == null ? null : icon.apply((DDProjectView) element);
                return image == null ? null : DBeaverIcons.getImage(image);
            }
        });
    }

    private TableViewerColumn createColumn(String title, int width) {
        TableViewerColumn column = new TableViewerColumn(viewer, SWT.LEFT);
        column.getColumn().setText(title);
        column.getColumn().setWidth(width);
        return column;
    }

    /**
     * Image-only push button whose label exists only as a tooltip; the Runnable runs on each
     * selection event.
     */
    private Button iconButton(Composite parent, DBPImage icon, String tooltip, Runnable action) {
        Button button = new Button(parent, SWT.PUSH);
        button.setImage(DBeaverIcons.getImage(icon));
        button.setToolTipText(tooltip);
        button.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, false, false));
        button.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> action.run()));
        return button;
    }

    /**
     * Central place for enabling and showing actions. available is false while an operation runs
     * or when uiManager reports DataDam is not ready, and that turns off every action button.
     */
    private void updateSelectionActions() {
        List<DDProjectView> selection = selectedRows();
        SelectionSyncAction syncAction = selectionSyncAction(selection);
        boolean download = syncAction == SelectionSyncAction.DOWNLOAD;
        boolean available = !operationRunning && uiManager.isDDReady();
        // Edit works on exactly one row, and that row must have a remote project, because the edit
        // dialog edits the shared project.
        editButton.setEnabled(available && selection.size() == 1 && selection.get(0).remoteProject() != null);
        syncButton.setEnabled(available && syncAction != SelectionSyncAction.NONE);
        // The same button switches between download and sync depending on selectionSyncAction.
        syncButton.setImage(DBeaverIcons.getImage(download ? UIIcon.DOWNLOAD : DDTrackingUIIcons.PROJECT_SYNC));
        syncButton.setToolTipText(download ? DDTrackingUIMessages.projects_download : DDTrackingUIMessages.projects_sync);
        boolean selected = !selection.isEmpty();
        // Unbind is enabled only when every selected row can be unbound, not just some of them.
        unbindButton.setEnabled(available && selected && selection.stream().allMatch(this::canUnbind));
        boolean showUnbind = !download;
        unbindButton.setVisible(showUnbind);
        ((GridData) unbindButton.getLayoutData()).exclude = !showUnbind;
        actionButtons.layout(true, true);
        connectButton.setEnabled(available);
        boolean hasLocal = false;
        boolean hasRemote = false;
        // Scans the visible table items, not the selection, to decide whether sync all and import
        // all have anything to act on.
        for (TableItem item : viewer.getTable().getItems()) {
            DDProjectView view = (DDProjectView) item.getData();
            hasLocal |= canSynchronize(view);
            hasRemote |= canImport(view);
        }
        syncAllButton.setEnabled(available && hasLocal);
        importAllButton.setEnabled(available && hasRemote);
        boolean showImportAll = showRemote.getSelection();
        // The layout is redone only when the visibility actually changes, since this method runs
        // on every selection change. The grandparent of the button is the projects section.
        if (importAllButton.getVisible() != showImportAll) {
            importAllButton.setVisible(showImportAll);
            ((GridData) importAllButton.getLayoutData()).exclude = !showImportAll;
            importAllButton.getParent().getParent().layout(true, true);
        }
    }

    /**
     * The projects section and account row are shown only when a key bundle exists. Import keys is
     * enabled only when there is no bundle and the access service reports a signed-in status.
     */
    private void refreshKeys() {
        DDKeyBundle bundle = accessService.getKeyBundle();
        boolean present = bundle != null;
        accountRow.setVisible(present);
        ((GridData) accountRow.getLayoutData()).exclude = !present;
        importKeysButton.setEnabled(!present && accessService.getStatus() == DDDesktopAccessService.Status.SIGNED_IN);
        forgetKeysButton.setEnabled(present);
        projectsSection.setVisible(present);
        ((GridData) projectsSection.getLayoutData()).exclude = !present;
        projectsSection.getParent().layout(true, true);
        // With the same bundle, for example reopening the page, nothing is reloaded. After keys
        // are forgotten the bundle becomes null, so the account shows the unknown label and the
        // table is emptied.
        if (!Objects.equals(displayedBundle, bundle)) {
            displayedBundle = bundle;
            // The account id is shown at once as a placeholder; loadAccountName may later replace
            // it with the account name.
            accountText.setText(present
                ? bundle.accountId().toString()
                : DDTrackingUIMessages.sync_preference_page_unknown);
            // Any job still reading the previous account is cancelled before a new one starts.
            if (accountViewJob != null) {
                accountViewJob.cancel();
            }
            if (present) {
                loadProjects();
                loadAccountName();
            } else {
                viewer.setInput(List.of());
                updateTableHeight();
            }
        }
        updateSelectionActions();
    }

    /**
     * Reads the logged-in user in a system job and posts the result to the UI thread. The text
     * shows the account name if there is one, else the account id, else the unknown label.
     */
    private void loadAccountName() {
        accountViewJob = new AbstractJob("Read DataDam account information") {
            {
                setSystem(true);
            }

            @Override
            protected IStatus run(DBRProgressMonitor monitor) {
                if (monitor.isCanceled()) {
                    return Status.CANCEL_STATUS;
                }
                DDLoggedUserView user = accessService.getLoggedUserView();
                UIUtils.asyncExec(() -> {
                    // The callback writes only if the field is alive, this job is still the
                    // current one and it was not cancelled, so a slow older job cannot overwrite
                    // newer text.
                    if (!accountText.isDisposed()
                        && accountViewJob == this
                        && !monitor.isCanceled()) {
                        accountText.setText(user.accountName() != null
                            ? user.accountName()
                            : user.accountId() == null
                                ? DDTrackingUIMessages.sync_preference_page_unknown
                                : user.accountId().toString());
                    }
                });
                return Status.OK_STATUS;
            }
        };
        accountViewJob.schedule();
    }

    /**
     * The phrase entered in the dialog is handed to the access service only when the dialog closes
     * with OK.
     */
    private void importKeys() {
        DDImportKeyDialog dialog = new DDImportKeyDialog(getShell());
        if (dialog.open() == IDialogConstants.OK_ID) {
            runKeyOperation(DDTrackingUIMessages.sync_preference_page_import_keys_failed, () ->
                accessService.importKeys(dialog.getPhrase()));
        }
    }

    /**
     * Forgetting keys asks for confirmation first.
     */
    private void forgetKeys() {
        if (UIUtils.confirmAction(
            getShell(),
            DDTrackingUIMessages.sync_preference_page_forget_keys_confirm_title,
            DDTrackingUIMessages.sync_preference_page_forget_keys_confirm_message)) {
            runKeyOperation(DDTrackingUIMessages.sync_preference_page_cannot_forget_keys, accessService::forgetKeys);
        }
    }

    /**
     * Runs a key change in a progress dialog. A DBException is wrapped in
     * InvocationTargetException to cross the runnable boundary and unwrapped for the error dialog.
     * refreshKeys runs in finally so the page matches the new key state whether the change worked
     * or not.
     */
    private void runKeyOperation(String errorMessage, KeyOperation operation) {
        try {
            UIUtils.runInProgressDialog(monitor -> {
                try {
                    operation.run();
                } catch (DBException e) {
                    throw new InvocationTargetException(e);
                }
            });
        } catch (InvocationTargetException e) {
            showError(errorMessage, e.getTargetException());
        } finally {
            refreshKeys();
        }
    }

    /**
     * When DataDam is not ready the table is cleared without contacting the server.
     */
    private void loadProjects() {
        if (!uiManager.isDDReady()) {
            viewer.setInput(List.of());
            updateTableHeight();
            updateSelectionActions();
            return;
        }
        DBRRunnableWithResult<List<DDProjectView>> loader = new DBRRunnableWithResult<>() {
            @Override
            public void run(DBRProgressMonitor monitor) throws InvocationTargetException {
                // The loader works in the progress dialog's context. If the token check fails or
                // the monitor is cancelled, result stays null.
                monitor.beginTask(DDTrackingUIMessages.project_sync_import_list_job, IProgressMonitor.UNKNOWN);
                try {
                    if (!DDDesktopTokenUIManager.getInstance().ensureTokenReady(monitor)) {
                        return;
                    }
                    List<DDProjectView> views = uiManager.loadProjectViews(monitor);
                    if (!monitor.isCanceled()) {
                        result = views;
                    }
                } catch (DBException e) {
                    throw new InvocationTargetException(e);
                } finally {
                    monitor.done();
                }
            }
        };
        try {
            UIUtils.runInProgressDialog(loader);
            // A null result, from a token failure or a cancel, keeps the rows that were already
            // shown instead of clearing them.
            if (!viewer.getControl().isDisposed() && loader.getResult() != null) {
                viewer.setInput(loader.getResult());
            }
        } catch (InvocationTargetException e) {
            showError(DDTrackingUIMessages.project_sync_import_list_failed, e.getTargetException());
        } finally {
            // Height and buttons are updated in finally so they are recomputed even when loading
            // fails.
            if (!viewer.getControl().isDisposed()) {
                updateTableHeight();
                updateSelectionActions();
            }
        }
    }

    /**
     * Sizes the table to fit between MIN_VISIBLE_ROWS and MAX_VISIBLE_ROWS rows. For example, 8
     * items give a height of header plus 8 item heights plus both borders. It relayouts the
     * projects section, the table's grandparent, only when the height changes.
     */
    private void updateTableHeight() {
        Table table = viewer.getTable();
        int rows = Math.max(
            MIN_VISIBLE_ROWS,
            Math.min(table.getItemCount(), MAX_VISIBLE_ROWS)
        );
        GridData tableData = (GridData) table.getLayoutData();
        int height = table.getHeaderHeight() + rows * table.getItemHeight() + 2 * table.getBorderWidth();
        if (tableData.heightHint != height) {
            tableData.heightHint = height;
            table.getParent().getParent().layout(true, true);
        }
    }

    /**
     * Copies the structured selection into a typed list; the list is empty when nothing is
     * selected.
     */
    private List<DDProjectView> selectedRows() {
        List<DDProjectView> selection = new ArrayList<>();
        for (Object element : viewer.getStructuredSelection()) {
            selection.add((DDProjectView) element);
        }
        return selection;
    }

    /**
     * The switch expression has no default, so it must list every ProjectStatus constant; a new
     * status needs a case here and in statusIcon.
     */
    private String statusText(DDProjectView row) {
        return switch (row.status()) {
            case NOT_SYNC -> DDTrackingUIMessages.projects_not_sync;
            case NOT_ON_DEVICE -> DDTrackingUIMessages.projects_not_on_device;
            case MISSING_ON_SERVER -> DDTrackingUIMessages.projects_missing_on_server;
            case UP_TO_DATE -> DDTrackingUIMessages.projects_up_to_date;
            case LOCAL_CHANGES -> DDTrackingUIMessages.projects_local_changes;
            case SERVER_CHANGES -> DDTrackingUIMessages.projects_server_changes;
            case CONFLICT -> DDTrackingUIMessages.projects_both_changes;
        };
    }

    private DBPImage statusIcon(DDProjectView row) {
        return switch (row.status()) {
            case NOT_SYNC -> DBIcon.PROJECT;
            case NOT_ON_DEVICE -> DDTrackingUIIcons.STATUS_NOT_ON_DEVICE;
            case MISSING_ON_SERVER -> DBIcon.STATUS_WARNING;
            case UP_TO_DATE -> UIIcon.OK_MARK;
            case LOCAL_CHANGES -> DDTrackingUIIcons.STATUS_LOCAL_CHANGES;
            case SERVER_CHANGES -> DDTrackingUIIcons.STATUS_SERVER_CHANGES;
            case CONFLICT -> DDTrackingUIIcons.STATUS_CONFLICT;
        };
    }

    /**
     * Offers the local projects that are not yet connected, lets the user set the shared name and
     * description, and then shares the chosen project through runOperation.
     */
    private void connectProject() {
        ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(), new LabelProvider() {
            @Override
            public String getText(Object element) {
                return ((DBPProject) element).getName();
            }
        });
        dialog.setTitle(DDTrackingUIMessages.projects_connect);
        dialog.setMessage(DDTrackingUIMessages.projects_choose_local);
        try {
            // If the candidate list cannot be read, an error is shown and no dialog opens.
            dialog.setElements(uiManager.getNotDatadamLocalProjects().toArray());
        } catch (DBException e) {
            showError(DDTrackingUIMessages.projects_connect_failed, e);
            return;
        }
        if (dialog.open() != IDialogConstants.OK_ID) {
            return;
        }

        DBPProject project = (DBPProject) dialog.getFirstResult();
        DDProjectEditDialog<DBPProject> editor = new DDProjectEditDialog<>(
            getShell(),
            DDTrackingUIMessages.projects_connect,
            project,
            project.getName(),
            project.getDescription()
        );
        if (editor.open() == IDialogConstants.OK_ID) {
            DDProjectEditDialog.ProjectDetails<DBPProject> details = editor.getDetails();
            runOperation(() -> uiManager.shareProject(details.project(), details.name(), details.description()));
        }
    }

    /**
     * The selection is checked again because the button state can lag behind the selection.
     */
    private void editProject() {
        List<DDProjectView> selection = selectedRows();
        if (selection.size() != 1 || selection.get(0).remoteProject() == null) {
            return;
        }
        DDSharedProject project = selection.get(0).remoteProject();
        DDProjectEditDialog<DDSharedProject> editor = new DDProjectEditDialog<>(
            getShell(),
            DDTrackingUIMessages.projects_edit,
            project,
            project.name(),
            project.description()
        );
        if (editor.open() == IDialogConstants.OK_ID) {
            DDProjectEditDialog.ProjectDetails<DDSharedProject> details = editor.getDetails();
            runOperation(() -> uiManager.updateProject(details.project(), details.name(), details.description()));
        }
    }

    /**
     * Download passes the remote projects and synchronize passes the local ones; NONE does
     * nothing.
     */
    private void syncSelected() {
        List<DDProjectView> selection = selectedRows();
        SelectionSyncAction syncAction = selectionSyncAction(selection);
        if (syncAction == SelectionSyncAction.DOWNLOAD) {
            importProjects(selection.stream().map(DDProjectView::remoteProject).toList());
        } else if (syncAction == SelectionSyncAction.SYNCHRONIZE) {
            syncProjects(selection.stream().map(DDProjectView::localProject).toList());
        }
    }

    /**
     * result is null when runOperation skipped a nested call. For a single project any conflict
     * opens the resolution dialog directly; for several projects the conflicted names are listed
     * in a warning. syncAll with only one eligible row also takes the single-project path.
     */
    private void syncProjects(List<DBPProject> projects) {
        DDProjectUIManager.ProjectJobBatchResult<?> result = runOperation(() -> uiManager.synchronizeProjects(projects));
        if (result != null) {
            if (projects.size() == 1) {
                openSingleConflictDialog(result);
            } else {
                showConflictWarning(result);
            }
        }
    }

    private void importProjects(List<DDSharedProject> projects) {
        runOperation(() -> uiManager.importProjects(projects));
    }

    /**
     * A null choice means the conflict dialog was cancelled and nothing is applied. Applying a
     * choice goes through runOperation, so the table reloads afterwards.
     */
    private void resolveProjectConflict(DBPProject project) {
        try {
            DDProjectConflictDialog.Choice choice = uiManager.openConflictDialog(getShell(), project);
            if (choice != null) {
                DDProjectUIManager.ProjectJobBatchResult<?> result = runOperation(() ->
                    uiManager.applyConflictChoice(project, choice));
                if (result != null) {
                    showConflictWarning(result);
                }
            }
        } catch (DBException e) {
            showError(DDTrackingUIMessages.project_sync_revisions_failed, e);
        }
    }

    /**
     * The confirmation names the project when exactly one is selected and uses a generic message
     * for several.
     */
    private void unbindSelected() {
        List<DDProjectView> selection = selectedRows();
        if (selection.isEmpty() || !selection.stream().allMatch(this::canUnbind)) {
            return;
        }
        List<DBPProject> projects = selection.stream().map(DDProjectView::localProject).toList();
        String message = projects.size() == 1
            ? NLS.bind(DDTrackingUIMessages.project_sync_unbind_confirm_message, projects.get(0).getName())
            : DDTrackingUIMessages.projects_unbind_selected_confirm_message;
        if (UIUtils.confirmAction(getShell(), DDTrackingUIMessages.project_sync_unbind_confirm_title, message)) {
            runOperation(() -> uiManager.unbindProjects(projects));
        }
    }

    /**
     * Uses visible rows that pass canSynchronize, so rows hidden by the filter are never synced
     * here.
     */
    private void syncAll() {
        List<DBPProject> projects = getProjectViews(this::canSynchronize).stream().map(DDProjectView::localProject).toList();
        syncProjects(projects);
    }

    /**
     * Uses visible rows whose remote project is not on this device.
     */
    private void importAll() {
        List<DDSharedProject> projects = getProjectViews(this::canImport).stream().map(DDProjectView::remoteProject).toList();
        importProjects(projects);
    }

    /**
     * Reads the table items, which hold only rows that passed the viewer filter, in display order.
     */
    private List<DDProjectView> getProjectViews(Predicate<DDProjectView> filter) {
        List<DDProjectView> projects = new ArrayList<>();
        for (TableItem item : viewer.getTable().getItems()) {
            DDProjectView view = (DDProjectView) item.getData();
            if (filter.test(view)) {
                projects.add(view);
            }
        }
        return projects;
    }

    /**
     * A row is synchronizable when it has a local project that is already bound to a remote one:
     * NOT_SYNC and MISSING_ON_SERVER are excluded.
     */
    private boolean canSynchronize(DDProjectView view) {
        return view.localProject() != null
            && view.status() != ProjectStatus.NOT_SYNC
            && view.status() != ProjectStatus.MISSING_ON_SERVER;
    }

    /**
     * A row can be imported only when it exists remotely but not on this device.
     */
    private boolean canImport(DDProjectView view) {
        return view.status() == ProjectStatus.NOT_ON_DEVICE && view.remoteProject() != null;
    }

    /**
     * Unbinding needs a local project that is bound, so NOT_SYNC rows are excluded.
     */
    private boolean canUnbind(DDProjectView view) {
        return view.localProject() != null && view.status() != ProjectStatus.NOT_SYNC;
    }

    /**
     * Download is tested first, so a row that meets both rules counts as a download. A mixed
     * selection, such as one NOT_ON_DEVICE row plus one UP_TO_DATE row, matches neither rule and
     * gives NONE.
     */
    private SelectionSyncAction selectionSyncAction(List<DDProjectView> selection) {
        if (selection.isEmpty()) {
            return SelectionSyncAction.NONE;
        }
        if (selection.stream().allMatch(this::canImport)) {
            return SelectionSyncAction.DOWNLOAD;
        }
        if (selection.stream().allMatch(this::canSynchronize)) {
            return SelectionSyncAction.SYNCHRONIZE;
        }
        return SelectionSyncAction.NONE;
    }

    /**
     * Like Runnable, but it may throw DBException, which runKeyOperation reports.
     */
    @FunctionalInterface
    private interface KeyOperation {
        void run() throws DBException;
    }

    /**
     * Runs an operation on the calling thread while the action buttons are disabled, then always
     * clears the flag and reloads the projects, even if the operation throws. After that, any
     * per-project failures are shown together in one error dialog. It returns null only when
     * another operation is already running.
     */
    private DDProjectUIManager.ProjectJobBatchResult<?> runOperation(Supplier<DDProjectUIManager.ProjectJobBatchResult<?>> operation) {
        if (operationRunning) {
            return null;
        }
        operationRunning = true;
        updateSelectionActions();
        DDProjectUIManager.ProjectJobBatchResult<?> result;
        try {
            result = operation.get();
        } finally {
            operationRunning = false;
            if (!viewer.getControl().isDisposed()) {
                loadProjects();
            }
        }
        // Each failure becomes an error status whose message reads "project: error message", with
        // the original exception kept as the cause; the joined messages form the dialog text.
        if (!result.failures().isEmpty() && !viewer.getControl().isDisposed()) {
            IStatus[] errors = result.failures().stream()
                .map(failure -> {
                    String message = failure.projectName() + ": " + failure.error().getMessage();
                    return Status.error(message, new DBException(
                        message,
                        failure.error().getException()));
                })
                .toArray(IStatus[]::new);
            String message = NLS.bind(
                DDTrackingUIMessages.projects_errors,
                String.join("\n", Arrays.stream(errors).map(IStatus::getMessage).toList())
            );
            new StandardErrorDialog(
                getShell(),
                DDTrackingUIMessages.project_sync_title,
                message,
                new MultiStatus(PLUGIN_ID, 0, errors, message, null),
                IStatus.ERROR
            ).open();
        }
        return result;
    }

    /**
     * Only the first result is checked for a conflict, matching the single-project call in
     * syncProjects.
     */
    private void openSingleConflictDialog(DDProjectUIManager.ProjectJobBatchResult<?> result) {
        if (viewer.getControl().isDisposed() || result.results().isEmpty()) {
            return;
        }
        DBPProject project = conflictedProject(result.results().get(0));
        if (project != null) {
            resolveProjectConflict(project);
        }
    }

    /**
     * Shows nothing when no result is in conflict or when the page is gone.
     */
    private void showConflictWarning(DDProjectUIManager.ProjectJobBatchResult<?> result) {
        if (viewer.getControl().isDisposed()) {
            return;
        }
        List<DBPProject> conflictedProjects = getConflictedProjects(result);
        if (!conflictedProjects.isEmpty()) {
            MessageDialog.openWarning(
                getShell(),
                DDTrackingUIMessages.project_sync_title,
                NLS.bind(
                    DDTrackingUIMessages.projects_conflicts,
                    String.join(
                        "\n",
                        conflictedProjects.stream().map(DBPProject::getName).toList())
                )
            );
        }
    }

    private List<DBPProject> getConflictedProjects(DDProjectUIManager.ProjectJobBatchResult<?> result) {
        List<DBPProject> conflictedProjects = new ArrayList<>();
        for (Object value : result.results()) {
            DBPProject project = conflictedProject(value);
            if (project != null) {
                conflictedProjects.add(project);
            }
        }
        return conflictedProjects;
    }

    /**
     * A result counts only if it is a SyncResult with CONFLICT status; any other value gives null
     * and is skipped.
     */
    private DBPProject conflictedProject(Object value) {
        return value instanceof DDProjectManager.SyncResult sync
            && sync.status() == ProjectStatus.CONFLICT
            ? sync.project()
            : null;
    }

    /**
     * The error dialog is posted asynchronously to the UI thread rather than shown from inside the
     * current handler.
     */
    private void showError(String message, Throwable error) {
        UIUtils.asyncExec(() -> DBWorkbench
            .getPlatformUI()
            .showError(DDTrackingUIMessages.project_sync_title, message, error));
    }

    /**
     * Saves the checkbox value to the platform store and writes the store out; it does nothing if
     * the superclass rejects the OK.
     */
    @Override
    public boolean performOk() {
        if (!super.performOk()) {
            return false;
        }

        DBPPreferenceStore store = DBWorkbench.getPlatform().getPreferenceStore();
        store.setValue(PREF_SHOW_REMOTE_PROJECTS, showRemote.getSelection());
        PrefUtils.savePreferenceStore(store);
        return true;
    }
}
