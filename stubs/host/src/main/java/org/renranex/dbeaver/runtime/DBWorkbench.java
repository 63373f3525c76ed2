/* Host platform stand-in: the entry point to the running platform and its UI. */
package org.renranex.dbeaver.runtime;

public final class DBWorkbench {

    private static final DBPPlatform PLATFORM = new DBPPlatform();
    private static final DBPPlatformUI PLATFORM_UI = new DBPPlatformUI();

    private DBWorkbench() {
    }

    public static DBPPlatform getPlatform() {
        return PLATFORM;
    }

    public static DBPPlatformUI getPlatformUI() {
        return PLATFORM_UI;
    }
}
