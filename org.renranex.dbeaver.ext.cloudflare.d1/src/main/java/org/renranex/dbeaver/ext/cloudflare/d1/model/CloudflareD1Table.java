/*
 * Extends the SQLite table with D1 details: it reads from the metadata row whether the table was
 * declared WITHOUT ROWID and hides the rowid pseudo column for such tables. It also finds incoming
 * foreign keys by scanning the associations of every table in the same container.
 */
package org.renranex.dbeaver.ext.cloudflare.d1.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.ext.generic.model.GenericStructContainer;
import org.renranex.dbeaver.ext.generic.model.GenericTableBase;
import org.renranex.dbeaver.ext.generic.model.GenericTableForeignKey;
import org.renranex.dbeaver.ext.sqlite.model.SQLiteTable;
import org.renranex.dbeaver.ext.sqlite.model.SQLiteTableForeignKey;
import org.renranex.dbeaver.model.data.DBDPseudoAttribute;
import org.renranex.dbeaver.model.exec.jdbc.JDBCResultSet;
import org.renranex.dbeaver.model.impl.jdbc.JDBCUtils;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;

public class CloudflareD1Table extends SQLiteTable {

    // WITHOUT ROWID tables have no implicit rowid pseudo column
    private final boolean withoutRowid;

    public CloudflareD1Table(
        GenericStructContainer container,
        String tableName,
        String tableType,
        JDBCResultSet dbResult
    ) {
        super(container, tableName, tableType, dbResult);
        // A missing result set, as for a table not read from metadata, or a zero WITHOUT_ROWID
        // value leaves the flag false.
        this.withoutRowid = dbResult != null && JDBCUtils.safeGetInt(dbResult, "WITHOUT_ROWID") != 0;
    }

    @Override
    public DBDPseudoAttribute[] getPseudoAttributes() throws DBException {
        // Here the no-rowid case yields null, whereas getAllPseudoAttributes returns an empty
        // array.
        return withoutRowid ? null : super.getPseudoAttributes();
    }

    @Override
    public DBDPseudoAttribute[] getAllPseudoAttributes(DBRProgressMonitor monitor) throws DBException {
        return withoutRowid ? DBDPseudoAttribute.EMPTY_ARRAY : super.getAllPseudoAttributes(monitor);
    }

    // Collects foreign keys of sibling tables that point to this table
    public Collection<SQLiteTableForeignKey> getReferences(DBRProgressMonitor monitor) throws DBException {
        // References are read only for saved tables on sources with referential integrity and when
        // the monitor does not force cache use; otherwise an empty immutable list is returned.
        if (isPersisted() &&
            getDataSource().getInfo().supportsReferentialIntegrity() &&
            !monitor.isForceCacheUsage()
        ) {
            List<SQLiteTableForeignKey> references = new ArrayList<>();
            List<? extends GenericTableBase> tables = getContainer().getTables(monitor);
            if (tables != null) {
                for (GenericTableBase table : tables) {
                    // This loads the foreign keys of each sibling table, so the cost grows with
                    // the number of tables and keys in the container.
                    Collection<? extends GenericTableForeignKey> associations = table.getAssociations(monitor);
                    if (associations == null) {
                        continue;
                    }
                    for (GenericTableForeignKey association : associations) {
                        // Only SQLite foreign keys that target this table are kept.
                        if (association instanceof SQLiteTableForeignKey foreignKey && foreignKey.refersToTable(this)) {
                            references.add(foreignKey);
                        }
                    }
                }
            }
            // Example: if B and C each hold a key to this table and A holds none, the list has
            // those two keys in table order.
            return references;
        }
        return List.of();
    }
}
