/*
 * Reads Dameng object DDL by calling DBMS_METADATA.GET_DDL over a metadata session, and builds a
 * fuller script for tables. getTableDDL takes the native table DDL, or generated DDL when the
 * server reports the package as missing. It then appends COMMENT ON statements and index
 * definitions read from the system catalog. Native table and index DDL pass through formatDDL,
 * which uses one regex to drop schema qualifiers after TABLE, INDEX, ON or REFERENCES and to
 * collapse whitespace, while leaving strings, quoted identifiers and comments untouched. A
 * separate helper finds a cached object by its numeric id.
 */
package org.renranex.dbeaver.ext.dameng.model;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renranex.code.NotNull;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.ext.dameng.DamengConstants;
import org.renranex.dbeaver.ext.generic.model.GenericDataSource;
import org.renranex.dbeaver.ext.generic.model.GenericTableBase;
import org.renranex.dbeaver.model.DBPObjectWithLongId;
import org.renranex.dbeaver.model.DBUtils;
import org.renranex.dbeaver.model.exec.jdbc.JDBCPreparedStatement;
import org.renranex.dbeaver.model.exec.jdbc.JDBCResultSet;
import org.renranex.dbeaver.model.exec.jdbc.JDBCSession;
import org.renranex.dbeaver.model.runtime.DBRProgressMonitor;
import org.renranex.dbeaver.model.sql.SQLUtils;
import org.renranex.dbeaver.model.struct.DBSObject;
import org.renranex.dbeaver.model.struct.DBStructUtils;
import org.renranex.dbeaver.model.struct.cache.AbstractObjectCache;
import org.renranex.utils.CommonUtils;

public class DamengUtils {

    /**
     * Vendor error code on which getNativeTableDDL checks whether DBMS_METADATA is installed
     * before giving up; any other error code is rethrown directly.
     */
    private static final int ERROR_UNRESOLVED_MEMBER = -2207;

    /**
     * Double-quoted identifier in which a doubled quote is an escaped quote, so "A""B" is one
     * token; the possessive quantifier stops backtracking into the closing quote.
     */
    private static final String QUOTED_IDENTIFIER = "\"(?:\"\"|[^\"])*+\"";
    /**
     * Either a quoted identifier or an unquoted one that starts with a letter or underscore and
     * continues with letters, digits, _, $ or #.
     */
    private static final String IDENTIFIER = "(?:" + QUOTED_IDENTIFIER + "|[\\p{L}_][\\p{L}\\p{N}_$#]*)";
    /**
     * Alternative-quoted literal such as Q'[it's]' or NQ'!x!'. Bracket pairs close with their
     * partner, and any other non-space delimiter must repeat before the closing quote, matched
     * case-sensitively even under CASE_INSENSITIVE. Matching the literal whole keeps an embedded
     * apostrophe from starting a normal string.
     */
    private static final String ALTERNATIVE_STRING = "\\bN?Q'(?:" +
            "\\[(?s:.*?)\\]" +
            "|\\{(?s:.*?)\\}" +
            "|\\((?s:.*?)\\)" +
            "|<(?s:.*?)>" +
            "|(?-i:(?<quoteDelimiter>[^\\s\\[{(<])(?s:.*?)\\k<quoteDelimiter>)" +
            ")'";
    /**
     * Alternatives are tried in order, so literals, quoted identifiers and both comment styles are
     * consumed first, and formatDDL leaves such matches unchanged; keywords and spaces inside them
     * are never rewritten. The keyword branch captures the schema qualifier but only looks ahead
     * at the object name, so the name stays in the text.
     */
    private static final Pattern DDL_PARTS = Pattern.compile(ALTERNATIVE_STRING +
            "|'(?:''|[^'])*+'" +
            "|" + QUOTED_IDENTIFIER +
            "|--[^\\r\\n]*(?:\\r\\n?|\\n|$)" +
            "|(?s:/\\*.*?\\*/)" +
            "|(?<keyword>\\b(?:TABLE|INDEX|ON|REFERENCES)\\b)" +
            "(?<separator>\\s+)" +
            "(?<qualifier>" + IDENTIFIER + "\\s*\\.\\s*)" +
            "(?=" + IDENTIFIER + ")" +
            "|(?<space>\\s+)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Opens its own metadata session on each call and wraps any SQL failure in a DBException
     * naming the object; returns null when GET_DDL yields no row.
     */
    public static String getDDL(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DBSObject object,
        @NotNull DamengConstants.ObjectType objectType,
        @NotNull String owner
    ) throws DBException {
        try (JDBCSession session = (JDBCSession) DBUtils.openMetaSession(monitor, object, "Load source code for " + objectType + " '" + object.getName() + "'")) {
            return getDDL(session, objectType, object.getName(), owner);
        } catch (SQLException e) {
            throw new DBException("Load source code for " + objectType + " '" + object.getName() + "' failed", e);
        }
    }

    private static String getDDL(
        @NotNull JDBCSession session,
        @NotNull DamengConstants.ObjectType objectType,
        @NotNull String objectName,
        @NotNull String schemaName
    ) throws SQLException {
        try (JDBCPreparedStatement dbStat = session.prepareStatement("SELECT DBMS_METADATA.GET_DDL(?,?,?)")) {
            // The enum constant's name is sent as the object type argument to GET_DDL.
            dbStat.setString(1, objectType.name());
            dbStat.setString(2, objectName);
            dbStat.setString(3, schemaName);
            try (JDBCResultSet dbResult = dbStat.executeQuery()) {
                return dbResult.next() ? dbResult.getString(1) : null;
            }
        }
    }

    /**
     * Appends in a fixed order into one builder: the main statement first, then table and column
     * comments, then indexes.
     */
    static String getTableDDL(
        @NotNull DBRProgressMonitor monitor,
        @NotNull GenericTableBase table,
        @NotNull String schemaName,
        @NotNull Map<String, Object> options
    ) throws DBException {
        try (JDBCSession session = (JDBCSession) DBUtils.openMetaSession(monitor, table, "Read Dameng table DDL")) {
            String tableDDL = getNativeTableDDL(session, table.getName(), schemaName);
            // getNativeTableDDL returns null only when DBMS_METADATA is reported missing; blank
            // output takes the same generated path.
            if (tableDDL == null || tableDDL.isBlank()) {
                // The options are copied so the caller's map is not changed. Indexes are skipped
                // only in the generated DDL, because the check below still reads the original options and
                // appends them from INDEXDEF. Generating them here as well would duplicate them.
                Map<String, Object> fallbackOptions = new HashMap<>(options);
                fallbackOptions.put("ddl.skipIndexes", true);
                tableDDL = DBStructUtils.generateTableDDL(monitor, table, fallbackOptions, false);
            } else {
                // Only native DDL is reformatted; the generated branch is not passed through
                // formatDDL.
                tableDDL = formatDDL(tableDDL, options);
            }

            StringBuilder ddl = new StringBuilder(tableDDL.length());
            DBStructUtils.addDDLLine(ddl, tableDDL);
            if (CommonUtils.getOption(options, "ddl.includeComments")) {
                appendTableComments(session, table, schemaName, options, ddl);
            }
            if (!CommonUtils.getOption(options, "ddl.skipIndexes")) {
                appendTableIndexes(session, table.getName(), schemaName, options, ddl);
            }
            // stripTrailing drops the whitespace left after the last appended line, so the script
            // ends with its final statement.
            return ddl.toString().stripTrailing();
        } catch (SQLException e) {
            throw new DBException("Load source code for table '" + table.getName() + "' failed", e);
        }
    }

    /**
     * Returns native DDL, or null only when GET_DDL fails with ERROR_UNRESOLVED_MEMBER and the
     * package check returns the string "0"; any other result, a missing row or a null rethrows the
     * original error.
     */
    private static String getNativeTableDDL(
        @NotNull JDBCSession session,
        @NotNull String tableName,
        @NotNull String schemaName
    ) throws SQLException {
        try {
            return getDDL(session, DamengConstants.ObjectType.TABLE, tableName, schemaName);
        } catch (SQLException nativeDDLError) {
            if (nativeDDLError.getErrorCode() == ERROR_UNRESOLVED_MEMBER) {
                // DBMS_METADATA may be missing; in that case fall back to generated DDL
                try (JDBCPreparedStatement stat = session.prepareStatement("SELECT SF_CHECK_SYSTEM_PACKAGE('DBMS_METADATA')");
                    JDBCResultSet rs = stat.executeQuery()
                ) {
                    if (rs.next() && "0".equals(rs.getString(1))) {
                        return null;
                    }
                } catch (SQLException checkError) {
                    // A failing check does not replace the original error; it is attached as
                    // suppressed so both reach the caller.
                    nativeDDLError.addSuppressed(checkError);
                }
            }
            throw nativeDDLError;
        }
    }

    private static void appendTableComments(
        @NotNull JDBCSession session,
        @NotNull GenericTableBase table,
        @NotNull String schemaName,
        @NotNull Map<String, Object> options,
        @NotNull StringBuilder ddl
    ) throws SQLException {
        // The table comment row has a NULL column name, and NULLS FIRST puts it before the column
        // comments, which follow in column-name order; rows without a comment are filtered out in
        // SQL.
        String sql = "SELECT NULL AS COLUMN_NAME, COMMENT$ FROM SYS.SYSTABLECOMMENTS\n" +
            "WHERE SCHNAME = ? AND TVNAME = ? AND TABLE_TYPE = 'TABLE' AND COMMENT$ IS NOT NULL\n" +
            "UNION ALL\n" +
            "SELECT COLNAME, COMMENT$ FROM SYS.SYSCOLUMNCOMMENTS\n" +
            "WHERE SCHNAME = ? AND TVNAME = ? AND TABLE_TYPE = 'TABLE' AND COMMENT$ IS NOT NULL\n" +
            "ORDER BY COLUMN_NAME NULLS FIRST\n";
        GenericDataSource dataSource = (GenericDataSource) table.getDataSource();
        String objectName = DBUtils.getQuotedIdentifier(dataSource, table.getName(), true, true);
        // useFQN defaults to true, giving output such as COMMENT ON COLUMN "S"."T"."C" IS 'x';
        // when it is false the schema prefix is left out.
        if (CommonUtils.getOption(options, "useFQN", true)) {
            objectName = DBUtils.getQuotedIdentifier(dataSource, schemaName, true, true) + "." + objectName;
        }

        try (JDBCPreparedStatement stat = session.prepareStatement(sql)) {
            // Each branch of the UNION has its own schema and table placeholders, so both values
            // are bound twice.
            stat.setString(1, schemaName);
            stat.setString(2, table.getName());
            stat.setString(3, schemaName);
            stat.setString(4, table.getName());
            try (JDBCResultSet rs = stat.executeQuery()) {
                while (rs.next()) {
                    String columnName = rs.getString(1);
                    String comment = SQLUtils.quoteString(table, rs.getString(2));
                    String commentTarget = columnName == null ? "COMMENT ON TABLE " + objectName
                        : "COMMENT ON COLUMN " + objectName + "." +
                        DBUtils.getQuotedIdentifier(dataSource, columnName, true, true);
                    DBStructUtils.addDDLLine(ddl, commentTarget + " IS " + comment);
                }
            }
        }
    }

    private static void appendTableIndexes(
        @NotNull JDBCSession session,
        @NotNull String tableName,
        @NotNull String schemaName,
        @NotNull Map<String, Object> options,
        @NotNull StringBuilder ddl
    ) throws SQLException {
        // Lists indexes owned by the named table in the named schema, restricted to tab.SUBTYPE$ =
        // 'UTAB' and to rows whose FLAG has its lowest bit clear; ordering by index name keeps the
        // output stable between runs.
        String sql = "SELECT INDEXDEF(info.ID, 1)\n" +
            "FROM SYS.SYSOBJECTS tab\n" +
            "JOIN SYS.SYSOBJECTS sch ON sch.ID = tab.SCHID\n" +
            "JOIN SYS.SYSOBJECTS idx ON idx.PID = tab.ID AND idx.SUBTYPE$ = 'INDEX'\n" +
            "JOIN SYS.SYSINDEXES info ON info.ID = idx.ID\n" +
            "WHERE sch.NAME = ? AND tab.NAME = ? AND tab.SUBTYPE$ = 'UTAB'\n" +
            "    AND info.FLAG & 0x01 = 0\n" +
            "ORDER BY idx.NAME\n";

        try (JDBCPreparedStatement stat = session.prepareStatement(sql)) {
            stat.setString(1, schemaName);
            stat.setString(2, tableName);
            try (JDBCResultSet rs = stat.executeQuery()) {
                while (rs.next()) {
                    String indexDDL = rs.getString(1);
                    // Null INDEXDEF results are skipped; the others get the same schema and
                    // whitespace formatting as the table DDL.
                    if (indexDDL != null) {
                        DBStructUtils.addDDLLine(ddl, formatDDL(indexDDL, options));
                    }
                }
            }
        }
    }

    private static String formatDDL(
        @NotNull String ddl,
        @NotNull Map<String, Object> options
    ) {
        boolean includeSchema = CommonUtils.getOption(options, "useFQN", true);
        boolean compactFormat = CommonUtils.getOption(options, "script.format.compact");
        // With schema names kept and the layout unchanged there is nothing to rewrite, so the
        // regex pass is skipped.
        if (includeSchema && !compactFormat) {
            return ddl;
        }

        Matcher matcher = DDL_PARTS.matcher(ddl);
        StringBuilder formatted = new StringBuilder(ddl.length());
        // Matches that are neither keyword nor space get no replacement; the next
        // appendReplacement or appendTail copies them unchanged along with the surrounding text.
        while (matcher.find()) {
            String keyword = matcher.group("keyword");
            if (keyword != null) {
                // With useFQN false, TABLE "S"."T" becomes TABLE "T". Under compact format the
                // separator is also reduced to one space, so ON, a newline and S.T become ON S.T
                // when the schema is kept.
                String separator = compactFormat ? " " : matcher.group("separator");
                String qualifier = includeSchema ? matcher.group("qualifier") : "";
                matcher.appendReplacement(formatted, Matcher.quoteReplacement(keyword + separator + qualifier));
            } else if (compactFormat && matcher.group("space") != null) {
                // Any whitespace run outside strings and comments collapses to one space, joining
                // multi-line DDL onto one line, apart from the line ending kept at the end of each
                // -- comment.
                matcher.appendReplacement(formatted, " ");
            }
        }
        return matcher.appendTail(formatted).toString();
    }

    /**
     * Returns the first object in the owner's cache whose long id equals objectId, or null when
     * none does; a DBException from getAllObjects propagates to the caller.
     */
    public static <OWNER extends DBSObject, OBJECT extends DBPObjectWithLongId & DBSObject> OBJECT getObjectById(
        @NotNull DBRProgressMonitor monitor,
        @NotNull AbstractObjectCache<OWNER, OBJECT> cache,
        @NotNull OWNER owner,
        long objectId
    ) throws DBException {
        // Linear scan over all cached objects
        for (OBJECT object : cache.getAllObjects(monitor, owner)) {
            if (object.getObjectId() == objectId) {
                return object;
            }
        }
        return null;
    }
}
