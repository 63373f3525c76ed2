/* Host platform stand-in: the product configuration settings, read from system properties. */
package org.renranex.dbeaver.model.impl.config;

public final class ProductConfigUtils {

    private ProductConfigUtils() {
    }

    /** The host setting "product.config.showOnStartup" (true or false, default false). */
    public static boolean isShowOnStartup() {
        return Boolean.getBoolean("product.config.showOnStartup");
    }
}
