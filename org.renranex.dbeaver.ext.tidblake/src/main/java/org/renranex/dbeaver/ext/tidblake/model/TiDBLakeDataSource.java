/*
 * Generic data source for TiDB Lake that differs from its base only in its dialect: the
 * constructor passes a new TiDBLakeSQLDialect to the generic constructor, along with the monitor,
 * container and meta model.
 */
package org.renranex.dbeaver.ext.tidblake.model;

import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.ext.generic.model.GenericDataSource;
import org.renranex.dbeaver.ext.generic.model.meta.GenericMetaModel;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;

public class TiDBLakeDataSource extends GenericDataSource {

    public TiDBLakeDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container, GenericMetaModel metaModel) throws DBException {
        super(monitor, container, metaModel, new TiDBLakeSQLDialect());
    }
}
