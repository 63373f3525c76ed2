/*
 * Supplies this extension's data sources to the generic provider framework and answers information
 * queries about connections. Opening a data source builds it with the monitor, the container and a
 * meta model. For the "targetAddress" query on a container, it returns the configured server name.
 */
package org.renranex.dbeaver.ext.tidblake;

import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.ext.generic.GenericDataSourceProvider;
import org.renranex.dbeaver.ext.tidblake.model.TiDBLakeDataSource;
import org.renranex.dbeaver.ext.tidblake.model.TiDBLakeMetaModel;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.DBPInformationProvider;
import org.renranex.dbeaver.model.DBPObject;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;

public class TiDBLakeDataSourceProvider extends GenericDataSourceProvider<TiDBLakeDataSource> implements DBPInformationProvider {

    public TiDBLakeDataSourceProvider() {
        super(TiDBLakeDataSource.class);
    }

    @Override
    public TiDBLakeDataSource openDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException {
        // Each call creates a new TiDBLakeMetaModel, so data sources opened here never share one
        // meta model instance.
        return new TiDBLakeDataSource(monitor, container, new TiDBLakeMetaModel());
    }

    @Override
    public String getObjectInformation(DBPObject object, String infoType) {
        // Any other object type or info type falls through and returns null, meaning no
        // information is available.
        if (object instanceof DBPDataSourceContainer && infoType.equals("targetAddress")) {
            return ((DBPDataSourceContainer) object).getConnectionConfiguration().getServerName();
        }
        return null;
    }

}
