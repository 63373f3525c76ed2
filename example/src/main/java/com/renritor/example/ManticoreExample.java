package com.renritor.example;

import org.renranex.dbeaver.ext.manticore.ManticoreDataSourceProvider;
import org.renranex.dbeaver.ext.manticore.model.ManticoreDataSource;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.connection.DBPConnectionConfiguration;
import org.renranex.dbeaver.model.exec.DBCQueryTransformType;
import org.renranex.dbeaver.model.exec.DBCQueryTransformer;
import org.renranex.dbeaver.model.runtime.ProgressMonitor;
import org.renranex.dbeaver.model.sql.SQLQuery;

/**
 * Does the host's part for the Manticore plug-in: opens its data source through the provider and
 * asks it to limit a query's result set, as the host does when it fetches one page of rows.
 * Usage: ManticoreExample OFFSET LENGTH QUERY
 */
public class ManticoreExample {

    public static void main(String[] args) throws Exception {
        DBPDataSourceContainer container = new DBPDataSourceContainer("manticore", new DBPConnectionConfiguration());
        ManticoreDataSource dataSource = new ManticoreDataSourceProvider().openDataSource(new ProgressMonitor(), container);
        DBCQueryTransformer transformer = dataSource.createQueryTransformer(DBCQueryTransformType.RESULT_SET_LIMIT);
        transformer.setParameters(Long.parseLong(args[0]), Long.parseLong(args[1]));
        System.out.println(transformer.transformQueryString(new SQLQuery(dataSource, args[2])));
    }
}
