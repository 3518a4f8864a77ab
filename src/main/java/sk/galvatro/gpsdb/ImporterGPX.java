/*
 * Reads a GPX stream token by token until the gpx end tag, saving each wpt element as a waypoint
 * in the database and appending each trkpt to the track file that the latest trk start tag opened.
 * A null token from the parser is skipped wherever it can appear, and an element's text is taken
 * from the first non-null token after its start tag. Waypoint fields gathered inside the wpt loop
 * are saved only once its end tag is reached; done counts wpt elements, not bytes.
 */
package sk.galvatro.gpsdb;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import sk.galvatro.vlkgps.Widget;
import unnamed.GeoPoint3D;
import unnamed.Log;
import unnamed.TrackFile;
import unnamed.XmlAttribute;
import unnamed.XmlParser;
import unnamed.XmlToken;

public class ImporterGPX extends ImportHandler {

	public final void importFrom(InputStream in) throws IOException {
		TrackPoint lastTrackPoint = null;

		// Input is decoded as UTF-8, as in the KML and LOC importers.
		InputStreamReader reader = new InputStreamReader(in, "UTF-8");
		XmlParser xml = new XmlParser(reader);
		xml.read();
		xml.skip();
		// token types: 64 = start tag, 16 = end tag
		xml.readExpected(64, null, "gpx");

		XmlToken token;

		// Cleared only when the token last read is the gpx end tag, checked at the bottom of each
		// pass.
		boolean possibleEnd = true;
		this.done = 0;

		while (possibleEnd) {

			token = xml.read();

			// A null token goes straight back to the loop test with possibleEnd unchanged, so
			// reading simply goes on.
			if (token == null) {
				continue;
			}

			if (token.getType() == 64) {
				String tagName = token.getName();
				if (tagName.equals("wpt")) {

					Log.log("Found WPT");
					this.done++;

					String wpName = "";
					String alternateName = "";
					String line = "";
					String groundspeak_symbol = "";
					String groundspeak_encoded_hints = "";

					// Position and elevation stay at "0" when the lat or lon attribute or the ele
					// element is missing.
					String lat = "0";
					String lon = "0";
					String ele = "0";

					XmlAttribute attribute;
					attribute = token.getAttribute(null, "lat");
					if (attribute != null) {
						lat = attribute.getValue();
					}

					attribute = token.getAttribute(null, "lon");
					if (attribute != null) {
						lon = attribute.getValue();
					}

					// Runs until the end tag named wpt; end tags of children such as name differ
					// in name and do not stop it.
					while (!(token != null && token.getType() == 16 && token
							.getName().equals(tagName))) {
						token = xml.read();

						if (token == null) {
							continue;
						}
						if (token.getType() == 64
								&& token.getName().equals("name")) {
							// wpName
							while (true) {
								token = xml.read();
								if (token != null) {
									break;
								}
							}
							// For <name>Home</name> the token after the start tag is the text
							// "Home".
							wpName = token.getText();
						} else if (token.getType() == 64
								&& token.getName().equals("sym")) {
							// groundspeak_symbol
							while (true) {
								token = xml.read();
								if (token != null) {
									break;
								}
							}
							groundspeak_symbol = token.getText();
						} else if (token.getType() == 64
								&& token.getName().equals("desc")) {
							while (true) {
								token = xml.read();
								if (token != null) {
									break;
								}
							}
							// The description goes to the hints slot; a non-empty groundspeak
							// encoded_hints element read later overwrites it.
							groundspeak_encoded_hints = token.getText();
						} else if (token.getType() == 64
								&& token.getName().equals("ele")) {
							// elevation
							while (true) {
								token = xml.read();
								if (token != null) {
									break;
								}
							}
							ele = token.getText();
						} else if (token.getType() == 64
								&& token.getName().equals("extensions")) {
							// extension element
							while (true) {
								token = xml.read();
								if (token != null) {
									break;
								}
							}
							// Scans the whole extensions element; each label_text inside a label
							// replaces alternateName, so the last one wins.
							while (!(token != null && token.getType() == 16 && token
									.getName().equals("extensions"))) {
								// inner extension element
								token = xml.read();
								if (token != null && token.getType() == 64
										&& token.getName().equals("label")) {
									token = xml.read();
									while (!(token != null && token.getType() == 16 && token
											.getName().equals("label"))) {
										while (true) {
											token = xml.read();
											if (token != null) {
												break;
											}
										}
										if (token.getType() == 64
												&& token.getName().equals(
														"label_text")) {
											while (true) {
												token = xml.read();
												if (token != null) {
													break;
												}
											}
											// Alternate name found
											alternateName = token.getText();
										}
									}
								}
							}
						} else if (token.getType() == 64
								&& token.getNamespace() != null
								&& (token.getNamespace().indexOf("groundspeak") >= 0)) {
							if (token.getName().equals("type")) {
								// groundspeak_type
								token = xml.read();
								if (token != null) {
									line = token.getText();
								}
								// Goes back to the wpt loop test with the type text token, which
								// is not an end tag, so reading continues.
								continue;
							}
							if (token.getName().equals("encoded_hints")) {
								while (true) {
									token = xml.read();
									if (token != null) {
										break;
									}
								}
								// An empty encoded_hints element yields its own end tag next, and
								// then the earlier description is kept.
								if (token.getType() != 16) {
									groundspeak_encoded_hints = token.getText();
								}
							}
						}

					}
					// fall back to the symbol when the type gives icon 53
					int icon = IconSet.getIcon(line);
					// When the type text maps to icon 53, the sym text is tried instead.
					if (icon == 53) {
						icon = IconSet.getIcon(groundspeak_symbol);
					}
					// Latitude goes before longitude. The alternate name fills the second text
					// slot, and the timestamp is 0.
					this.database.saveWaypoint(new Waypoint(new GeoPoint3D(lat,
							lon, ele), new WaypointData(0, //
							false, false, false, //
							wpName, //
							alternateName, //
							"", //
							"", //
							groundspeak_encoded_hints), //
							0, icon));
				}
				// Every trk element replaces target with a new TrackFile of the same name,
				// storeName plus ".tr".
				if (tagName.equals("trk")) {
					// Start new TrackStore
					this.target = new TrackFile(this.storeName + ".tr");
				}
				// Track points go to whatever target holds, so they rely on a preceding trk start
				// tag.
				if (tagName.equals("trkpt")) {
					String lat = "0";
					String lon = "0";
					String ele = "0";
					String speed = "0";

					XmlAttribute attribute;
					attribute = token.getAttribute(null, "lat");
					if (attribute != null) {
						lat = attribute.getValue();
					}

					attribute = token.getAttribute(null, "lon");
					if (attribute != null) {
						lon = attribute.getValue();
					}

					// Null tokens are tolerated here too.
					while (!(token != null && token.getType() == 16 && token.getName().equals(
							tagName))) {
						// trkpt element
						token = xml.read();

						if (token != null && token.getType() == 64
								&& token.getName().equals("ele")) {
							while (true) {
								token = xml.read();
								if (token != null) {
									break;
								}
							}
							ele = token.getText();
						} else if (token != null && token.getType() == 64
								&& token.getName().equals("speed")) {
							while (true) {
								token = xml.read();
								if (token != null) {
									break;
								}
							}
							speed = token.getText();
						}
					}
					// The speed text is scaled with the factor 10 * 60 * 60 = 36000, and the point
					// is appended straight to the track file.
					TrackPoint p = new TrackPoint(new GeoPoint3D(lat, lon, ele),
							Widget.parseScaled(speed, 10 * 60 * 60), 0);
					this.target.addPoint(p);
				}
			}
			possibleEnd = !(token != null && token.getType() == 16 && token
					.getName().equals("gpx"));

		}

	}

}
