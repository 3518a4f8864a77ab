package sk.galvatro.gpsdb;

/**
 * Texts and style of a waypoint, stored by Waypoint.toBytes as type, time and five strings. The
 * type packs the label colour (bits 0-1) and the bold, large and hide-ident flags (bits 2-4).
 */
public final class WaypointData {
	private int type;
	private long time;
	private String name;
	private String description;
	private String comment;
	private String country;
	private String note;

	/**
	 * From a stored record.
	 */
	public WaypointData(int type, long time, String name, String description, String comment,
			String country, String note) {
		this.type = type;
		this.time = time;
		this.name = name;
		this.description = description;
		this.comment = comment;
		this.country = country;
		this.note = note;
	}

	/**
	 * A new waypoint's texts, stamped with the current time.
	 */
	public WaypointData(int type, String name, String description, String comment, String country,
			String note) {
		this(type, System.currentTimeMillis(), name, description, comment, country, note);
	}

	/**
	 * @param description the ident, shown as the map label
	 * @param comment the city
	 * @param note the long description
	 */
	public WaypointData(int color, boolean bold, boolean large, boolean identHidden, String name,
			String description, String comment, String country, String note) {
		this(0, name, description, comment, country, note);
		setColorAndFlags(color, bold, large, identHidden);
	}

	public final void setColorAndFlags(int color, boolean bold, boolean large, boolean identHidden) {
		type = (color & 3) | (bold ? 4 : 0) | (large ? 8 : 0) | (identHidden ? 16 : 0);
	}

	public final int getType() {
		return type;
	}

	public final int getColor() {
		return type & 3;
	}

	public final boolean isBold() {
		return (type & 4) != 0;
	}

	public final boolean isLarge() {
		return (type & 8) != 0;
	}

	public final boolean isIdentHidden() {
		return (type & 16) != 0;
	}

	public final long getTimestamp() {
		return time;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getDescription() {
		return description;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public final String getComment() {
		return comment;
	}

	public final void setComment(String comment) {
		this.comment = comment;
	}

	public final String getCountry() {
		return country;
	}

	public final void setCountry(String country) {
		this.country = country;
	}

	public final String getNote() {
		return note;
	}

	public final void setNote(String note) {
		this.note = note;
	}
}
