/* Host platform stand-in: the base result-set limit; appends "LIMIT offset, length" to a select that has none. */
package org.renranex.dbeaver.model.impl.sql;

import net.sf.jsqlparser.statement.select.Select;
import org.renranex.dbeaver.model.exec.DBCException;
import org.renranex.dbeaver.model.exec.DBCQueryTransformer;
import org.renranex.dbeaver.model.sql.SQLQuery;

public class QueryTransformerLimit implements DBCQueryTransformer {

    private Number offset;
    private Number length;

    @Override
    public void setParameters(Object... parameters) {
        this.offset = (Number) parameters[0];
        this.length = (Number) parameters[1];
    }

    @Override
    public String transformQueryString(SQLQuery query) throws DBCException {
        if (query.getStatement() instanceof Select select && select.getLimit() == null && select.getFetch() == null) {
            return query.getText() + "\nLIMIT " + offset + ", " + length;
        }
        return query.getText();
    }
}
