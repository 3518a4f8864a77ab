/*
 * Reads a KML stream that must open with kml and Document start tags and saves each Placemark as a
 * waypoint until the Document end tag. Within a Placemark the name, description and the
 * coordinates inside Point are collected, then saved with the elevation text, the name cut to 16
 * characters in the second text slot and the vlkGPS icon. Missing values stay "0" or empty.
 */
package sk.galvatro.gpsdb;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import unnamed.GeoPoint3D;
import unnamed.XmlParser;
import unnamed.XmlToken;

public class ImporterKML extends ImportHandler {
	public final void importFrom(InputStream in) throws IOException {
		// Input is decoded as UTF-8, the encoding the writers declare.
		InputStreamReader reader = new InputStreamReader(in, "UTF-8");
		XmlParser xml = new XmlParser(reader);
		xml.read();
		xml.skip();
		// token types: 64 = start tag, 16 = end tag
		xml.readExpected(64, null, "kml");
		xml.skip();
		xml.readExpected(64, null, "Document");
		XmlToken token;
		boolean possibleEnd = true;
		while (possibleEnd) {
			token = xml.read();
			if (token.getType() == 64) {
				String tagName = token.getName();

				if (tagName.equals("Placemark")) {

					String lat, lon, ele;
					String wpName;
					String desc;

					wpName = "";
					desc = "";
					lat = "0";
					lon = "0";
					ele = "0";

					// Ends at the Placemark end tag; a Placemark with no Point is still saved at
					// "0","0".
					while (!(token.getType() == 16 && token.getName().equals(
							tagName))) {
						token = xml.read();
						if (token.getType() == 64
								&& token.getName().equals("name")) {
							token = xml.read();
							wpName = token.getText();
						} else if (token.getType() == 64
								&& token.getName().equals("description")) {
							token = xml.read();
							desc = token.getText();
						} else if (token.getType() == 64
								&& token.getName().equals("Point")) {
							// Only whitespace is passed here, so the loop reads the first child itself.
							xml.skip();
							while (!(token.getType() == 16 && token.getName()
									.equals("Point"))) {
								token = xml.read();
								// "lon,lat[,ele]"
								if (token.getType() == 64
										&& token.getName().equals("coordinates")) {
									token = xml.read();
									String coords = token.getText();
									int i1, i2;
									// For "17.1,48.2,150", i1 = 4 and i2 = 9, giving lon "17.1",
									// lat "48.2" and ele "150"; with one comma ele stays "0", and
									// with none nothing changes.
									i1 = coords.indexOf(",");
									i2 = coords.indexOf(",", i1 + 1);
									if (i1 > 0) {
										lon = coords.substring(0, i1);
										if (i2 > 0) {
											lat = coords.substring(i1 + 1, i2);
											ele = coords.substring(i2 + 1);
										} else {
											lat = coords.substring(i1 + 1);
										}
									}
								}
							}
						}
					}

					this.database
							.saveWaypoint(new Waypoint(new GeoPoint3D(lat,
									lon, ele), new WaypointData(0, false, false,
									false, wpName, wpName.length() > 16 ? wpName
											.substring(0, 16) : wpName,
									"", "", desc), 0, IconSet.getIcon("vlkGPS")));
				}
			}
			// Checked after each token, so the loop stops only at the Document end tag.
			possibleEnd = !(token.getType() == 16 && token.getName().equals(
					"Document"));
		}
	}
}
