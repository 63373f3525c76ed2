/*
 * Modal dialog that shows a project's name and description in two labelled text fields and, when
 * OK is pressed, packs the trimmed entries together with the unchanged project object into a
 * ProjectDetails record. Callers construct it with the current values, open it, and then read
 * getDetails, which stays null until OK is pressed. The project object is only carried through, so
 * the caller knows which project the entered details belong to.
 */
package org.renranex.dbeaver.ui.datadam.project;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.renranex.code.NotNull;
import org.renranex.code.Nullable;
import org.renranex.dbeaver.ui.UIUtils;
import org.renranex.dbeaver.ui.datadam.internal.DDTrackingUIMessages;

/**
 * Edits the name and description under which a project is shared.
 *
 * @param <T> the local or shared project being edited
 */
public class DDProjectEditDialog<T> extends Dialog {

    /**
     * Result of the dialog: the project as passed in, plus the name and description as typed, both
     * trimmed; an empty description field gives an empty string, never null.
     */
    public record ProjectDetails<T>(@NotNull T project, @NotNull String name, @NotNull String description) {}

    private final String title;
    private final T project;
    private final String name;
    private final String description;
    private Text nameText;
    private Text descriptionText;
    /**
     * Set only by okPressed, so cancelling or closing the dialog leaves it null.
     */
    private ProjectDetails<T> details;

    public DDProjectEditDialog(
        Shell parentShell,
        @NotNull String title,
        @NotNull T project,
        @NotNull String name,
        @Nullable String description
    ) {
        super(parentShell);
        this.title = title;
        this.project = project;
        this.name = name;
        // The description may be null; createDialogArea shows it as an empty field.
        this.description = description;
    }

    /**
     * The entered details, available once the dialog was closed with OK.
     */
    @Nullable
    public ProjectDetails<T> getDetails() {
        return details;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite fields = UIUtils.createComposite(area, 2);
        fields.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridData nameData = new GridData(GridData.FILL_HORIZONTAL);
        // The width follows the font rather than fixed pixels: with a 15-pixel font height, the
        // name field asks for 375 pixels.
        nameData.widthHint = UIUtils.getFontHeight(area.getFont()) * 25;
        nameText = UIUtils.createLabelText(fields, DDTrackingUIMessages.project_edit_name, name, SWT.NONE, nameData);
        GridData descriptionData = new GridData(GridData.FILL_BOTH);
        // Four lines high, for example 60 pixels for a 15-pixel font; FILL_BOTH lets the field
        // grow with the dialog.
        descriptionData.heightHint = UIUtils.getFontHeight(area.getFont()) * 4;
        descriptionText = UIUtils.createLabelText(fields, DDTrackingUIMessages.project_edit_description,
            description == null ? "" : description, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL, descriptionData);
        return area;
    }

    @Override
    protected void okPressed() {
        // The widgets are read before super.okPressed closes the dialog, because the Text controls
        // are disposed with the shell and cannot be read afterwards.
        details = new ProjectDetails<>(project, nameText.getText().trim(), descriptionText.getText().trim());
        super.okPressed();
    }
}
