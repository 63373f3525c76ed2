/* Host platform stand-in: the platform's UI icons. */
package org.renranex.dbeaver.ui;

import org.renranex.dbeaver.model.DBIcon;

public final class UIIcon {

    public static final DBIcon EDIT = new DBIcon("icons/edit.png");
    public static final DBIcon DOWNLOAD = new DBIcon("icons/download.png");
    public static final DBIcon OK_MARK = new DBIcon("icons/ok_mark.png");

    private UIIcon() {
    }
}
