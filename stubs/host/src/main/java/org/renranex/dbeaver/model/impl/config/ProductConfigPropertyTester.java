/*
 * Host platform stand-in: answers the host's product configuration properties. "isFeatureEnabled"
 * is true when the feature id is listed in the comma-separated system property "product.features".
 */
package org.renranex.dbeaver.model.impl.config;

import java.util.Arrays;

public class ProductConfigPropertyTester {

    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        if (!"isFeatureEnabled".equals(property)) {
            return false;
        }
        return Arrays.stream(System.getProperty("product.features", "").split(","))
            .map(String::trim)
            .anyMatch(feature -> feature.equals(String.valueOf(expectedValue)));
    }
}
