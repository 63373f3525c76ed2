package org.renranex.dbeaver.ext.cloudflare.d1.internal;

import org.eclipse.osgi.util.NLS;

/**
 * Cloudflare D1 model localization methods.
 */
public class CloudflareD1ModelMessages extends NLS {

    /**
     * NLS fills each public static String field from this bundle, matching field names to keys, so
     * a renamed field needs a matching key.
     */
    private static final String BUNDLE_NAME = "org.renranex.dbeaver.ext.cloudflare.d1.internal.CloudflareD1ModelResources"; //$NON-NLS-1$

    public static String task_administration;
    public static String value_none;

    public static String error_cancelled;
    public static String error_timeout;
    public static String error_authentication;
    public static String error_permission;
    public static String error_not_found;
    public static String error_rate_limit;
    public static String error_request;

    static {
        // Initialize resource bundle.
        NLS.initializeMessages(BUNDLE_NAME, CloudflareD1ModelMessages.class);
    }

    /**
     * All members are static, so the class is never instantiated.
     */
    private CloudflareD1ModelMessages() {}
}
