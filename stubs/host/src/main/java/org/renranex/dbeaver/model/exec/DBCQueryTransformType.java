/* Host platform stand-in: the kinds of query rewriting a data source can offer. */
package org.renranex.dbeaver.model.exec;

public enum DBCQueryTransformType {
    RESULT_SET_LIMIT
}
