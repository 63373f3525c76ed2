/*
 * Holds localized UI strings for the SSL options on a connection page, filled from a properties
 * bundle when the class loads.
 */
package org.renranex.dbeaver.ext.tidblake.ui.internal;

import org.eclipse.osgi.util.NLS;

public class TiDBLakeMessages extends NLS {

    static final String BUNDLE_NAME = "org.renranex.dbeaver.ext.tidblake.ui.internal.TiDBLakeMessages";

    /**
     * Each field name must match a key in the bundle; NLS assigns the value when the class loads.
     */
    public static String dialog_connection_page_checkbox_use_ssl;
    public static String dialog_connection_page_checkbox_tip_use_ssl;

    public static String dialog_connection_page_text_ssl_group;

    private TiDBLakeMessages() {
    }

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, TiDBLakeMessages.class);
    }
}
