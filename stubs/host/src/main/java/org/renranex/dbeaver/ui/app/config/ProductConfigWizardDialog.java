/* Host platform stand-in: the product configuration wizard, opened on a workbench window's shell. */
package org.renranex.dbeaver.ui.app.config;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbenchWindow;

public class ProductConfigWizardDialog extends WizardDialog {

    public ProductConfigWizardDialog(IWorkbenchWindow window) {
        super(window.getShell(), new ProductConfigWizard());
    }

    private static final class ProductConfigWizard extends Wizard {

        ProductConfigWizard() {
            setWindowTitle("Product configuration");
        }

        @Override
        public void addPages() {
            addPage(new WizardPage("productConfig", "Product configuration", null) {
                @Override
                public void createControl(Composite parent) {
                    Label label = new Label(parent, SWT.WRAP);
                    label.setText("Review the product settings, then press Finish.");
                    setControl(label);
                }
            });
        }

        @Override
        public boolean performFinish() {
            return true;
        }
    }
}
