/* Host platform stand-in: a context that statements of a data source run in. */
package org.renranex.dbeaver.model.exec;

public interface DBCExecutionContext {
}
