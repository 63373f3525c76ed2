/*
 * Represents one D1 database as a JDBC remote instance, identified and named by its database id,
 * and hands out a single execution context pinned to that id.
 */
package org.renranex.dbeaver.ext.cloudflare.d1.model;

import org.renranex.code.NotNull;
import org.renranex.dbeaver.model.impl.jdbc.JDBCExecutionContext;
import org.renranex.dbeaver.model.impl.jdbc.JDBCRemoteInstance;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;

final class CloudflareD1Instance extends JDBCRemoteInstance {

    private final String databaseId;

    CloudflareD1Instance(
        @NotNull CloudflareD1DataSource dataSource,
        @NotNull String databaseId
    ) {
        super(dataSource);
        this.databaseId = databaseId;
    }

    @NotNull
    String getDatabaseId() {
        return databaseId;
    }

    @NotNull
    public String getName() {
        return databaseId;
    }

    @Override
    public synchronized JDBCExecutionContext getDefaultContext(
        DBRProgressMonitor monitor,
        boolean meta
    ) {
        // Created lazily under the instance lock, so concurrent callers share one context; monitor
        // and meta are not consulted.
        if (executionContext == null) {
            executionContext = new CloudflareD1ExecutionContext(this, "Main");
        }
        return executionContext;
    }
}
