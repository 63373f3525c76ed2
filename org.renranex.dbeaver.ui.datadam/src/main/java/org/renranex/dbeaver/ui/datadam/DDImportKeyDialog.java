/*
 * Modal JFace dialog with one labeled text field about 30 font heights wide. On OK it stores the
 * trimmed text, which callers read through getPhrase after open returns. The phrase stays null
 * unless OK was pressed.
 */
package org.renranex.dbeaver.ui.datadam;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.renranex.code.Nullable;
import org.renranex.dbeaver.ui.UIUtils;
import org.renranex.dbeaver.ui.datadam.internal.DDTrackingUIMessages;

/**
 * Asks for the phrase that unlocks the account's encryption keys.
 */
public class DDImportKeyDialog extends Dialog {

    private Text phraseText;
    private String phrase;

    public DDImportKeyDialog(Shell parentShell) {
        super(parentShell);
    }

    /**
     * Returns null after Cancel or before the dialog is confirmed; otherwise the trimmed text,
     * which may be empty.
     */
    @Nullable
    public String getPhrase() {
        return phrase;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(DDTrackingUIMessages.import_keys_title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite row = UIUtils.createComposite(area, 2);
        row.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridData phraseData = new GridData(GridData.FILL_HORIZONTAL);
        phraseData.widthHint = UIUtils.getFontHeight(area.getFont()) * 30;
        phraseText = UIUtils.createLabelText(row, DDTrackingUIMessages.import_keys_phrase, "", SWT.NONE, phraseData);
        return area;
    }

    @Override
    protected void okPressed() {
        // Reads the text before super.okPressed, because that call closes the dialog and disposes
        // the Text widget.
        phrase = phraseText.getText().trim();
        super.okPressed();
    }
}
