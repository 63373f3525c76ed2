/* Host platform stand-in: what a connected database supports. */
package org.renranex.dbeaver.model;

public interface DBPDataSourceInfo {

    boolean supportsReferentialIntegrity();
}
