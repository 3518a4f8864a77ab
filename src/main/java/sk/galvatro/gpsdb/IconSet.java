package sk.galvatro.gpsdb;

import javax.microedition.lcdui.Image;

import unnamed.ImageLoader;

/**
 * Waypoint symbols: a name (the GPX sym, LOC type and CSV SYMBOL text) and an icon per index. Index
 * 53 is the program's own symbol and stands for every unknown name.
 */
public final class IconSet {
	private static final String[] names = {
		"Traditional Cache", "Multi-cache", "Unknown Cache", "Letterbox Hybrid", "Wherigo Cache",
		"Event Cache", "Mega-Event Cache", "Cache In Trash Out Event", "Earthcache", "Virtual Cache",
		"Webcam Cache", "Locationless (Reverse) Cache", "Geocache", "Geocache Found", "Waypoint",
		"Blue Flag", "Green Flag", "Red Flag", "Blue Pin", "Green Pin", "Red Pin", "Residence",
		"Restaurant", "Bar", "Lodging", "Parking Area", "Gas Station", "Shopping Center", "Bank",
		"Hospital", "Pharmacy", "Post Office", "Church", "Museum", "Airport", "Ground Transportation",
		"Car", "Bike Trail", "Trail Head", "Summit", "Scenic Area", "Campground", "Picnic Area",
		"Drinking Water", "Restroom", "Information", "Bridge", "Building", "Crossing", "Dam",
		"Fishing Area", "Swimming Area", "Boat Ramp", "vlkGPS"
	};

	private static Image[] icons = null;

	/**
	 * Loads the icons once, from /icons/symbols/(index).png.
	 */
	public IconSet() {
		if (icons == null) {
			Image[] loaded = new Image[names.length];
			for (int i = 0; i < names.length; i++) {
				loaded[i] = ImageLoader.load("/icons/symbols/" + i + ".png");
			}
			icons = loaded;
		}
	}

	public static int count() {
		return names.length;
	}

	/**
	 * Any index outside the table gives the name of 53.
	 */
	public static String getSymbolName(int index) {
		return names[(index >= 0 && index < names.length) ? index : 53];
	}

	public static Image getIcon(int index) {
		return icons == null ? null : icons[(index >= 0 && index < names.length) ? index : 53];
	}

	/**
	 * @return index of the symbol with this name (case ignored), 53 when there is none
	 */
	public static int getIcon(String name) {
		for (int i = 0; name != null && i < names.length; i++) {
			if (names[i].equalsIgnoreCase(name.trim())) {
				return i;
			}
		}
		return 53;
	}
}
