/*
 * Writes GPX 1.1 XML. Waypoint files come from begin, then writeWaypoint for each waypoint, then
 * end. Track files come from begin2, then beginTrack, writePoint for each point and endTrack for
 * every track, then end2. The document is well formed only when calls follow that order. Free text
 * is escaped and encoded as UTF-8, while markup and numbers use the default encoding. Each method
 * catches and logs its own IOException, so a failure can leave a half-written element while later
 * calls carry on.
 */
package sk.galvatro.gpsdb;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import sk.galvatro.vlkgps.Widget;
import unnamed.Log;

public final class GpxFormat
implements TrackWriter, WaypointWriter, Named
{
  public final String getName()
  {
    return ".gpx";
  }
  
  public final void begin(OutputStream output)
  {
    try
    {
      output.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n".getBytes());
      output.write("<gpx version=\"1.1\" creator=\"vlkGPS - http://project.example\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.topografix.com/GPX/1/1\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\r\n".getBytes());
    }
    catch(IOException ioe)
    {
      Log.log("FAILED writing gpx head!");
      Log.log(ioe.toString());
    }
  }
  
  public final void writeWaypoint(OutputStream output, Waypoint w)
  {
    try
    {
      // The timestamp is split into GMT fields and written below as a time ending in Z.
      TimeZone tz = TimeZone.getTimeZone("GMT");
      Calendar cal = Calendar.getInstance(tz);
      cal.setTime(new Date(w.details.getTimestamp()));
      output.write(new StringBuffer().append("  <wpt lat=\"").append(w.formatLatitude(4)).append("\" lon=\"").append(w.formatLongitude(4)).append("\">\r\n").toString().getBytes());
      // An altitude of -9999 or below leaves out ele; for example -9999 writes nothing, while
      // -9998 is written.
      if(w.getAltitude() > -9999)
        output.write(new StringBuffer().append("    <ele>").append(Widget.formatCoord(w.getAltitude(), 10, 1, 1)).append("</ele>\r\n").toString().getBytes());
      output.write(new StringBuffer().append("    <time>").append(Widget.formatPadded(cal.get(1), 4)).append("-").append(Widget.formatPadded(cal.get(2)+1, 2)).append("-").append(Widget.formatPadded(cal.get(5), 2)).append("T").append(Widget.formatPadded(cal.get(11), 2)).append(":").append(Widget.formatPadded(cal.get(12), 2)).append(":").append(Widget.formatPadded(cal.get(13), 2)).append("Z</time>\r\n").toString().getBytes());
      // name, and desc from the note, are written only when non-empty. A null name or note throws
      // NullPointerException here, which the IOException handler does not catch.
      if(w.details.getName().length() > 0)
        output.write(new StringBuffer().append("    <name>").append(escape(w.details.getName())).append("</name>\r\n").toString().getBytes("UTF-8"));
      if(w.details.getNote().length() > 0)
        output.write(new StringBuffer().append("    <desc>").append(escape(w.details.getNote())).append("</desc>\r\n").toString().getBytes("UTF-8"));
      // sym is not conditional; it holds IconSet's symbol name for the category.
      output.write(new StringBuffer().append("    <sym>").append(IconSet.getSymbolName(w.getCategory())).append("</sym>\r\n").toString().getBytes());
      output.write("    <extensions>\r\n".getBytes());
      // The description goes into a label only when the ident is not hidden, but the extensions
      // element is written either way, even if it ends up empty.
      if(!w.details.isIdentHidden())
      {
        output.write("      <label>\r\n".getBytes());
        output.write(new StringBuffer().append("        <label_text>").append(escape(w.details.getDescription())).append("</label_text>\r\n").toString().getBytes("UTF-8"));
        output.write("      </label>\r\n".getBytes());
      }
      output.write("    </extensions>\r\n".getBytes());
      output.write("  </wpt>\r\n".getBytes());
    }
    catch(IOException ioe)
    {
      Log.log("FAILED writing gpx waypoint data!");
      Log.log(ioe.toString());
    }
  }
  
  /**
   * Closes the root element that begin opened.
   */
  public final void end(OutputStream output)
  {
    try
    {
      output.write("</gpx>\r\n".getBytes());
    }
    catch(IOException ioe)
    {
      Log.log("FAILED writing gpx tail!");
      Log.log(ioe.toString());
    }
  }

  public final void begin2(OutputStream output)
  {
    try
    {
      output.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n".getBytes());
      // Same head as begin except for the creator attribute text.
      output.write("<gpx version=\"1.1\" creator=\"vlkGPS - http://home.example\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.topografix.com/GPX/1/1\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\r\n".getBytes());
    }
    catch(IOException ioe)
    {
      Log.log("FAILED writing gpx head!");
      Log.log(ioe.toString());
    }
  }

  /**
   * Opens a trk with its escaped name and a single trkseg. writePoint calls fill it, and endTrack
   * closes both.
   */
  public final void beginTrack(String name, OutputStream output)
  {
    try
    {
      output.write("  <trk>\r\n".getBytes());
      output.write(new StringBuffer().append("    <name>").append(escape(name)).append("</name>\r\n").toString().getBytes("UTF-8"));
      output.write("    <trkseg>\r\n".getBytes());
    }
    catch(IOException ioe)
    {
      Log.log("FAILED writing gpx head!");
      Log.log(ioe.toString());
    }
  }

  public final void writePoint(OutputStream output, TrackPoint tp)
  {
    try
    {
      TimeZone tz = TimeZone.getTimeZone("GMT");
      Calendar cal = Calendar.getInstance(tz);
      cal.setTime(new Date(tp.getTimestamp()));
      output.write(new StringBuffer().append("      <trkpt lat=\"").append(tp.formatLatitude(4)).append("\" lon=\"").append(tp.formatLongitude(4)).append("\">\r\n").toString().getBytes());
      // Unlike waypoints, every track point gets ele, with no check on the altitude value.
      output.write(new StringBuffer().append("        <ele>").append(Widget.formatCoord(tp.getAltitude(), 10, 1, 1)).append("</ele>\r\n").toString().getBytes());
      // 10000*3600/1000 folds to 36000, where CSV passes 10000 for the same getValue; the last
      // argument is also 2 here, not 1.
      output.write(new StringBuffer().append("        <speed>").append(Widget.formatCoord(tp.getValue(), 10000*3600/1000, 1, 2)).append("</speed>\r\n").toString().getBytes());
      output.write(new StringBuffer().append("        <time>").append(Widget.formatPadded(cal.get(1), 4)).append("-").append(Widget.formatPadded(cal.get(2)+1, 2)).append("-").append(Widget.formatPadded(cal.get(5), 2)).append("T").append(Widget.formatPadded(cal.get(11), 2)).append(":").append(Widget.formatPadded(cal.get(12), 2)).append(":").append(Widget.formatPadded(cal.get(13), 2)).append("Z").append("</time>\r\n").toString().getBytes());
      output.write("      </trkpt>\r\n".getBytes());
    }
    catch(IOException ioe)
    {
      Log.log("FAILED writing gpx waypoint data!");
      Log.log(ioe.toString());
    }
  }

  /**
   * Must follow each beginTrack; it closes trkseg, then trk.
   */
  public final void endTrack(OutputStream output)
  {
    try
    {
      output.write("    </trkseg>\r\n".getBytes());
      output.write("  </trk>\r\n".getBytes());
    }
    catch(IOException ioe)
    {
      Log.log("FAILED writing gpx tail!");
      Log.log(ioe.toString());
    }
  }

  public final void end2(OutputStream output)
  {
    try
    {
      output.write("</gpx>\r\n".getBytes());
    }
    catch(IOException ioe)
    {
      Log.log("FAILED writing gpx tail!");
      Log.log(ioe.toString());
    }
  }

  /**
   * Escapes &, <, > and " for XML text and attribute values; the KML and LOC writers use it too.
   */
  static String escape(String text)
  {
    // Characters are replaced one at a time, so A&B<"C"> becomes A&amp;B&lt;&quot;C&quot;&gt;.
    // Apostrophes pass unchanged, which suits element text and the double-quoted attributes
    // written here. Null text throws NullPointerException.
    StringBuffer sb = new StringBuffer();
    for(int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      sb.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '"' ? "&quot;" : String.valueOf(c));
    }
    return sb.toString();
  }
}
