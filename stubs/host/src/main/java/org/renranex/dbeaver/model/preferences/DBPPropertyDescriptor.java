/* Host platform stand-in: a connection property a driver offers. */
package org.renranex.dbeaver.model.preferences;

public interface DBPPropertyDescriptor {

    String getId();
}
