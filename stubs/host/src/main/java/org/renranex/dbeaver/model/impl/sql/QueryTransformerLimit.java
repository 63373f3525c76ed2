/*
 * Host platform stand-in: the base result-set limit; appends "LIMIT offset, length" to a select that has none,
 * inside its statement delimiter.
 */
package org.renranex.dbeaver.model.impl.sql;

import net.sf.jsqlparser.statement.select.Select;
import org.renranex.dbeaver.model.exec.DBCException;
import org.renranex.dbeaver.model.exec.DBCQueryTransformer;
import org.renranex.dbeaver.model.sql.SQLQuery;
import org.renranex.dbeaver.model.sql.SQLUtils;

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
            String text = SQLUtils.removeQueryDelimiter(SQLUtils.getDialectFromDataSource(query.getDataSource()), query.getText());
            return text + "\nLIMIT " + offset + ", " + length;
        }
        return query.getText();
    }
}
