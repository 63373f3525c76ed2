/* Host platform stand-in: the SQLite plug-in's provider. */
package org.renranex.dbeaver.ext.sqlite.model;

import org.renranex.dbeaver.ext.generic.GenericDataSourceProvider;
import org.renranex.dbeaver.ext.generic.model.GenericDataSource;

public class SQLiteDataSourceProvider extends GenericDataSourceProvider<GenericDataSource> {

    public SQLiteDataSourceProvider() {
        this(GenericDataSource.class);
    }

    protected SQLiteDataSourceProvider(Class<? extends GenericDataSource> dataSourceClass) {
        super(dataSourceClass);
    }
}
