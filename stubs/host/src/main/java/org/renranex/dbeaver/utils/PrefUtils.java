/* Host platform stand-in: preference helpers. */
package org.renranex.dbeaver.utils;

import org.renranex.dbeaver.Log;
import org.renranex.dbeaver.model.preferences.DBPPreferenceStore;

import java.io.IOException;

public final class PrefUtils {

    private static final Log log = Log.getLog(PrefUtils.class);

    private PrefUtils() {
    }

    public static void savePreferenceStore(DBPPreferenceStore store) {
        try {
            store.save();
        } catch (IOException e) {
            log.error("Cannot save preferences", e);
        }
    }
}
