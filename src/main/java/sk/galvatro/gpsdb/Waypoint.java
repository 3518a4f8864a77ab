/*
 * A stored waypoint: a position plus rating, category and a WaypointData with type, timestamp and
 * five strings. It also carries the id of its record in the store, which is -1 until a record is
 * read or added. toBytes writes position, rating, category, type, timestamp, then name,
 * description, comment, country and note. The byte-array constructor reads the same order back, so
 * both must change together.
 */
package sk.galvatro.gpsdb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.GeoPoint3D;
import unnamed.Log;

public final class Waypoint extends GeoPoint3D {
    private int recordId;

    private int rating;

    private int category;

    protected WaypointData details;

    /**
     * Fields are reset first, so a failed read leaves rating and category at zero. details stays
     * null unless every field through the note was read, because WaypointData is built only after
     * all reads succeed.
     */
    public Waypoint(final byte[] byteArray, final int recordId) {
	this.recordId = -1;
	this.rating = 0;
	this.category = 0;
	this.details = null;
	final DataInputStream dataInputStream = new DataInputStream(
		new ByteArrayInputStream(byteArray));
	// The record id is set before parsing, so it is kept even when the bytes are unreadable.
	this.recordId = recordId;
	try {
	    this.setPosition(dataInputStream.readInt(), dataInputStream
		    .readInt(), dataInputStream.readInt());
	    this.rating = dataInputStream.readInt();
	    this.category = dataInputStream.readInt();
	    this.details = new WaypointData(dataInputStream.readInt(),
		    dataInputStream.readLong(), dataInputStream.readUTF(),
		    dataInputStream.readUTF(), dataInputStream.readUTF(),
		    dataInputStream.readUTF(), dataInputStream.readUTF());
	} catch (IOException ex) {
	    Log.log("FAILED reading waypoint!");
	    Log.log(ex.toString());
	}
    }

    /**
     * n becomes the rating and n2 the category. The record id stays -1 until insertRecord assigns
     * one.
     */
    public Waypoint(final GeoPoint3D coordinate, final WaypointData details,
	    final int n, final int n2) {
	super(coordinate);
	this.recordId = -1;
	this.rating = 0;
	this.category = 0;
	this.details = null;
	this.rating = n;
	this.category = n2;
	this.details = details;
	this.recordId = -1;
    }

    /**
     * Like the constructor above, but the position comes as three ints passed to the GeoPoint3D
     * constructor. n4 is the rating and n5 the category.
     */
    public Waypoint(final int n, final int n2, final int n3,
	    final WaypointData details, final int n4, final int n5) {
	super(n, n2, n3);
	this.recordId = -1;
	this.rating = 0;
	this.category = 0;
	this.details = null;
	this.rating = n4;
	this.category = n5;
	this.details = details;
	this.recordId = -1;
    }

    public final void setRating(final int n) {
	this.rating = n;
    }

    public final void setCategory(final int n) {
	this.category = n;
    }

    public final void setRecordId(final int recordId) {
	this.recordId = recordId;
    }

    public final int getRating() {
	return this.rating;
    }

    public final int getCategory() {
	return this.category;
    }

    public final int getRecordId() {
	return this.recordId;
    }

    public final WaypointData getDetails() {
	return this.details;
    }

    /**
     * details must be set. writeUTF throws an IOException for a string whose encoded form exceeds
     * 65535 bytes. That error is only logged, so the returned bytes then end at the failing field.
     */
    public final byte[] toBytes() {
	final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	final DataOutputStream dataOutputStream = new DataOutputStream(
		byteArrayOutputStream);
	try {
	    dataOutputStream.writeInt(this.getRawLatitude());
	    dataOutputStream.writeInt(this.getRawLongitude());
	    dataOutputStream.writeInt(this.getAltitude());
	    final Waypoint waypoint;
	    dataOutputStream.writeInt((waypoint = this).rating);
	    dataOutputStream.writeInt(waypoint.category);
	    dataOutputStream.writeInt(this.details.getType());
	    dataOutputStream.writeLong(this.details.getTimestamp());
	    dataOutputStream.writeUTF(this.details.getName());
	    dataOutputStream.writeUTF(this.details.getDescription());
	    dataOutputStream.writeUTF(this.details.getComment());
	    dataOutputStream.writeUTF(this.details.getCountry());
	    dataOutputStream.writeUTF(this.details.getNote());
	} catch (IOException ex) {
	    Log.log("FAILED writing waypoint!");
	    Log.log(ex.toString());
	}
	return byteArrayOutputStream.toByteArray();
    }
}
