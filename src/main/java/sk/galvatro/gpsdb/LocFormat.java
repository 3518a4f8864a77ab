/*
 * Writes waypoints as a loc XML file. begin writes the declaration and the loc root, each
 * writeWaypoint call adds a waypoint element with name, coordinates and type, and end closes the
 * root. There are no track methods, so this format carries waypoints only.
 */
package sk.galvatro.gpsdb;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import unnamed.Log;

public final class LocFormat
implements WaypointWriter, Named
{
  public final String getName()
  {
    return ".loc";
  }
  
  public final void begin(OutputStream output)
  {
    try
    {
      output.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n".getBytes());
      output.write("<loc version=\"1.0\" src=\"VlkGPS\">\r\n".getBytes());
    }
    catch(IOException ioe)
    {
      Log.log("FAILED writing loc head!");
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
      output.write("  <waypoint>\r\n".getBytes());
      // The description is escaped into the id attribute, while the name goes unescaped inside a
      // CDATA section; both are encoded as UTF-8.
      output.write(new StringBuffer().append("    <name id=\"").append(GpxFormat.escape(w.details.getDescription())).append("\"><![CDATA[").append(w.details.getName()).append("]]></name>\r\n").toString().getBytes("UTF-8"));
      output.write(new StringBuffer().append("    <coord lat=\"").append(w.formatLatitude(4)).append("\" lon=\"").append(w.formatLongitude(4)).append("\"/>\r\n").toString().getBytes());
      // type holds IconSet's symbol name for the category, the same value GPX puts in sym.
      output.write(new StringBuffer().append("    <type>").append(IconSet.getSymbolName(w.getCategory())).append("</type>\r\n").toString().getBytes());
      output.write("  </waypoint>\r\n".getBytes());
    }
    catch(IOException ioe)
    {
      Log.log("FAILED writing loc waypoint data!");
      Log.log(ioe.toString());
    }
  }

  public final void end(OutputStream output)
  {
    try
    {
      output.write("</loc>\r\n".getBytes());
    }
    catch(IOException ioe)
    {
      Log.log("FAILED writing loc tail!");
      Log.log(ioe.toString());
    }
  }
}
