/*
 * Builds a generic data source around the Manticore SQL dialect. Only result-set limiting gets
 * Manticore-specific handling; every other query transform comes from the generic data source.
 */
package org.renranex.dbeaver.ext.manticore.model;

import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.ext.generic.model.GenericDataSource;
import org.renranex.dbeaver.ext.generic.model.meta.GenericMetaModel;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.exec.DBCQueryTransformType;
import org.renranex.dbeaver.model.exec.DBCQueryTransformer;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;

public class ManticoreDataSource extends GenericDataSource {

    public ManticoreDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container, GenericMetaModel metaModel) throws DBException {
        super(monitor, container, metaModel, new ManticoreSQLDialect());
    }

    @Override
    public DBCQueryTransformer createQueryTransformer(DBCQueryTransformType type) {
        // Limit transforms go to ManticoreQueryTransformerLimit so that large limited reads can
        // carry a max_matches option. Other types, or a null type, fall through to the superclass.
        if (type == DBCQueryTransformType.RESULT_SET_LIMIT) {
            return new ManticoreQueryTransformerLimit();
        }
        return super.createQueryTransformer(type);
    }
}
