/*
 * Defines the Manticore Search SQL dialect on top of the generic one. It reports that aliases
 * cannot be used in select lists or conditions, and that ORDER BY needs an explicit ASC.
 */
package org.renranex.dbeaver.ext.manticore.model;

import org.renranex.dbeaver.ext.generic.model.GenericSQLDialect;

public class ManticoreSQLDialect extends GenericSQLDialect {

    public ManticoreSQLDialect() {
        super("Manticore Search", "manticore");
    }

    public boolean supportsAliasInSelect() {
        return false;
    }

    public boolean supportsAliasInConditions() {
        return false;
    }

    public boolean requiresExplicitOrderByAsc() {
        return true;
    }
}
