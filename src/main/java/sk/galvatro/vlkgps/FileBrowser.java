/*
 * Fills a menu supplied by the caller with the entries of one directory, or with the file-system
 * roots when the path is empty. The work runs on a background thread started by the constructor,
 * so the menu keeps growing after the constructor returns. Subdirectories are always listed, and
 * files are added only when their extension is one of the app's formats and directories-only mode
 * is off. The static helpers turn a selected "../" path back into its parent and shorten paths for
 * display.
 */
package sk.galvatro.vlkgps;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

import unnamed.Menu;
import unnamed.ImageLoader;
import unnamed.LabelItem;
import unnamed.Log;

public final class FileBrowser extends Widget implements Runnable {

    private Thread loadThread = null;

    private String path;
    private boolean dirsOnly;
    private Menu dir;

    /**
     * Loaded on the first construction and then shared by every browser.
     */
    private static Image folderIcon,
                         fileIcon,
                         appFileIcon;

    /**
     * Shared entry put at the top of every directory listing; the root list does not get it.
     */
    private static final LabelItem backEntry = new LabelItem("../", 1, "..", "/icons/back.png");

    public FileBrowser(final Menu r, final String startPath, final boolean directoriesOnly, VlkGps parent) {
        super(parent);
        
        if (folderIcon == null) {
            folderIcon = ImageLoader.load("/icons/folder.png");
        }
        
        if (fileIcon == null) {
            fileIcon = ImageLoader.load("/icons/file.png");
        }
        
        if (appFileIcon == null) {
            appFileIcon = ImageLoader.load("/icons/filevlkgps.png");
        }

        this.path = startPath;
        this.dirsOnly = directoriesOnly;
        this.dir = r;

        loadThread = new Thread(this, "Filebrowser");
        loadThread.start();
    }

    public final String getPath() {
        return this.path;
    }

    public final void run() {
        Log.log("Filebrowser started " + this.path);
        try {
            // An empty path stands for the root list, which is also what parentPath yields above a
            // root.
            if (this.path.length() > 0) {
                listDirectory();
            } else {
                listRoots();
            }
            gps.getCanvas().resetTimer();
        } catch (Exception e) {
            Log.logException(e);
        }
        Log.log("Filebrowser finished ");
    }

    private synchronized void listDirectory() {
        FileConnection fc = null;
        try {
            this.dir.addItem(backEntry);
            
            fc = (FileConnection) Connector.open("file:///" + this.path, Connector.READ);
            if (fc.isDirectory()) {
                final Enumeration e = fc.list();
                while (e.hasMoreElements()) {
                    final String item = (String) e.nextElement();
                    Log.log("TmpDir : " + item);
                    // Names ending in a slash are subdirectories; any other name that fails the
                    // extension test, or any file in directories-only mode, is dropped without a
                    // menu entry.
                    if (item.endsWith("/")) {
                        this.dir.addItem(new LabelItem(item, 1, item, folderIcon));
                    } else if (!this.dirsOnly && (item.endsWith(".csv") || item.endsWith(".gpx") || item.endsWith(".kml") || item.endsWith(".loc") || item.endsWith(".bin"))) {
                        this.dir.addItem(new LabelItem(item, 1, item, appFileIcon));
                    }
                }
            }
            fc.close();
        } catch (Exception e) {
            Log.log("FS " + e);
            try {
                if (fc != null) fc.close();
            } catch (Exception ce) {
            }
        }
    }

    private synchronized void listRoots() {
        try {
            final Enumeration e = FileSystemRegistry.listRoots();
            while (e.hasMoreElements()) {
                final String item = (String) e.nextElement();
                this.dir.addItem(new LabelItem(item, 1, item, folderIcon));
            }
        } catch (Exception e) {
            Log.log("FS " + e);
        }
    }

    public static String shortenPath(final String path) {
        if (path.length() == 0) {
            return "MyPhone";
        }

        if (path.length() > 20) {
            // Keeps the first 4 and last 14 characters around "..", so any path longer than 20
            // characters becomes exactly 20.
            return path.substring(0, 4) + ".." + path.substring(path.length() - 14);
        }

        return path;
    }

    public static String parentPath(final String path) {
        if (!path.endsWith("../")) {
            return path;
        }

        // The backward search starts just before the trailing "/../": "E:/maps/gpx/../" finds the
        // slash at 7 and returns "E:/maps/". Without an earlier slash the result is empty, which
        // run treats as the root list.
        final int i = path.lastIndexOf('/', path.length() - 5) + 1;
        return path.substring(0, i);
    }

}
