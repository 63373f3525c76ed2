/*
 * Checks the result-set-limit transformer of a Manticore data source opened through the provider
 * with an empty connection configuration. The helper limit sets offset and length on a new
 * transformer and rewrites the given SQL. The tests cover when OPTION max_matches is appended, how
 * that behaves near Integer.MAX_VALUE, which query shapes only get LIMIT, and where a trailing
 * optimizer hint ends up.
 */
package org.renranex.dbeaver.ext.manticore.model;

import org.junit.jupiter.api.Test;
import org.renranex.dbeaver.ext.manticore.ManticoreDataSourceProvider;
import org.renranex.dbeaver.model.DBPDataSourceContainer;
import org.renranex.dbeaver.model.connection.DBPConnectionConfiguration;
import org.renranex.dbeaver.model.exec.DBCException;
import org.renranex.dbeaver.model.exec.DBCQueryTransformType;
import org.renranex.dbeaver.model.exec.DBCQueryTransformer;
import org.renranex.dbeaver.model.runtime.ProgressMonitor;
import org.renranex.dbeaver.model.sql.SQLQuery;

import static org.junit.jupiter.api.Assertions.*;

class ManticoreQueryTransformerLimitTest {

    private final ManticoreDataSource dataSource;

    ManticoreQueryTransformerLimitTest() throws Exception {
        dataSource = new ManticoreDataSourceProvider().openDataSource(
            new ProgressMonitor(), new DBPDataSourceContainer("manticore", new DBPConnectionConfiguration()));
    }

    /**
     * Creates a new transformer on each call, so parameters from one case never carry into the
     * next.
     */
    private String limit(long offset, long length, String sql) throws DBCException {
        DBCQueryTransformer transformer = dataSource.createQueryTransformer(DBCQueryTransformType.RESULT_SET_LIMIT);
        transformer.setParameters(offset, length);
        return transformer.transformQueryString(new SQLQuery(dataSource, sql));
    }

    @Test
    void providerDataSourceLimitsPastDefaultMaxMatches() throws Exception {
        assertInstanceOf(ManticoreSQLDialect.class, dataSource.getSQLDialect());
        // 900 + 200 = 1100 rows are needed, more than the default of 1000, so max_matches=1100 is
        // added after LIMIT.
        assertEquals("SELECT * FROM products\nLIMIT 900, 200\nOPTION max_matches=1100", limit(900, 200, "SELECT * FROM products"));
    }

    @Test
    void maxMatchesOnlyPastDefaultAndWithoutOverflow() throws Exception {
        // 0 + 1000 = 1000 stays within the default and adds no option; 1 + 1000 = 1001 passes it
        // and does.
        assertEquals("SELECT * FROM t\nLIMIT 0, 1000", limit(0, 1000, "SELECT * FROM t"));
        assertEquals("SELECT * FROM t\nLIMIT 1, 1000\nOPTION max_matches=1001", limit(1, 1000, "SELECT * FROM t"));
        // An offset of MAX_VALUE - 10 plus 10 is exactly Integer.MAX_VALUE and still gets the
        // option; with 11 the sum would not fit in an int, so no option is added.
        long offset = Integer.MAX_VALUE - 10;
        assertEquals("SELECT * FROM t\nLIMIT " + offset + ", 10\nOPTION max_matches=" + Integer.MAX_VALUE, limit(offset, 10, "SELECT * FROM t"));
        assertEquals("SELECT * FROM t\nLIMIT " + offset + ", 11", limit(offset, 11, "SELECT * FROM t"));
    }

    @Test
    void maxMatchesOnlyForPlainSingleTableSelect() throws Exception {
        for (String sql : new String[] {
            "SELECT a.id FROM a JOIN b ON a.id = b.id",
            "SELECT gid, count(*) FROM t GROUP BY gid",
            "SELECT id FROM (SELECT id FROM t) s",
            "WITH w AS (SELECT id FROM t) SELECT id FROM w",
        }) {
            // Joins, GROUP BY, subqueries and WITH queries only get LIMIT, even though 2000 + 100
            // passes the default.
            assertEquals(sql + "\nLIMIT 2000, 100", limit(2000, 100, sql), sql);
        }
    }

    @Test
    void trailingHintStaysAfterRewrittenQuery() throws Exception {
        assertEquals("SELECT id FROM t WHERE x > 1\nLIMIT 0, 10\n/*+ SecondaryIndex(x) */",
            limit(0, 10, "SELECT id FROM t WHERE x > 1 /*+ SecondaryIndex(x) */"));
        // Comments after the hint travel with it; a hint before other tokens is not trailing
        assertEquals("SELECT id FROM t /*+ A */ WHERE x > 1\nLIMIT 0, 10\n/*+ B */ /* note */",
            limit(0, 10, "SELECT id FROM t /*+ A */ WHERE x > 1 /*+ B */ /* note */"));
        assertEquals("SELECT id FROM t /*+ A */ WHERE x > 1 /* note */\nLIMIT 0, 10",
            limit(0, 10, "SELECT id FROM t /*+ A */ WHERE x > 1 /* note */"));
        // Nothing to limit: the original text comes back, hint included
        assertEquals("SELECT id FROM t LIMIT 5 /*+ A */", limit(0, 10, "SELECT id FROM t LIMIT 5 /*+ A */"));
    }
}
