/* Host platform stand-in: an SQLite table, which has the rowid column and SQLite foreign keys. */
package org.renranex.dbeaver.ext.sqlite.model;

import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.ext.generic.model.GenericStructContainer;
import org.renranex.dbeaver.ext.generic.model.GenericTableBase;
import org.renranex.dbeaver.ext.generic.model.GenericTableForeignKey;
import org.renranex.dbeaver.model.data.DBDPseudoAttribute;
import org.renranex.dbeaver.model.exec.jdbc.JDBCResultSet;

public class SQLiteTable extends GenericTableBase {

    private static final DBDPseudoAttribute ROWID = new DBDPseudoAttribute("rowid", "Unique row identifier");

    public SQLiteTable(GenericStructContainer container, String tableName, String tableType, JDBCResultSet dbResult) {
        super(container, tableName, tableType, dbResult);
    }

    @Override
    public DBDPseudoAttribute[] getPseudoAttributes() throws DBException {
        // Every table reports rowid here; the real class leaves it out for a table created WITHOUT
        // ROWID.
        return new DBDPseudoAttribute[]{ROWID};
    }

    @Override
    protected GenericTableForeignKey createForeignKey(String keyName, GenericTableBase referencedTable) {
        return new SQLiteTableForeignKey(this, keyName, referencedTable);
    }
}
