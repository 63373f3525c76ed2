/*
 * Hands the generic provider ManticoreDataSource as the data source class it builds for this
 * extension.
 */
package org.renranex.dbeaver.ext.manticore;

import org.renranex.dbeaver.ext.generic.GenericDataSourceProvider;
import org.renranex.dbeaver.ext.manticore.model.ManticoreDataSource;

public class ManticoreDataSourceProvider extends GenericDataSourceProvider<ManticoreDataSource> {

    public ManticoreDataSourceProvider() {
        super(ManticoreDataSource.class);
    }
}
