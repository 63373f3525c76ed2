// Does the host's part for the Cloudflare D1 plug-in (007): connection settings, administration
// and the data source, against the D1 API stand-in and the D1 driver stand-in.
package com.renritor.example;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.ext.cloudflare.d1.CloudflareD1ConnectionSettings;
import org.renranex.dbeaver.ext.cloudflare.d1.CloudflareD1DataSourceProvider;
import org.renranex.dbeaver.ext.cloudflare.d1.model.CloudflareD1Catalog;
import org.renranex.dbeaver.ext.cloudflare.d1.model.CloudflareD1ConnectionAdapter;
import org.renranex.dbeaver.ext.cloudflare.d1.model.CloudflareD1ConnectionAdapter.DatabaseChoice;
import org.renranex.dbeaver.ext.cloudflare.d1.model.CloudflareD1DataSource;
import org.renranex.dbeaver.ext.cloudflare.d1.model.CloudflareD1Database;
import org.renranex.dbeaver.ext.cloudflare.d1.model.CloudflareD1MetaModel;
import org.renranex.dbeaver.ext.cloudflare.d1.model.CloudflareD1Table;
import org.renranex.dbeaver.ext.generic.model.GenericCatalog;
import org.renranex.dbeaver.ext.generic.model.GenericExecutionContext;
import org.renranex.dbeaver.ext.generic.model.GenericTableBase;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.connection.DBPConnectionConfiguration;
import org.renranex.dbeaver.model.connection.DBPDriver;
import org.renranex.dbeaver.model.preferences.DBPPropertyDescriptor;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;
import org.renranex.dbeaver.model.runtime.ProgressMonitor;
import org.renranex.dbeaver.model.struct.DBSObjectFilter;

/**
 * Runs the host's steps for the D1 plug-in in order against the given API and database folder:
 * discover databases, validate and save connection settings, list with and without a scope,
 * provoke errors, then open a data source and walk its catalogs, tables and contexts, printing
 * each result.
 */
public final class CloudflareD1Example {

    /** The D1 driver as the host registers it: URL template, meta model and driver properties. */
    private static final DBPDriver DRIVER = new DBPDriver(
        "jdbc:dbeaver:d1://{database}",
        CloudflareD1MetaModel.class.getName(),
        () -> "apiUrl", () -> "accountId", () -> "apiToken", () -> "connectTimeout", () -> "queryTimeout"
    );

    private CloudflareD1Example() {
    }

    /** Arguments: API URL, account ID, API token, databases folder of the stand-ins, [database name to filter out]. */
    public static void main(String[] args) throws DBException {
        // The D1 driver stand-in opens the SQLite files of this folder.
        System.setProperty("d1.folder", args[3]);
        // The account ID is passed as the user name and the API token as the password, while
        // apiUrl points the plug-in at the given endpoint.
        DBRProgressMonitor monitor = new ProgressMonitor();
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        configuration.setUserName(args[1]);
        configuration.setUserPassword(args[2]);
        configuration.setProperty("apiUrl", args[0]);

        System.out.println("== Job 12: administration");
        List<DatabaseChoice> choices = CloudflareD1ConnectionAdapter.discoverDatabases(monitor, configuration);
        choices.forEach(choice -> System.out.println("discovered " + choice.id() + " " + choice.name()));
        // The first and last discovered databases become the initial and the additional database
        // below; with one database they are the same, and with none getFirst throws
        // NoSuchElementException.
        String initialId = choices.getFirst().id();
        String otherId = choices.getLast().id();

        System.out.println("== Job 11: connection settings");
        // Each pair is an initial ID and an additional-ID text: a valid pair, a blank initial, a
        // malformed initial, a trailing comma, and a malformed additional ID.
        for (String[] input : new String[][]{
            {initialId, otherId}, {" ", ""}, {"bad id!", ""}, {initialId, otherId + ","}, {initialId, "bad id!"}}) {
            System.out.println("validate '" + input[0] + "' + '" + input[1] + "': "
                + CloudflareD1ConnectionSettings.validate(input[0], true, input[1]));
        }
        // The copy gets a legacy accountId, and save receives a padded initial ID and an
        // additional list that repeats it, so the printout shows how save handles padding, a
        // repeated ID and the legacy property.
        DBPConnectionConfiguration scoped = new DBPConnectionConfiguration(configuration);
        scoped.setProperty("accountId", args[1]);
        CloudflareD1ConnectionSettings.save(scoped, " " + initialId + " ", true, otherId + ", " + initialId);
        System.out.println("saved: database " + scoped.getDatabaseName() + ", scope " + scoped.getProperty("databaseIds")
            + ", additional " + CloudflareD1ConnectionSettings.additionalIds(initialId, scoped.getProperty("databaseIds"))
            + ", legacy accountId kept: " + scoped.getProperties().containsKey("accountId"));
        DBPConnectionConfiguration reduced = new DBPConnectionConfiguration(scoped);
        System.out.println("remove " + otherId + " from scope: "
            + CloudflareD1ConnectionSettings.removeDatabaseFromScope(reduced, otherId) + " -> " + reduced.getProperty("databaseIds"));
        // The given endpoint is compared with a plain http URL and an https URL to show which ones
        // the plug-in flags as insecure.
        for (String endpoint : List.of(args[0], "http://d1.example.com/client/v4", "https://d1.example.com")) {
            System.out.println("insecure endpoint " + endpoint + ": " + CloudflareD1ConnectionSettings.isInsecureEndpoint(endpoint));
        }

        System.out.println("== Job 12: list, all and scoped");
        // The same list call runs on the unscoped and on the scoped configuration, so the two
        // printouts can be compared.
        printNames("all", CloudflareD1ConnectionAdapter.list(monitor, dataSource(monitor, configuration, null)));
        printNames("scoped", CloudflareD1ConnectionAdapter.list(monitor, dataSource(monitor, scoped, null)));
        // Each failure case changes one thing in a working configuration: the token, the account,
        // or a scope naming an unknown database; printError prints the message and lets the run go
        // on.
        DBPConnectionConfiguration wrongToken = new DBPConnectionConfiguration(configuration);
        wrongToken.setUserPassword("wrong-token");
        printError(() -> CloudflareD1ConnectionAdapter.discoverDatabases(monitor, wrongToken));
        DBPConnectionConfiguration otherAccount = new DBPConnectionConfiguration(configuration);
        otherAccount.setUserName("other-account");
        printError(() -> CloudflareD1ConnectionAdapter.discoverDatabases(monitor, otherAccount));
        DBPConnectionConfiguration unknown = new DBPConnectionConfiguration(scoped);
        unknown.setProperty("databaseIds", "no-such-database");
        printError(() -> CloudflareD1ConnectionAdapter.list(monitor, dataSource(monitor, unknown, null)));

        System.out.println("== Job 13: data source");
        DBPConnectionConfiguration connection = new DBPConnectionConfiguration(configuration);
        // The data source section uses only an initial database with no additional scope.
        CloudflareD1ConnectionSettings.save(connection, initialId, false, "");
        // An optional fifth argument names a database to hide through a catalog filter.
        CloudflareD1DataSource dataSource = dataSource(monitor, connection, args.length > 4 ? args[4] : null);
        dataSource.initialize(monitor);
        // The main context can have no default catalog when the initial database is the filtered
        // one, hence the null check.
        GenericCatalog defaultCatalog = ((GenericExecutionContext) dataSource.getDefaultInstance().getDefaultContext(monitor, true))
            .getDefaultCatalog();
        System.out.println("data source " + dataSource.getClass().getSimpleName() + ", default catalog of the main context: "
            + (defaultCatalog == null ? "none (filtered out)" : defaultCatalog.getName()));
        if (args.length > 4) {
            // Looking up the hidden database by name shows that it stays reachable even though its
            // catalog is filtered out.
            System.out.println("filtered out but kept for lookup: " + args[4] + " = " + dataSource.getDatabase(args[4]).id());
        }
        List<CloudflareD1Catalog> catalogs = dataSource.getD1CatalogList();
        for (CloudflareD1Catalog catalog : catalogs) {
            System.out.println("catalog " + catalog.getName() + " id " + catalog.getDatabaseId() + " version "
                + catalog.getVersion(monitor) + " size " + catalog.getFileSize(monitor) + " replication "
                + catalog.getReadReplicationMode(monitor) + " initial " + catalog.isInitialDatabase());
            GenericExecutionContext context = (GenericExecutionContext) catalog.getDefaultContext(monitor, true);
            for (GenericTableBase table : catalog.getChildren(monitor)) {
                // Only D1 tables report pseudo columns and referencing tables; any other table
                // type prints just its class name.
                String kind = table instanceof CloudflareD1Table d1Table
                    ? "CloudflareD1Table, pseudo columns " + d1Table.getAllPseudoAttributes(monitor).length
                        + ", referenced by " + d1Table.getReferences(monitor).stream().map(key -> key.getTable().getName()).toList()
                    : table.getClass().getSimpleName();
                System.out.println("  " + table.getTableType() + " " + table.getName() + ": " + kind);
            }
            System.out.println("  context on instance " + context.getOwnerInstance().getName() + ", catalog "
                + context.getDefaultCatalog().getName() + ", can change catalog: " + context.supportsCatalogChange());
            // The next catalog in the list is picked, wrapping past the end: with three catalogs,
            // index 2 gives (2 + 1) % 3 = 0. With one catalog it picks itself, and the switch is
            // skipped.
            GenericCatalog other = catalogs.get((catalogs.indexOf(catalog) + 1) % catalogs.size());
            if (other != catalog) {
                try {
                    context.setDefaultCatalog(monitor, other, null);
                    System.out.println("  switched to " + other.getName());
                } catch (DBException e) {
                    System.out.println("  switch to " + other.getName() + " refused: " + e.getMessage());
                }
            }
        }
        System.out.println("instances: " + dataSource.getAvailableInstances().size());
        // Instance counts before and after closing the first catalog's contexts show whether
        // closing drops instances.
        dataSource.closeCatalogContexts(monitor, catalogs.getFirst().getDatabaseId());
        System.out.println("instances after closing " + catalogs.getFirst().getName() + ": " + dataSource.getAvailableInstances().size());
        // The provider is asked which connection properties it offers for this driver, container
        // and saved connection.
        DBPPropertyDescriptor[] offered = new CloudflareD1DataSourceProvider()
            .getConnectionProperties(monitor, DRIVER, dataSource.getContainer(), connection);
        System.out.println("connection properties offered: " + Arrays.stream(offered).map(DBPPropertyDescriptor::getId).toList());
    }

    /**
     * Builds a container from the configuration and the driver, then opens it through the
     * provider; when hidden is given, an exclude filter on catalogs hides that database.
     */
    private static CloudflareD1DataSource dataSource(DBRProgressMonitor monitor, DBPConnectionConfiguration configuration, String hidden)
        throws DBException {
        DBPDataSourceContainer container = new DBPDataSourceContainer("d1", configuration, DRIVER);
        if (hidden != null) {
            DBSObjectFilter filter = new DBSObjectFilter();
            filter.addExclude(hidden);
            container.setObjectFilter(GenericCatalog.class, filter);
        }
        return (CloudflareD1DataSource) new CloudflareD1DataSourceProvider().openDataSource(monitor, container);
    }

    private static void printNames(String label, List<CloudflareD1Database> databases) {
        System.out.println(label + ": " + databases.stream().map(CloudflareD1Database::name).toList());
    }

    /**
     * Any exception is caught and its message printed, so one failing case never stops the run.
     */
    private static void printError(Callable<?> action) {
        try {
            action.call();
            System.out.println("no error");
        } catch (Exception e) {
            System.out.println("error: " + e.getMessage());
        }
    }
}
