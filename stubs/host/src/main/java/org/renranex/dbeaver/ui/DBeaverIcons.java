/* Host platform stand-in: the platform's image registry; an icon whose art is missing gets a blank 16x16 image. */
package org.renranex.dbeaver.ui;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.renranex.dbeaver.model.DBPImage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class DBeaverIcons {

    private static final Map<String, Image> IMAGES = new HashMap<>();

    private DBeaverIcons() {
    }

    public static synchronized Image getImage(DBPImage image) {
        return IMAGES.computeIfAbsent(image.getLocation(), location -> {
            Display display = Display.getCurrent();
            try (InputStream in = DBeaverIcons.class.getClassLoader().getResourceAsStream(location)) {
                if (in != null) {
                    return new Image(display, in);
                }
            } catch (Exception e) {
                // unreadable art falls back to the blank image
            }
            return new Image(display, 16, 16);
        });
    }
}
