/* Host platform stand-in: rewrites a query's text, for example to fetch one page of its results. */
package org.renranex.dbeaver.model.exec;

import org.renranex.dbeaver.model.sql.SQLQuery;

public interface DBCQueryTransformer {

    void setParameters(Object... parameters);

    String transformQueryString(SQLQuery query) throws DBCException;
}
