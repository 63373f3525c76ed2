/* Host platform stand-in: an object that holds tables. */
package org.renranex.dbeaver.ext.generic.model;

import java.util.List;

import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;
import org.renranex.dbeaver.model.struct.DBSObject;

public interface GenericStructContainer extends DBSObject {

    GenericDataSource getDataSource();

    GenericCatalog getCatalog();

    List<? extends GenericTableBase> getTables(DBRProgressMonitor monitor) throws DBException;
}
