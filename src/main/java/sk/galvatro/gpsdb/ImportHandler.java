/*
 * Base class for file importers. ImportTask creates a subclass named after the file extension,
 * calls setDatabase and setStoreName, then passes the open stream to importFrom, and reads done
 * and total as progress.
 */
package sk.galvatro.gpsdb;

import java.io.IOException;
import java.io.InputStream;

import unnamed.ImportTarget;

/**
 * 
 * Importing handler abstract class
 * 
 */
public abstract class ImportHandler {
    public abstract void importFrom(final InputStream inputStream)
	    throws IOException;

    /**
     * total and done are read together by ImportTask.getStatus as "done/total".
     */
    protected int total;

    protected int done;

    protected WaypointDatabase database;

    protected ImportTarget target;

    protected String storeName;

    public final void setDatabase(final WaypointDatabase database) {
	this.database = database;
    }

    public final void setStoreName(final String storeName) {
	this.storeName = storeName;
    }
}
