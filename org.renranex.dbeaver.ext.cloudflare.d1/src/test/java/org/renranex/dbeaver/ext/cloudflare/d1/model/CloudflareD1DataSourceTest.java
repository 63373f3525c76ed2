/*
 * Drives a D1 data source end to end against a local HTTP stub service that
 * CloudflareD1ConnectionAdapterTest.startService serves from a temporary folder. The provider
 * opens the data source from a container whose catalog filter excludes names matching "lo%". The
 * test then checks the catalog list, per-database file size and replication mode, table children
 * with their pseudo-attributes and references, and the execution contexts each catalog owns. It
 * ends with the connection property descriptors and the property set built for a context. The
 * server is stopped in a finally block, so a failed assertion still releases it.
 */
package org.renranex.dbeaver.ext.cloudflare.d1.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renritor.stubs.d1.CloudflareD1Service;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renranex.dbeaver.ext.cloudflare.d1.CloudflareD1ConnectionSettings;
import org.renranex.dbeaver.ext.cloudflare.d1.CloudflareD1DataSourceProvider;
import org.renranex.dbeaver.ext.generic.model.GenericCatalog;
import org.renranex.dbeaver.ext.generic.model.GenericExecutionContext;
import org.renranex.dbeaver.ext.generic.model.GenericTableBase;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.connection.DBPConnectionConfiguration;
import org.renranex.dbeaver.model.connection.DBPDriver;
import org.renranex.dbeaver.model.exec.DBCException;
import org.renranex.dbeaver.model.preferences.DBPPropertyDescriptor;
import org.renranex.dbeaver.model.runtime.ProgressMonitor;
import org.renranex.dbeaver.model.struct.DBSObjectFilter;

class CloudflareD1DataSourceTest {

    @TempDir
    Path folder;

    @Test
    void opensDatabasesAsCatalogsWithTheirOwnInstances() throws Exception {
        HttpServer server = CloudflareD1ConnectionAdapterTest.startService(folder);
        // Points d1.folder at the same temporary folder the stub service reads its database files
        // from.
        System.setProperty("d1.folder", folder.toString());
        try {
            ProgressMonitor monitor = new ProgressMonitor();
            DBPConnectionConfiguration configuration = CloudflareD1ConnectionAdapterTest.configuration(server);
            CloudflareD1ConnectionSettings.save(configuration, CloudflareD1Service.databaseId("shop"), false, "");
            // Sets a token directly as a plain connection property; the last assertion checks that
            // getAllConnectionProperties leaves it out.
            configuration.setProperty("apiToken", "legacy");
            // The driver declares four property suppliers, but getConnectionProperties is expected
            // to return only apiUrl and queryTimeout, so accountId and apiToken are dropped from
            // the descriptors.
            DBPDriver driver = new DBPDriver("jdbc:dbeaver:d1://{database}", CloudflareD1MetaModel.class.getName(),
                () -> "apiUrl", () -> "accountId", () -> "apiToken", () -> "queryTimeout");
            DBPDataSourceContainer container = new DBPDataSourceContainer("d1", configuration, driver);
            DBSObjectFilter filter = new DBSObjectFilter();
            // Excluding "lo%" hides the logs database from the catalog list (blog and shop
            // remain), while getDatabase("logs") below still resolves it, so the filter applies to
            // catalogs and not to the database lookup.
            filter.addExclude("lo%");
            container.setObjectFilter(GenericCatalog.class, filter);
            CloudflareD1DataSourceProvider provider = new CloudflareD1DataSourceProvider();

            CloudflareD1DataSource dataSource = assertInstanceOf(CloudflareD1DataSource.class, provider.openDataSource(monitor, container));
            dataSource.initialize(monitor);
            List<CloudflareD1Catalog> catalogs = dataSource.getD1CatalogList();
            assertEquals(List.of("blog", "shop"), catalogs.stream().map(CloudflareD1Catalog::getName).toList());
            assertEquals(CloudflareD1Service.databaseId("logs"), dataSource.getDatabase("logs").id());
            CloudflareD1Catalog blog = catalogs.get(0);
            CloudflareD1Catalog shop = catalogs.get(1);
            // The reported size must equal the on-disk size of shop.sqlite in the served folder.
            assertEquals(Files.size(folder.resolve("shop.sqlite")), shop.getFileSize(monitor));
            assertEquals(CloudflareD1ConnectionAdapter.ReplicationMode.DISABLED, shop.getReadReplicationMode(monitor));

            List<? extends GenericTableBase> tables = List.copyOf(shop.getChildren(monitor));
            assertEquals(List.of("big", "customer", "kv", "orders"), tables.stream().map(GenericTableBase::getName).toList());
            // The first child, big, comes back as a plain generic table rather than a
            // CloudflareD1Table, so the casts below start at index 1.
            assertFalse(tables.get(0) instanceof CloudflareD1Table);
            CloudflareD1Table customer = (CloudflareD1Table) tables.get(1);
            CloudflareD1Table kv = (CloudflareD1Table) tables.get(2);
            // customer exposes one pseudo-attribute and a reference from orders, while kv has
            // neither.
            assertEquals(1, customer.getAllPseudoAttributes(monitor).length);
            assertEquals(0, kv.getAllPseudoAttributes(monitor).length);
            assertEquals(List.of("orders"), customer.getReferences(monitor).stream().map(key -> key.getTable().getName()).toList());
            assertEquals(List.of(), kv.getReferences(monitor));

            GenericExecutionContext shopContext = (GenericExecutionContext) shop.getDefaultContext(monitor, true);
            GenericExecutionContext blogContext = (GenericExecutionContext) blog.getDefaultContext(monitor, true);
            // Each catalog's default context belongs to its own instance.
            assertNotSame(shopContext.getOwnerInstance(), blogContext.getOwnerInstance());
            assertSame(shop, shopContext.getDefaultCatalog());
            assertEquals(List.of("post"), blog.getChildren(monitor).stream().map(GenericTableBase::getName).toList());
            // Switching shop's context to the blog catalog fails with DBCException and leaves shop
            // as its default catalog.
            assertThrows(DBCException.class, () -> shopContext.setDefaultCatalog(monitor, blog, null));
            assertSame(shop, shopContext.getDefaultCatalog());
            // With both catalog contexts open there are three instances; closing blog's contexts
            // by its database id removes exactly one.
            assertEquals(3, dataSource.getAvailableInstances().size());
            dataSource.closeCatalogContexts(monitor, blog.getDatabaseId());
            assertEquals(2, dataSource.getAvailableInstances().size());

            assertEquals(List.of("apiUrl", "queryTimeout"), Arrays.stream(provider.getConnectionProperties(monitor, driver, container, configuration))
                .map(DBPPropertyDescriptor::getId).toList());
            Properties properties = dataSource.getAllConnectionProperties(monitor, shopContext, "Main", configuration);
            assertFalse(properties.containsKey("apiToken"));
        } finally {
            server.stop(0);
        }
    }
}
