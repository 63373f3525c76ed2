/* Host platform stand-in: the platform's model icons. */
package org.renranex.dbeaver.model;

public class DBIcon implements DBPImage {

    public static final DBIcon PROJECT = new DBIcon("icons/project.png");
    public static final DBIcon STATUS_WARNING = new DBIcon("icons/status_warning.png");

    private final String location;

    public DBIcon(String location) {
        this.location = location;
    }

    @Override
    public String getLocation() {
        return location;
    }
}
