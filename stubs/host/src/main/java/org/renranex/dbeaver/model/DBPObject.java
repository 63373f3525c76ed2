/* Host platform stand-in: any object of the platform's model. */
package org.renranex.dbeaver.model;

public interface DBPObject {
}
