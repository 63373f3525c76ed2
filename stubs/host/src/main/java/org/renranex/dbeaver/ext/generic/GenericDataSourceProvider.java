/* Host platform stand-in: the generic plug-in's provider; opens data sources of the class it is given. */
package org.renranex.dbeaver.ext.generic;

import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.ext.generic.model.GenericDataSource;
import org.renranex.dbeaver.ext.generic.model.meta.GenericMetaModel;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.connection.DBPConnectionConfiguration;
import org.renranex.dbeaver.model.connection.DBPDriver;
import org.renranex.dbeaver.model.preferences.DBPPropertyDescriptor;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;

import java.lang.reflect.InvocationTargetException;

public class GenericDataSourceProvider<T extends GenericDataSource> {

    private final Class<? extends T> dataSourceClass;

    protected GenericDataSourceProvider(Class<? extends T> dataSourceClass) {
        this.dataSourceClass = dataSourceClass;
    }

    /** Through the meta model that the container's driver names, if it names one, else by the data source class. */
    public T openDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException {
        try {
            String metaModelClass = container.getDriver() == null ? null : container.getDriver().getMetaModelClass();
            if (metaModelClass != null) {
                return dataSourceClass.cast(((GenericMetaModel) Class.forName(metaModelClass).getConstructor().newInstance())
                    .createDataSourceImpl(monitor, container));
            }
            return dataSourceClass
                .getConstructor(DBRProgressMonitor.class, DBPDataSourceContainer.class, GenericMetaModel.class)
                .newInstance(monitor, container, new GenericMetaModel());
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof DBException dbException) {
                throw dbException;
            }
            throw new DBException("Error opening data source", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new DBException("Cannot create data source " + dataSourceClass.getName(), e);
        }
    }

    /** The connection properties the driver offers. */
    public DBPPropertyDescriptor[] getConnectionProperties(
        DBRProgressMonitor monitor,
        DBPDriver driver,
        DBPDataSourceContainer dataSourceContainer,
        DBPConnectionConfiguration connectionInfo
    ) throws DBException {
        // This stub returns only the driver's declared properties and ignores the other arguments,
        // whereas the platform's JDBC provider also reads the properties that the JDBC driver
        // itself reports for the given connection settings.
        return driver.getConnectionProperties();
    }
}
