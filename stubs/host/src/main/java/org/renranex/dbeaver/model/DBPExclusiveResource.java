/* Host platform stand-in: the lock an instance hands out for work that must not overlap. */
package org.renranex.dbeaver.model;

public interface DBPExclusiveResource {
}
