package sk.galvatro.gpsdb;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import unnamed.Log;

/**
 * instance is set when an import is started and cleared when run() ends. isRunning and getStatus
 * read it from other threads.
 */
public final class ImportTask implements Runnable {
    private static ImportTask instance = null;

    private Thread thread = null;

    private String path;

    private WaypointDatabase database;

    private ImportHandler importer;

    private String storeName;

    /**
     * 
     * @param address
     *            loaded file address
     * @param database
     *            database to load to
     * @param collection
     *            waypoint collections
     */
    public ImportTask(final String address, final WaypointDatabase database,
	    final String collection) {
	if (ImportTask.instance == null) {
	    // Per configure's doc: a nearby stored waypoint gets replaced, and each save waits for a
	    // decision on duplicates.
	    database.configure(false, false);
	    this.path = address;
	    this.database = database;
	    this.storeName = collection;
	    // set before the thread runs, so an import started right after this one is refused
	    ImportTask.instance = this;
	    (this.thread = new Thread(this)).start();
	    // The priority is set after start(), so the thread begins at the default priority.
	    this.thread.setPriority(1);
	}
    }

    public final void run() {
	try {
	    ImportTask.instance = this;
	    if (this.path.startsWith("file:///")) {
		FileConnection open = null;
		InputStream openInputStream = null;
		try {
		    open = (FileConnection) Connector
			    .open(this.path, 1);
		    if (!open.exists()) {
			// a missing file ends the import without the done message
			ImportTask.instance = null;
			return;
		    }
		    openInputStream = open
			    .openInputStream();
		    // 46 is '.', so the extension is the text after the last dot. For example "a.gpx"
		    // loads class ImporterGPX.
		    final String substring = this.path.substring(
			    this.path.lastIndexOf(46) + 1, this.path
				    .length());
		    this.importer = (ImportHandler) Class
			    .forName(
				    "sk.galvatro.gpsdb.Importer"
					    + substring.trim()
						    .toUpperCase())
			    .newInstance();
		    this.importer.setDatabase(this.database);
		    this.importer.setStoreName(this.storeName);
		    this.importer.importFrom(openInputStream);
		    // "done" is logged even after an error.
		    open.close();
		} catch (Exception ex) {
		    Log.logException(ex);
		    Log.log("IMPORT: from file ERROR " + ex);
		} finally {
		    // the stream and the connection are closed on every path, also after an error
		    try {
			if (openInputStream != null) openInputStream.close();
			if (open != null) open.close();
		    } catch (Exception ex) {
		    }
		}
		Log.log("IMPORT: done.");
	    }

	} catch (Exception ex2) {
	    ImportTask.instance = null;
	    Log.log("IMPORT error " + ex2);
	    Log.logException(ex2);
	    return;
	}
	ImportTask.instance = null;
    }

    /**
     * 
     * @return true if importer is running, false is not
     */
    public static boolean isRunning() {
	if (ImportTask.instance != null) {
	    return true;
	}
	return false;
    }

    /**
     * 
     * @return importing status
     */
    public static String getStatus() {
	// Shows "done/total", or "" when idle or before the importer exists.
	if (ImportTask.instance != null
		&& ImportTask.instance.importer != null) {
	    return new StringBuffer().append(
		    ImportTask.instance.importer.done).append("/").append(
		    ImportTask.instance.importer.total).toString();
	}
	return "";
    }
}
