/* Host platform stand-in: the connection dialog as its driver page sees it. */
package org.renranex.dbeaver.ui.dialogs.connection;

import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.runtime.DBRRunnableContext;

public interface ConnectionPageSite {

    DBPDataSourceContainer getActiveDataSource();

    /** Asks the dialog to check the page again (isComplete) and to show its messages. */
    void updateButtons();

    DBRRunnableContext getRunnableContext();
}
