/*
 * Localized strings for the Cloudflare D1 connection UI, loaded through Eclipse NLS. The static
 * initializer fills each public static field from a properties bundle, matching each key to a
 * field name.
 */
package org.renranex.dbeaver.ext.cloudflare.d1.ui.internal;

import org.eclipse.osgi.util.NLS;

public class CloudflareD1UIMessages extends NLS {
    /**
     * The bundle base name is the class's own fully qualified name, so the properties file is
     * looked up beside this class in the same package.
     */
    private static final String BUNDLE_NAME = CloudflareD1UIMessages.class.getName();

    public static String connection_authentication;
    public static String connection_database;
    public static String connection_account_id;
    public static String connection_api_token;
    public static String connection_load;
    public static String connection_help;
    public static String connection_select_database;
    public static String connection_insecure;
    public static String connection_credentials_required;
    public static String connection_loading;
    public static String connection_load_task;
    public static String connection_empty;
    /**
     * The connection page binds this text with the number of databases found as its only argument.
     */
    public static String connection_loaded;

    static {
        initializeMessages(BUNDLE_NAME, CloudflareD1UIMessages.class);
    }

    /**
     * Only the static fields are used, so no instance is ever needed.
     */
    private CloudflareD1UIMessages() {
    }
}
