/* Host platform stand-in: a table or view of a generic data source, with the foreign keys it declares. */
package org.renranex.dbeaver.ext.generic.model;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.model.data.DBDPseudoAttribute;
import org.renranex.dbeaver.model.exec.jdbc.JDBCResultSet;
import org.renranex.dbeaver.model.exec.jdbc.JDBCSession;
import org.renranex.dbeaver.model.impl.jdbc.JDBCUtils;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;
import org.renranex.dbeaver.model.struct.DBSObject;

public class GenericTableBase implements DBSObject {

    private final GenericStructContainer container;
    private final String name;
    private final String tableType;
    private final boolean persisted;
    private List<GenericTableForeignKey> associations;

    public GenericTableBase(GenericStructContainer container, String tableName, String tableType, JDBCResultSet dbResult) {
        this.container = container;
        this.name = tableName;
        this.tableType = tableType;
        // Read from the database, as opposed to made by the user and not yet created.
        this.persisted = dbResult != null;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getTableType() {
        return tableType;
    }

    public GenericStructContainer getContainer() {
        return container;
    }

    public GenericDataSource getDataSource() {
        return container.getDataSource();
    }

    public boolean isPersisted() {
        return persisted;
    }

    public DBDPseudoAttribute[] getPseudoAttributes() throws DBException {
        return null;
    }

    public DBDPseudoAttribute[] getAllPseudoAttributes(DBRProgressMonitor monitor) throws DBException {
        DBDPseudoAttribute[] attributes = getPseudoAttributes();
        return attributes == null ? DBDPseudoAttribute.EMPTY_ARRAY : attributes;
    }

    /** The foreign keys of this table, read once; a key's first column (KEY_SEQ 1) starts it. */
    public synchronized Collection<? extends GenericTableForeignKey> getAssociations(DBRProgressMonitor monitor)
        throws DBException {
        if (associations == null && persisted) {
            List<GenericTableForeignKey> loaded = new ArrayList<>();
            GenericCatalog catalog = container.getCatalog();
            try (JDBCSession session = getDataSource().openMetaSession(monitor, catalog, "Load foreign keys");
                 JDBCResultSet result = session.getMetaData().getImportedKeys(
                     catalog == null ? null : catalog.getName(), container.getName(), name)) {
                while (result.next()) {
                    if (JDBCUtils.safeGetInt(result, "KEY_SEQ") == 1) {
                        String referenced = JDBCUtils.safeGetString(result, "PKTABLE_NAME");
                        // Only the key's name and referenced table are kept, and the table is
                        // looked up in this table's own container, so a key to a table in another
                        // schema gets a null target; the real class also reads the key's columns
                        // and its update and delete rules and finds the target in any schema.
                        loaded.add(createForeignKey(
                            JDBCUtils.safeGetString(result, "FK_NAME"),
                            container.getTables(monitor).stream()
                                .filter(table -> table.getName().equals(referenced))
                                .findFirst()
                                .orElse(null)
                        ));
                    }
                }
            } catch (SQLException e) {
                throw new DBException("Cannot read foreign keys of " + name, e);
            }
            associations = loaded;
        }
        return associations;
    }

    protected GenericTableForeignKey createForeignKey(String keyName, GenericTableBase referencedTable) {
        return new GenericTableForeignKey(this, keyName, referencedTable);
    }
}
