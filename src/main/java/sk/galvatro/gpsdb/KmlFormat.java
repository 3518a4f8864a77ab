/*
 * Writes KML. Waypoint files come from begin, then a Placemark with a Point for each writeWaypoint
 * call, then end. Track files come from begin2, which also defines a shared line style, then
 * beginTrack, one coordinate line per writePoint and endTrack for each track, then end2.
 * Coordinates go out longitude first, then latitude, then altitude, the order KML uses. Names and
 * descriptions pass through GpxFormat.escape and are encoded as UTF-8. Each method only logs its
 * own IOException.
 */
package sk.galvatro.gpsdb;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import sk.galvatro.vlkgps.Widget;
import unnamed.Log;

public final class KmlFormat
implements TrackWriter, WaypointWriter, Named
{
  public final String getName()
  {
    return ".kml";
  }
  
  public final void begin(OutputStream output)
  {
    try
    {
      output.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n".getBytes());
      output.write("<kml xmlns=\"http://earth.google.com/kml/2.1\"><Document>\r\n".getBytes());
    }
    catch(IOException ioe)
    {
      Log.log("FAILED writing kml head!");
      Log.log(ioe.toString());
    }
  }
  
  public final void writeWaypoint(OutputStream output, Waypoint w)
  {
    try
    {
      TimeZone tz = TimeZone.getTimeZone("GMT");
      Calendar cal = Calendar.getInstance(tz);
      cal.setTime(new Date(w.details.getTimestamp()));
      output.write("  <Placemark>\r\n".getBytes());
      // The Placemark name falls back to the description when the waypoint name is empty. A null
      // name throws NullPointerException before the fallback is reached.
      output.write(new StringBuffer().append("    <name>").append(GpxFormat.escape((w.details.getName().length() > 0)?w.details.getName():w.details.getDescription())).append("</name>\r\n").toString().getBytes("UTF-8"));
      // The note is written even when empty, whereas the GPX writer skips an empty desc.
      output.write(new StringBuffer().append("    <description>").append(GpxFormat.escape(w.details.getNote())).append("</description>\r\n").toString().getBytes("UTF-8"));
      // The style reference ends in icon plus the raw category number, so category 5 gives #icon5.
      output.write(new StringBuffer().append("    <styleUrl>http://home.example/data/kml/style.kml#icon").append(w.getCategory()).append("</styleUrl>\r\n").toString().getBytes());
      output.write("    <Point>\r\n".getBytes());
      // Longitude precedes latitude. The altitude uses the same formatCoord call as GPX and CSV
      // but with no -9999 check.
      output.write(new StringBuffer().append("      <coordinates>").append(w.formatLongitude(4)).append(",").append(w.formatLatitude(4)).append(",").append(Widget.formatCoord(w.getAltitude(), 10, 1, 1)).append("</coordinates>\r\n").toString().getBytes());
      output.write("    </Point>\r\n".getBytes());
      output.write("  </Placemark>\r\n".getBytes());
    }
    catch(IOException ioe)
    {
      Log.log("FAILED writing kml waypoint data!");
      Log.log(ioe.toString());
    }
  }

  public final void end(OutputStream output)
  {
    try
    {
      output.write("</Document></kml>\r\n".getBytes());
    }
    catch(IOException ioe)
    {
      Log.log("FAILED writing kml tail!");
      Log.log(ioe.toString());
    }
  }

  public final void begin2(OutputStream output)
  {
    try
    {
      output.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n".getBytes());
      output.write("<kml xmlns=\"http://earth.google.com/kml/2.1\"><Document>\r\n".getBytes());
      // A single style with id vlkGPSstyle is defined in the head, and each track Placemark refers
      // to it as #vlkGPSstyle in beginTrack.
      output.write("  <Style id=\"vlkGPSstyle\">\r\n".getBytes());
      output.write("    <LineStyle>\r\n".getBytes());
      output.write("      <width>3</width>\r\n".getBytes());
      output.write("      <color>ffffff00</color>\r\n".getBytes());
      output.write("    </LineStyle>\r\n".getBytes());
      output.write("    <PolyStyle>\r\n".getBytes());
      output.write("      <width>3</width>\r\n".getBytes());
      output.write("      <color>ffffff00</color>\r\n".getBytes());
      output.write("    </PolyStyle>\r\n".getBytes());
      output.write("  </Style>\r\n".getBytes());
    }
    catch(IOException ioe)
    {
      Log.log("FAILED writing kml head!");
      Log.log(ioe.toString());
    }
  }

  /**
   * Opens a Placemark, its LineString and coordinates. writePoint lines go inside until endTrack
   * closes all three.
   */
  public final void beginTrack(String name, OutputStream output)
  {
    try
    {
      output.write("  <Placemark>\r\n".getBytes());
      output.write("    <styleUrl>#vlkGPSstyle</styleUrl>\r\n".getBytes());
      output.write("    <name>".getBytes());
      // The name is written in three pieces, and only the escaped name itself needs UTF-8.
      output.write(GpxFormat.escape(name).getBytes("UTF-8"));
      output.write("</name>\r\n".getBytes());
      output.write("    <LineString>\r\n".getBytes());
      // The line is extruded, tessellated and clamped to the ground, so KML viewers do not use the
      // written altitudes to place it.
      output.write("      <extrude>1</extrude>\r\n".getBytes());
      output.write("      <tessellate>1</tessellate>\r\n".getBytes());
      output.write("      <altitudeMode>clampToGround</altitudeMode>\r\n".getBytes());
      output.write("      <coordinates>\r\n".getBytes());
    }
    catch(IOException ioe)
    {
      Log.log("FAILED writing kml head!");
      Log.log(ioe.toString());
    }
  }

  public final void writePoint(OutputStream output, TrackPoint tp)
  {
    try
    {
      // Each point takes one line of longitude, latitude and altitude separated by commas;
      // timestamp and value are not written.
      output.write(new StringBuffer().append("        ").append(tp.formatLongitude(4)).append(",").append(tp.formatLatitude(4)).append(",").append(Widget.formatCoord(tp.getAltitude(), 10, 1, 1)).append("\r\n").toString().getBytes());
    }
    catch(IOException ioe)
    {
      Log.log("FAILED writing kml waypoint data!");
      Log.log(ioe.toString());
    }
  }

  public final void endTrack(OutputStream output)
  {
    try
    {
      output.write("      </coordinates>\r\n".getBytes());
      output.write("    </LineString>\r\n".getBytes());
      // visibility follows LineString, just before the Placemark closes.
      output.write("    <visibility>1</visibility>\r\n".getBytes());
      output.write("  </Placemark>\r\n".getBytes());
    }
    catch(IOException ioe)
    {
      Log.log("FAILED writing kml tail!");
      Log.log(ioe.toString());
    }
  }

  public final void end2(OutputStream output)
  {
    try
    {
      output.write("</Document></kml>\r\n".getBytes());
    }
    catch(IOException ioe)
    {
      Log.log("FAILED writing kml tail!");
      Log.log(ioe.toString());
    }
  }
}
