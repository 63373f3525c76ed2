/* Host platform stand-in: a data source of the generic JDBC plug-in, with its meta model and dialect. */
package org.renranex.dbeaver.ext.generic.model;

import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.ext.generic.model.meta.GenericMetaModel;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.exec.DBCQueryTransformType;
import org.renranex.dbeaver.model.exec.DBCQueryTransformer;
import org.renranex.dbeaver.model.impl.jdbc.JDBCSQLDialect;
import org.renranex.dbeaver.model.impl.sql.QueryTransformerLimit;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;

public class GenericDataSource {

    private final DBPDataSourceContainer container;
    private final GenericMetaModel metaModel;
    private final JDBCSQLDialect dialect;

    public GenericDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container, GenericMetaModel metaModel) throws DBException {
        this(monitor, container, metaModel, new GenericSQLDialect("Generic", "generic"));
    }

    public GenericDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container, GenericMetaModel metaModel, JDBCSQLDialect dialect) throws DBException {
        this.container = container;
        this.metaModel = metaModel;
        this.dialect = dialect;
    }

    public DBPDataSourceContainer getContainer() {
        return container;
    }

    public JDBCSQLDialect getSQLDialect() {
        return dialect;
    }

    public DBCQueryTransformer createQueryTransformer(DBCQueryTransformType type) {
        return type == DBCQueryTransformType.RESULT_SET_LIMIT ? new QueryTransformerLimit() : null;
    }
}
