/* Host platform stand-in: the platform's general helpers that the parts call. */
package org.renranex.dbeaver.utils;

public final class GeneralUtils {

    private GeneralUtils() {
    }

    public static Throwable getRootCause(Throwable ex) {
        Throwable rootCause = ex;
        while (rootCause.getCause() != null && rootCause.getCause() != rootCause) {
            rootCause = rootCause.getCause();
        }
        return rootCause;
    }
}
