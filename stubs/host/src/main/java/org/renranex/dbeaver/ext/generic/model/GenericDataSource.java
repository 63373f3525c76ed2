/* Host platform stand-in: a data source of the generic JDBC plug-in, with its meta model and dialect. */
package org.renranex.dbeaver.ext.generic.model;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.ext.generic.model.meta.GenericMetaModel;
import org.renranex.dbeaver.ext.generic.model.meta.GenericMetaObject;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.exec.DBCQueryTransformType;
import org.renranex.dbeaver.model.exec.DBCQueryTransformer;
import org.renranex.dbeaver.model.exec.jdbc.JDBCDatabaseMetaData;
import org.renranex.dbeaver.model.exec.jdbc.JDBCResultSet;
import org.renranex.dbeaver.model.impl.jdbc.JDBCDataSource;
import org.renranex.dbeaver.model.impl.jdbc.JDBCSQLDialect;
import org.renranex.dbeaver.model.impl.jdbc.JDBCUtils;
import org.renranex.dbeaver.model.impl.sql.QueryTransformerLimit;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;
import org.renranex.dbeaver.model.struct.DBSObjectFilter;

public class GenericDataSource extends JDBCDataSource {

    private final DBPDataSourceContainer container;
    private final GenericMetaModel metaModel;
    private final JDBCSQLDialect dialect;
    private List<GenericCatalog> catalogs;
    protected boolean catalogsFiltered;

    public GenericDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container, GenericMetaModel metaModel) throws DBException {
        this(monitor, container, metaModel, new GenericSQLDialect("Generic", "generic"));
    }

    public GenericDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container, GenericMetaModel metaModel, JDBCSQLDialect dialect) throws DBException {
        this.container = container;
        this.metaModel = metaModel;
        this.dialect = dialect;
    }

    @Override
    public DBPDataSourceContainer getContainer() {
        return container;
    }

    public JDBCSQLDialect getSQLDialect() {
        return dialect;
    }

    public DBCQueryTransformer createQueryTransformer(DBCQueryTransformType type) {
        return type == DBCQueryTransformType.RESULT_SET_LIMIT ? new QueryTransformerLimit() : null;
    }

    public GenericMetaModel getMetaModel() {
        return metaModel;
    }

    /** Loads the catalogs that the container's catalog filter lets through, each made by the meta model. */
    @Override
    protected void initializeMetadata(DBRProgressMonitor monitor, JDBCDatabaseMetaData metaData) throws DBException {
        List<GenericCatalog> loaded = new ArrayList<>();
        for (String name : getCatalogsNames(monitor, metaData, null, getContainer().getObjectFilter(GenericCatalog.class))) {
            loaded.add(metaModel.createCatalogImpl(this, name));
        }
        catalogs = loaded;
    }

    public List<String> getCatalogsNames(
        DBRProgressMonitor monitor,
        JDBCDatabaseMetaData metaData,
        GenericMetaObject catalogObject,
        DBSObjectFilter catalogFilters
    ) throws DBException {
        List<String> names = new ArrayList<>();
        catalogsFiltered = false;
        try (JDBCResultSet result = metaData.getCatalogs()) {
            while (result.next()) {
                // This stub ignores catalogObject and reads only TABLE_CAT, keeping a null or
                // empty name, while the platform reads the name through the catalog meta object
                // and skips catalogs without a name.
                String name = JDBCUtils.safeGetString(result, "TABLE_CAT");
                if (catalogFilters != null && !catalogFilters.matches(name)) {
                    catalogsFiltered = true;
                } else {
                    names.add(name);
                }
            }
        } catch (SQLException e) {
            throw new DBException("Cannot read catalogs", e);
        }
        return names;
    }

    public List<GenericCatalog> getCatalogs() {
        return catalogs;
    }

    public GenericCatalog getCatalog(String name) {
        return catalogs == null ? null
            : catalogs.stream().filter(catalog -> catalog.getName().equals(name)).findFirst().orElse(null);
    }
}
