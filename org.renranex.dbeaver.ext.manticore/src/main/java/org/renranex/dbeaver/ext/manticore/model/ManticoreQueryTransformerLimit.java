/*
 * Adds a result-set limit to a query and, for large limits on simple single-table selects, also
 * appends a max_matches option. setParameters must run first, because it stores the offset plus
 * length that transformQueryString compares with the default. Before the limit is applied, an
 * optimizer hint comment at the end of the query is cut off. It is put back after the generated
 * clauses.
 */
package org.renranex.dbeaver.ext.manticore.model;

import net.sf.jsqlparser.parser.CCJSqlParser;
import net.sf.jsqlparser.parser.CCJSqlParserConstants;
import net.sf.jsqlparser.parser.ParseException;
import net.sf.jsqlparser.parser.Token;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.PlainSelect;

import org.renranex.dbeaver.model.exec.DBCException;
import org.renranex.dbeaver.model.impl.sql.QueryTransformerLimit;
import org.renranex.dbeaver.model.sql.SQLQuery;
import org.renranex.dbeaver.model.sql.SQLUtils;
import org.renranex.utils.CommonUtils;

class ManticoreQueryTransformerLimit extends QueryTransformerLimit {

    /**
     * Only limits above this value get an explicit max_matches option.
     */
    private static final int DEFAULT_MAX_MATCHES = 1000;

    /**
     * Holds offset plus length from the last setParameters call, or 0 when no option should be
     * added.
     */
    private long maxMatches;

    @Override
    public void setParameters(Object... parameters) {
        super.setParameters(parameters);
        long offset = ((Number) parameters[0]).longValue();
        long length = ((Number) parameters[1]).longValue();
        // A negative offset, a non-positive length, or a sum that would pass Integer.MAX_VALUE
        // gives 0. For example, offset 500 and length 1000 give 1500, which later exceeds the
        // default and adds the option.
        this.maxMatches = offset < 0 || length <= 0 || offset > Integer.MAX_VALUE - length ?
            0 :
            offset + length;
    }

    @Override
    public String transformQueryString(SQLQuery sqlQuery) throws DBCException {
        // The hint search runs on text with any trailing delimiter removed, so offsets refer to
        // that stripped string.
        String sql = SQLUtils.removeQueryDelimiter(SQLUtils.getDialectFromDataSource(sqlQuery.getDataSource()), sqlQuery.getText());
        int hintOffset = findTrailingHintOffset(sql);
        SQLQuery query = (hintOffset < 0) ?
            sqlQuery :
            new SQLQuery(sqlQuery.getDataSource(), sql.substring(0, hintOffset).stripTrailing(), sqlQuery);
        String text = super.transformQueryString(query);
        // When the superclass leaves the text unchanged, no limit was applied, so the caller's
        // exact original text is returned, hint included.
        if (text.equals(query.getText())) {
            return sqlQuery.getText();
        }
        // The option is added only for a plain SELECT from one table, with no subquery, GROUP BY,
        // joins or WITH clause.
        if (maxMatches > DEFAULT_MAX_MATCHES && query.getStatement() instanceof PlainSelect select) {
            if (select.getFromItem() instanceof Table && // Not subquery
                select.getGroupBy() == null && // Not an aggregate
                CommonUtils.isEmpty(select.getJoins()) &&
                CommonUtils.isEmpty(select.getWithItemsList())
            ) {
                text += "\nOPTION max_matches=" + maxMatches;
            }
        }
        // The cut-off hint goes back after the limit and option lines, on its own line.
        return (hintOffset < 0) ? text : text + "\n" + sql.substring(hintOffset);
    }

    /**
     * Gets the offset of the first query optimizer hint comment from the end of a query.
     * If a query finishes with a comment, look back until we pass the first comment.
     */
    private static int findTrailingHintOffset(String sql) throws DBCException {
        if (!sql.contains("/*+")) {
            return -1;
        }
        try {
            CCJSqlParser parser = new CCJSqlParser(sql).withBackslashEscapeCharacter(true);
            int index = -1;
            for (Token token = parser.getNextToken(); true; token = parser.getNextToken()) {
                // Comments attached to a semicolon or to end of input are the trailing ones. The
                // search position starts just before that token.
                if (token.kind == CCJSqlParserConstants.EOF || token.image.equals(";")) {
                    int position = (token.kind == CCJSqlParserConstants.EOF) ?
                        sql.length() :
                        token.absoluteBegin - 1;
                    // The comment chain runs backwards, and each comment's text is searched before
                    // the previous match. The last hint recorded is therefore the earliest one in
                    // the trailing run.
                    for (Token comment = token.specialToken; comment != null; comment = comment.specialToken) {
                        int offset = sql.lastIndexOf(comment.image, position - comment.image.length());
                        if (comment.image.startsWith("/*+")) {
                            index = offset;
                        }
                        position = offset;
                    }
                    if (token.kind == CCJSqlParserConstants.EOF) {
                        break;
                    }
                } else {
                    // Any ordinary token after a hint means the hint is not trailing, so the
                    // result resets.
                    index = -1;
                }
            }
            return index;
        } catch (ParseException e) {
            throw new DBCException("Error locating Manticore optimizer hint", e);
        }
    }
}
