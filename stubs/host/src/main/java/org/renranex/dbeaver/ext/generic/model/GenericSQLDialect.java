/* Host platform stand-in: the SQL dialect of the generic JDBC plug-in. */
package org.renranex.dbeaver.ext.generic.model;

import org.renranex.dbeaver.model.impl.jdbc.JDBCSQLDialect;

public class GenericSQLDialect extends JDBCSQLDialect {

    public GenericSQLDialect(String name, String id) {
        super(name, id);
    }
}
