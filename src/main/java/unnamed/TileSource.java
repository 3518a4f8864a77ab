package unnamed;

import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

/**
 * Reads 256 px map tiles from the file system: (root)tiles/(zoom)/(x)/(y).png on the first root
 * that holds the file.
 */
public final class TileSource {

    /**
     * @return the tile image, or null when no root holds it
     */
    public final Image load(int x, int y, int zoom) {
        try {
            Enumeration roots = FileSystemRegistry.listRoots();
            while (roots.hasMoreElements()) {
                FileConnection fc = (FileConnection) Connector.open("file:///" + roots.nextElement()
                        + "tiles/" + zoom + "/" + x + "/" + y + ".png", Connector.READ);
                try {
                    if (fc.exists()) {
                        InputStream in = fc.openInputStream();
                        try {
                            return Image.createImage(in);
                        } finally {
                            in.close();
                        }
                    }
                } finally {
                    fc.close();
                }
            }
        } catch (Exception e) {
            Log.log("TILE " + zoom + "/" + x + "/" + y + ": " + e);
        }
        return null;
    }
}
