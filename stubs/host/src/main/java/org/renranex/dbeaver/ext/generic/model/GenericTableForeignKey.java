/* Host platform stand-in: a foreign key of a table and the table it refers to. */
package org.renranex.dbeaver.ext.generic.model;

import org.renranex.dbeaver.model.struct.DBSObject;

public class GenericTableForeignKey implements DBSObject {

    private final GenericTableBase table;
    private final String name;
    private final GenericTableBase referencedTable;

    public GenericTableForeignKey(GenericTableBase table, String name, GenericTableBase referencedTable) {
        this.table = table;
        this.name = name;
        this.referencedTable = referencedTable;
    }

    @Override
    public String getName() {
        return name;
    }

    public GenericTableBase getTable() {
        return table;
    }

    public GenericTableBase getReferencedTable() {
        return referencedTable;
    }
}
