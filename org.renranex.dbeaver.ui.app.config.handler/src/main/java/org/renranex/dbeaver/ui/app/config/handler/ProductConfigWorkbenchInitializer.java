/*
 * Opens the product configuration wizard over a workbench window as it is initialized, but only
 * when the product configuration settings ask for it on startup.
 */
package org.renranex.dbeaver.ui.app.config.handler;

import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.renranex.dbeaver.model.impl.config.ProductConfigUtils;
import org.renranex.dbeaver.ui.IWorkbenchWindowInitializer;
import org.renranex.dbeaver.ui.app.config.ProductConfigWizardDialog;

public final class ProductConfigWorkbenchInitializer implements IWorkbenchWindowInitializer {

    @Override
    public void initializeWorkbenchWindow(IWorkbenchWindowConfigurer configurer) {
        if (ProductConfigUtils.isShowOnStartup()) {
            // The window being configured becomes the wizard's parent.
            new ProductConfigWizardDialog(configurer.getWindow()).open();
        }
    }

}
