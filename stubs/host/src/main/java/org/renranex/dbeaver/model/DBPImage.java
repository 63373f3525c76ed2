/* Host platform stand-in: an image known by its resource location. */
package org.renranex.dbeaver.model;

public interface DBPImage {

    String getLocation();
}
