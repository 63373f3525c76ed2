/*
 * Modal dialog for a project in conflict. Its area shows a message naming the project, then a list
 * of server revisions and a list of local changes, all taken from the ConflictDetails it was
 * given. The button bar has three choice buttons with ids CLIENT_ID + 1 to CLIENT_ID + 3 and a
 * default Cancel button. buttonPressed turns a choice id into the dialog's return code and closes
 * the dialog; any other id goes to the base Dialog. Subtracting CLIENT_ID + 1 from the return code
 * gives the Choice ordinal, so CLIENT_ID + 2 means USE_SERVER.
 */
package org.renranex.dbeaver.ui.datadam.project;

import java.time.format.DateTimeFormatter;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.renranex.code.NotNull;
import org.renranex.dbeaver.model.datadam.sync.project.DDProjectManager;
import org.renranex.dbeaver.ui.UIUtils;
import org.renranex.dbeaver.ui.datadam.internal.DDTrackingUIMessages;

/**
 * Shows what changed on each side of a conflicted project and lets the user keep the local
 * version, take the server version or unbind the project. The choice buttons return
 * {@code CLIENT_ID + 1} to {@code + 3}, in the order of {@link Choice}.
 */
public class DDProjectConflictDialog extends Dialog {

    /**
     * The constant order must match the button ids: each constant's button id is CLIENT_ID +
     * ordinal + 1.
     */
    public enum Choice {
        USE_LOCAL,
        USE_SERVER,
        UNBIND
    }

    private final DDProjectUIManager.ConflictDetails details;
    /**
     * Formats revision times to the minute, with no seconds or zone.
     */
    private final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    public DDProjectConflictDialog(Shell parentShell, @NotNull DDProjectUIManager.ConflictDetails details) {
        super(parentShell);
        this.details = details;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(DDTrackingUIMessages.project_conflict_title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        new Label(area, SWT.WRAP).setText(NLS.bind(DDTrackingUIMessages.project_conflict_message, details.project().getName()));
        List revisions = createList(area, DDTrackingUIMessages.project_conflict_revisions);
        for (DDProjectManager.Revision revision : details.revisions().serverRevisions()) {
            // Each row reads as the time, then two spaces and the author when one is known, then a
            // colon and the comma-separated changed files.
            revisions.add(dateFormatter.format(revision.time())
                + (revision.author() == null ? "" : "  " + revision.author())
                + ": " + String.join(", ", revision.files()));
        }
        List localChanges = createList(area, DDTrackingUIMessages.project_conflict_local_changes);
        details.revisions().localChanges().forEach(localChanges::add);
        return area;
    }

    /**
     * Puts a label above a scrollable list that fills both directions, sized to about five lines
     * high and 35 font heights wide.
     */
    private List createList(Composite parent, String title) {
        new Label(parent, SWT.NONE).setText(title);
        List list = new List(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        GridData data = new GridData(GridData.FILL_BOTH);
        data.heightHint = UIUtils.getFontHeight(parent.getFont()) * 5;
        data.widthHint = UIUtils.getFontHeight(parent.getFont()) * 35;
        list.setLayoutData(data);
        return list;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.CLIENT_ID + 1, DDTrackingUIMessages.project_conflict_use_local, false);
        createButton(parent, IDialogConstants.CLIENT_ID + 2, DDTrackingUIMessages.project_conflict_use_server, false);
        createButton(parent, IDialogConstants.CLIENT_ID + 3, DDTrackingUIMessages.project_conflict_unbind, false);
        // Cancel is the default button, so pressing Enter cancels instead of choosing a side.
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Accepts exactly the ids CLIENT_ID + 1 to CLIENT_ID + 3, since Choice has three
        // constants. Cancel and any other id fall through to the base Dialog, which handles them
        // its own way.
        if (buttonId > IDialogConstants.CLIENT_ID && buttonId <= IDialogConstants.CLIENT_ID + Choice.values().length) {
            setReturnCode(buttonId);
            close();
        } else {
            super.buttonPressed(buttonId);
        }
    }
}
