/*
 * Reads a LOC stream rooted at a loc element and saves each waypoint element in the database until
 * the loc end tag. For each waypoint it collects the name element's id attribute and text, the
 * type text, and the lat and lon attributes of coord, logs them, and saves the point with
 * elevation "-99999", the id in the second text slot and an icon looked up from the type.
 */
package sk.galvatro.gpsdb;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import unnamed.GeoPoint3D;
import unnamed.Log;
import unnamed.XmlAttribute;
import unnamed.XmlParser;
import unnamed.XmlToken;

public class ImporterLOC extends ImportHandler {
	public final void importFrom(InputStream in) throws IOException {
		// Input is decoded as UTF-8, the encoding the writers declare.
		InputStreamReader reader = new InputStreamReader(in, "UTF-8");
		XmlParser xml = new XmlParser(reader);

		XmlToken token;

		xml.read();

		xml.skip();
		// token types: 64 = start tag, 16 = end tag
		xml.readExpected(64, null, "loc");

		boolean possibleEnd = true;

		// Counts waypoint elements for the log line only; done and total are left untouched.
		int i = 0;

		while (possibleEnd) {
			token = xml.read();
			if (token.getType() == 64) {
				String tagName = token.getName();
				if (tagName.equals("waypoint")) {
					// Found Waypoint
					i++;

					String lat, lon;
					String wpID, wpName, wpType;

					wpID = "";
					wpName = "";
					// Used for the icon when no type element is present.
					wpType = "vlkGPS";
					lat = "0";
					lon = "0";

					while (!(token.getType() == 16 && token.getName().equals(
							tagName))) {
						token = xml.read();
						if (token.getType() == 64
								&& token.getName().equals("name")) {
							XmlAttribute attribute;

							attribute = token.getAttribute(null, "id");
							if (attribute != null) {
								wpID = attribute.getValue();
							}
							StringBuffer name = new StringBuffer();
							// Every token up to the first end tag is trimmed and appended with no
							// separator, so pieces " AB " and " CD " give "ABCD".
							do {
								token = xml.read();
								if (token.getType() != 16)
									name.append(token.getText().trim());
							} while (token.getType() != 16);
							wpName = name.toString();
						} else if (token.getType() == 64
								&& token.getName().equals("type")) {

							token = xml.read();
							wpType = token.getText();

						} else if (token.getType() == 64
								&& token.getName().equals("coord")) {

							XmlAttribute attribute;

							// Attributes missing from coord leave lat or lon at "0".
							attribute = token.getAttribute(null, "lat");
							if (attribute != null) {
								lat = attribute.getValue();
							}

							attribute = token.getAttribute(null, "lon");
							if (attribute != null) {
								lon = attribute.getValue();
							}

						}
					}

					Log.log("WP "
							+ i
							+ //
							" id:\"" + wpID + "\""//
							+ " name:\"" + wpName + "\""//
							+ " type:\"" + wpType + "\""//
							+ " lon:\"" + lon + "\""//
							+ " lat:\"" + lat + "\""//
					);
					this.database.saveWaypoint(new Waypoint(
							new GeoPoint3D(lat, lon, "-99999"), //
							new WaypointData(0, false, false, false, //
									wpName, //
									wpID, //
									"", "", ""), //
							0, //
							IconSet.getIcon(wpType)));
				}
			}
			possibleEnd = !(token.getType() == 16 && token.getName().equals(
					"loc"));
		}
	}
}
