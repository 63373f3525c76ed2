/* Host platform stand-in: a provider that answers information requests about model objects. */
package org.renranex.dbeaver.model;

public interface DBPInformationProvider {

    String getObjectInformation(DBPObject object, String infoType);
}
