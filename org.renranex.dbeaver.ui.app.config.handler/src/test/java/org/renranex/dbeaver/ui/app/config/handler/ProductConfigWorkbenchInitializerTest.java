/*
 * Runs the product configuration initializer against a real SWT shell reached through dynamic
 * proxies. configurer() builds a configurer whose methods all return a proxy window, and that
 * window's methods all return the shell. With product.config.showOnStartup set to true, the
 * initializer opens a modal wizard on that shell, and a timer records each child shell's title and
 * closes it. With the property unset, no child shell appears. After each test the shell is
 * disposed and the property is cleared.
 */
package org.renranex.dbeaver.ui.app.config.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProductConfigWorkbenchInitializerTest {

    private final Display display = Display.getDefault();
    private final Shell window = new Shell(display);

    @AfterEach
    void closeWindow() {
        window.dispose();
        System.clearProperty("product.config.showOnStartup");
    }

    @Test
    void opensTheWizardOnTheNewWindowWhenTheSettingAsks() {
        System.setProperty("product.config.showOnStartup", "true");
        List<String> opened = new ArrayList<>();
        // The wizard is modal: a timer records and closes it so that initializeWorkbenchWindow returns.
        display.timerExec(500, () -> {
            for (Shell dialog : window.getShells()) {
                opened.add(dialog.getText());
                dialog.close();
            }
        });
        new ProductConfigWorkbenchInitializer().initializeWorkbenchWindow(configurer());
        assertEquals(List.of("Product configuration"), opened);
    }

    @Test
    void opensNothingWhenTheSettingIsOff() {
        new ProductConfigWorkbenchInitializer().initializeWorkbenchWindow(configurer());
        // With the setting off, the window has no child shell after the call returns.
        assertEquals(0, window.getShells().length);
    }

    private IWorkbenchWindowConfigurer configurer() {
        // Every method of both proxies returns the same object regardless of its name, so any
        // getter chain from the configurer ends at the test shell.
        IWorkbenchWindow workbenchWindow = (IWorkbenchWindow) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IWorkbenchWindow.class}, (proxy, method, args) -> window);
        return (IWorkbenchWindowConfigurer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IWorkbenchWindowConfigurer.class}, (proxy, method, args) -> workbenchWindow);
    }
}
