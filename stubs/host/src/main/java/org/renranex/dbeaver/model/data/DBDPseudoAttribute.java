/* Host platform stand-in: a column a table has without declaring it, such as SQLite's rowid. */
package org.renranex.dbeaver.model.data;

public record DBDPseudoAttribute(String name, String description) {

    public static final DBDPseudoAttribute[] EMPTY_ARRAY = new DBDPseudoAttribute[0];
}
