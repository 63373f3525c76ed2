/*
 * Adapts the SQLite metadata model to D1: it builds the D1 data source, turns each catalog name
 * into a catalog for the matching D1 database, and creates D1 tables for every table type that is
 * not a view. Catalogs are required, but they are left out of qualified object names.
 */
package org.renranex.dbeaver.ext.cloudflare.d1.model;

import org.renranex.code.NotNull;
import org.renranex.code.Nullable;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.ext.generic.model.GenericCatalog;
import org.renranex.dbeaver.ext.generic.model.GenericDataSource;
import org.renranex.dbeaver.ext.generic.model.GenericStructContainer;
import org.renranex.dbeaver.ext.generic.model.GenericTableBase;
import org.renranex.dbeaver.ext.sqlite.model.SQLiteMetaModel;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.exec.jdbc.JDBCResultSet;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;

public class CloudflareD1MetaModel extends SQLiteMetaModel {

    @NotNull
    @Override
    public GenericTableBase createTableOrViewImpl(
        @NotNull GenericStructContainer container,
        @NotNull String tableName,
        @Nullable String tableType,
        @Nullable JDBCResultSet dbResult
    ) {
        // Only views keep the SQLite implementation; a null type is treated as a table.
        if (tableType != null && isView(tableType)) {
            return super.createTableOrViewImpl(container, tableName, tableType, dbResult);
        }

        return new CloudflareD1Table(
            container,
            tableName,
            tableType,
            dbResult
        );
    }

    public GenericDataSource createDataSourceImpl(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DBPDataSourceContainer container
    ) throws DBException {
        return new CloudflareD1DataSource(monitor, container, this);
    }

    @NotNull
    public GenericCatalog createCatalogImpl(
        @NotNull GenericDataSource dataSource,
        @NotNull String catalogName
    ) {
        // The cast requires a data source built by createDataSourceImpl; any other
        // GenericDataSource throws ClassCastException.
        CloudflareD1DataSource d1 = (CloudflareD1DataSource) dataSource;
        // The catalog wraps the database object that the data source looks up by catalog name.
        return new CloudflareD1Catalog(d1, d1.getDatabase(catalogName));
    }

    public boolean useCatalogInObjectNames() {
        return false;
    }

    public boolean isCatalogsOptional() {
        return false;
    }
}
