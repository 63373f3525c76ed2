package com.renritor.example;

import java.lang.reflect.Proxy;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.renranex.dbeaver.ui.app.config.handler.ProductConfigWorkbenchInitializer;

/**
 * Does the host's part for the product configuration initializer: opens a new window and hands
 * its configurer to the initializer, with the host setting "show on startup" taken from the
 * command line. Usage: ProductConfigExample true|false
 */
public final class ProductConfigExample {

    public static void main(String[] args) {
        System.setProperty("product.config.showOnStartup", args.length > 0 ? args[0] : "false");
        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setText("Workbench window");
        shell.setSize(800, 600);
        shell.open();
        IWorkbenchWindow window = proxy(IWorkbenchWindow.class, "getShell", shell);
        IWorkbenchWindowConfigurer configurer = proxy(IWorkbenchWindowConfigurer.class, "getWindow", window);
        System.out.println("Initializing the window, show on startup = "
                + System.getProperty("product.config.showOnStartup"));
        new ProductConfigWorkbenchInitializer().initializeWorkbenchWindow(configurer);
        System.out.println("Initializer returned; dialogs still open: " + shell.getShells().length);
        shell.dispose();
        display.dispose();
    }

    /** A host object of which only one getter is needed: it answers that getter with the value. */
    private static <T> T proxy(Class<T> type, String getter, Object value) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (target, method, arguments) -> {
            if (method.getName().equals(getter)) {
                return value;
            }
            throw new UnsupportedOperationException(method.getName());
        }));
    }
}
