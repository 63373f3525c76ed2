/* Host platform stand-in: the default catalog and schema a context last reported. */
package org.renranex.dbeaver.model.exec;

public record DBCCachedContextDefaults(String catalogName, String schemaName) {
}
