/* Host platform stand-in: a foreign key of an SQLite table. */
package org.renranex.dbeaver.ext.sqlite.model;

import org.renranex.dbeaver.ext.generic.model.GenericTableBase;
import org.renranex.dbeaver.ext.generic.model.GenericTableForeignKey;

public class SQLiteTableForeignKey extends GenericTableForeignKey {

    public SQLiteTableForeignKey(GenericTableBase table, String name, GenericTableBase referencedTable) {
        super(table, name, referencedTable);
    }

    public boolean refersToTable(GenericTableBase table) {
        return getReferencedTable() == table;
    }
}
