/*
 * Writes waypoints and track points as semicolon-separated rows, with every field, header
 * included, wrapped in double quotes and each row ended by CR LF. begin puts out the
 * fifteen-column header, then each writeWaypoint call adds one row in the same column order; end
 * writes nothing. For tracks, begin2, beginTrack, endTrack and end2 are empty, and writePoint adds
 * five-field rows (latitude, longitude, altitude, value, time) with no header. Timestamps are
 * rendered in GMT as date and time ending in Z.
 */
package sk.galvatro.gpsdb;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import sk.galvatro.vlkgps.Widget;
import unnamed.Log;

public final class CsvFormat
implements TrackWriter, WaypointWriter, Named
{
  public final String getName()
  {
    // The returned text starts with a dot; the other formats return their extensions the same way.
    return ".csv";
  }
  
  /**
   * The header row has fifteen quoted names, each followed by a semicolon except the last, which
   * ends the line with CR LF. It goes out in the default encoding, since the names are plain
   * ASCII. An IOException part way through leaves a partial header that is only logged.
   */
  public final void begin(OutputStream output)
  {
    try
    {
      output.write("\"IDENT\";".getBytes());
      output.write("\"LATITUDE\";".getBytes());
      output.write("\"LONGITUDE\";".getBytes());
      output.write("\"ELEVATION\";".getBytes());
      output.write("\"PROXIMITY\";".getBytes());
      output.write("\"SYMBOL\";".getBytes());
      output.write("\"NAME\";".getBytes());
      output.write("\"CITY\";".getBytes());
      output.write("\"COUNTRY\";".getBytes());
      output.write("\"DESCRIPTION\";".getBytes());
      output.write("\"COLOR\";".getBytes());
      output.write("\"BOLD\";".getBytes());
      output.write("\"LARGE\";".getBytes());
      output.write("\"HIDE IDENT\";".getBytes());
      output.write("\"DATE TIME\"\r\n".getBytes());
    }
    catch(IOException ioe)
    {
      Log.log("FAILED writing csv head!");
      Log.log(ioe.toString());
    }
  }
  
  public final void writeWaypoint(OutputStream output, Waypoint w)
  {
    try
    {
      // Each row gets a fresh GMT calendar to split the millisecond timestamp into fields, so the
      // time column does not depend on the device's own zone.
      TimeZone tz = TimeZone.getTimeZone("GMT");
      Calendar cal = Calendar.getInstance(tz);
      cal.setTime(new Date(w.details.getTimestamp()));
      // Field text goes between the quotes as UTF-8, its own quotes doubled. On an IOException the
      // rest of the row is skipped and the error is only logged.
      output.write(new StringBuffer().append("\"").append(quote(w.details.getDescription())).append("\";").toString().getBytes("UTF-8"));
      // Coordinates, numbers and flags contain no free text, so these fields use the default
      // encoding rather than UTF-8.
      output.write(new StringBuffer().append("\"").append(w.formatLatitude(4)).append("\";").toString().getBytes());
      output.write(new StringBuffer().append("\"").append(w.formatLongitude(4)).append("\";").toString().getBytes());
      // Altitude and rating go through the same formatCoord arguments (10, 1, 1), so both are
      // scaled and rounded alike.
      output.write(new StringBuffer().append("\"").append(Widget.formatCoord(w.getAltitude(), 10, 1, 1)).append("\";").toString().getBytes());
      output.write(new StringBuffer().append("\"").append(Widget.formatCoord(w.getRating(), 10, 1, 1)).append("\";").toString().getBytes());
      // SYMBOL holds the name IconSet gives for the category number, not the number itself.
      output.write(new StringBuffer().append("\"").append(IconSet.getSymbolName(w.getCategory())).append("\";").toString().getBytes());
      // NAME, CITY, COUNTRY and DESCRIPTION take name, comment, country and note in that order,
      // quoted and UTF-8 like IDENT.
      output.write(new StringBuffer().append("\"").append(quote(w.details.getName())).append("\";").toString().getBytes("UTF-8"));
      output.write(new StringBuffer().append("\"").append(quote(w.details.getComment())).append("\";").toString().getBytes("UTF-8"));
      output.write(new StringBuffer().append("\"").append(quote(w.details.getCountry())).append("\";").toString().getBytes("UTF-8"));
      output.write(new StringBuffer().append("\"").append(quote(w.details.getNote())).append("\";").toString().getBytes("UTF-8"));
      // StringBuffer's own conversion is used here, so the three flags appear as true or false.
      output.write(new StringBuffer().append("\"").append(w.details.getColor()).append("\";").toString().getBytes());
      output.write(new StringBuffer().append("\"").append(w.details.isBold()).append("\";").toString().getBytes());
      output.write(new StringBuffer().append("\"").append(w.details.isLarge()).append("\";").toString().getBytes());
      output.write(new StringBuffer().append("\"").append(w.details.isIdentHidden()).append("\";").toString().getBytes());
      // Fields read are YEAR (1), MONTH (2), DAY_OF_MONTH (5), HOUR_OF_DAY (11), MINUTE (12) and
      // SECOND (13). Month gets +1 because Calendar.MONTH counts from 0. A timestamp of 0 ms gives
      // year 1970, month 0 written as 1, day 1, with all time fields 0.
      output.write(new StringBuffer().append("\"").append(Widget.formatPadded(cal.get(1), 4)).append("-").append(Widget.formatPadded(cal.get(2)+1, 2)).append("-").append(Widget.formatPadded(cal.get(5), 2)).append("T").append(Widget.formatPadded(cal.get(11), 2)).append(":").append(Widget.formatPadded(cal.get(12), 2)).append(":").append(Widget.formatPadded(cal.get(13), 2)).append("Z\"\r\n").toString().getBytes());
    }
    catch(IOException ioe)
    {
      Log.log("FAILED writing csv data!");
      Log.log(ioe.toString());
    }
  }

  public final void end(OutputStream output)
  {
  }

  /**
   * Track rows have five fields and, because begin2 is empty, no header row.
   */
  public final void writePoint(OutputStream output, TrackPoint tp)
  {
    try
    {
      TimeZone tz = TimeZone.getTimeZone("GMT");
      Calendar cal = Calendar.getInstance(tz);
      cal.setTime(new Date(tp.getTimestamp()));
      output.write(new StringBuffer().append("\"").append(tp.formatLatitude(4)).append("\";").toString().getBytes());
      output.write(new StringBuffer().append("\"").append(tp.formatLongitude(4)).append("\";").toString().getBytes());
      output.write(new StringBuffer().append("\"").append(Widget.formatCoord(tp.getAltitude(), 10, 1, 1)).append("\";").toString().getBytes());
      // The 10000 divisor here differs from the 36000 that the GPX speed element passes for the
      // same getValue.
      output.write(new StringBuffer().append("\"").append(Widget.formatCoord(tp.getValue(), 10000, 1, 1)).append("\";").toString().getBytes());
      output.write(new StringBuffer().append("\"").append(Widget.formatPadded(cal.get(1), 4)).append("-").append(Widget.formatPadded(cal.get(2)+1, 2)).append("-").append(Widget.formatPadded(cal.get(5), 2)).append("T").append(Widget.formatPadded(cal.get(11), 2)).append(":").append(Widget.formatPadded(cal.get(12), 2)).append(":").append(Widget.formatPadded(cal.get(13), 2)).append("Z\"\r\n").toString().getBytes());
    }
    catch(IOException ioe)
    {
      Log.log("FAILED writing csv data!");
      Log.log(ioe.toString());
    }
  }

  /**
   * These hooks stay empty because CSV has no per-track or per-file wrapper.
   */
  public final void endTrack(OutputStream output)
  {
  }

  public final void begin2(OutputStream output)
  {
  }

  public final void beginTrack(String name, OutputStream output)
  {
  }

  public final void end2(OutputStream output)
  {
  }

  /**
   * Doubles each double quote, as a quoted field needs.
   */
  private static String quote(String text)
  {
    // Characters are copied one by one, so for the three-character input a"b the result is a""b. A
    // null text throws NullPointerException from length(), and the callers' IOException handlers
    // do not catch it.
    StringBuffer sb = new StringBuffer();
    for(int i = 0; i < text.length(); i++)
      sb.append(text.charAt(i) == '"' ? "\"\"" : String.valueOf(text.charAt(i)));
    return sb.toString();
  }
}
