/*
 * A track position with an int value and a timestamp, stored as 24 bytes: three ints for raw
 * latitude, raw longitude and altitude, then the value int, then the timestamp long. toBytes
 * writes that order and the byte-array constructor reads it back, so the two must change together.
 */
package sk.galvatro.gpsdb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.GeoPoint3D;
import unnamed.Log;

public final class TrackPoint extends GeoPoint3D {
    private int value;

    private long timestamp;

    /**
     * A short array stops the read at the first missing field, and the error is only logged. value
     * and timestamp stay zero if the read fails before them.
     */
    public TrackPoint(byte[] byteArray) {
	final DataInputStream dataInputStream = new DataInputStream(
		new ByteArrayInputStream(byteArray));
	try {
	    this.setPosition(dataInputStream.readInt(), dataInputStream
		    .readInt(), dataInputStream.readInt());
	    this.value = dataInputStream.readInt();
	    this.timestamp = dataInputStream.readLong();
	} catch (IOException ex) {
	    Log.log("FAILED reading trackpoint!");
	    Log.log(ex.toString());
	}
    }

    public TrackPoint(final GeoPoint3D coordinate, final int value, final long timestamp) {
	super(coordinate);
	this.value = value;
	this.timestamp = timestamp;
    }

    public TrackPoint() {
    }

    public final int getValue() {
	return this.value;
    }

    public final long getTimestamp() {
	return this.timestamp;
    }

    /**
     * Write errors are only logged, and the bytes written so far are returned.
     */
    public final byte[] toBytes() {
	final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	final DataOutputStream dataOutputStream = new DataOutputStream(
		byteArrayOutputStream);
	try {
	    final TrackPoint trackPoint = this;
	    dataOutputStream.writeInt(trackPoint.getRawLatitude());
	    dataOutputStream.writeInt(this.getRawLongitude());
	    dataOutputStream.writeInt(this.getAltitude());
	    dataOutputStream.writeInt(trackPoint.value);
	    dataOutputStream.writeLong(trackPoint.timestamp);
	} catch (IOException ex) {
	    Log.log("FAILED writing trackpoint!");
	    Log.log(ex.toString());
	}
	return byteArrayOutputStream.toByteArray();
    }
}
