/* Host platform stand-in: the text of one SQL query, the data source it runs on and its parsed statement. */
package org.renranex.dbeaver.model.sql;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import org.renranex.dbeaver.ext.generic.model.GenericDataSource;

public class SQLQuery {

    private final GenericDataSource dataSource;
    private final String text;
    private Statement statement;
    private boolean parsed;

    public SQLQuery(GenericDataSource dataSource, String text) {
        this.dataSource = dataSource;
        this.text = text;
    }

    public SQLQuery(GenericDataSource dataSource, String text, SQLQuery sourceQuery) {
        this(dataSource, text);
    }

    public GenericDataSource getDataSource() {
        return dataSource;
    }

    public String getText() {
        return text;
    }

    /** The parsed statement, or null when the text does not parse. */
    public Statement getStatement() {
        if (!parsed) {
            parsed = true;
            try {
                statement = CCJSqlParserUtil.parse(text);
            } catch (JSQLParserException e) {
                statement = null;
            }
        }
        return statement;
    }
}
