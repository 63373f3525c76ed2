/*
 * Exposes a static check of whether the datadam feature is enabled, through one shared property
 * tester.
 */
package org.renranex.dbeaver.ui.datadam;

import org.renranex.dbeaver.model.impl.config.ProductConfigPropertyTester;

/**
 * Central access to the `datadam` feature flag.
 */
public final class DDProductConfig {

    private static final ProductConfigPropertyTester PROPERTY_TESTER = new ProductConfigPropertyTester();

    private DDProductConfig() {
    }

    public static boolean isIntegrationEnabled() {
        // The receiver is null and the arguments are empty; the feature name is passed as the
        // expected value.
        return PROPERTY_TESTER.test(null, "isFeatureEnabled", new Object[0], "datadam");
    }
}
