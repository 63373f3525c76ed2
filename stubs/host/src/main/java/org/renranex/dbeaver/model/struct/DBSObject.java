/* Host platform stand-in: an object of a data source's structure. */
package org.renranex.dbeaver.model.struct;

public interface DBSObject {

    String getName();
}
