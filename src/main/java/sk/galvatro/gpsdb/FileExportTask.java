/*
 * Runs on the worker thread that ExportTask starts and writes the exporter's data to the file
 * folder + fileName + the exporter's name, replacing any file already there. When it finishes,
 * whether or not an exception was thrown, it sets ImportProgress idle again so that another export
 * can start.
 */
package sk.galvatro.gpsdb;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import unnamed.Log;

public final class FileExportTask
extends ExportTask
{
  public FileExportTask(final Exporter exporter, final String aFolder, final String aName)
  {
    super(exporter, aFolder, aName);
  }

  public final void run()
  {
    try
    {
      Log.log(new StringBuffer().append(folder).append(fileName).append(source.getName()).toString());
      FileConnection fc = (FileConnection)Connector.open(new StringBuffer().append(folder).append(fileName).append(source.getName()).toString(), Connector.READ_WRITE);
      // An existing file is deleted and recreated so that none of its older, longer content
      // remains after the new data.
      if(!fc.exists())
      {
        fc.create();
        Log.log("..creating file");
      }
      else
      {
        fc.delete();
        Log.log("..deleting file");
        fc.create();
        Log.log("..creating file");
      }
      fc.setWritable(true);
      Log.log("..export start");
      source.export(fc.openOutputStream());
      Log.log("..export finish");
      fc.close();
    }
    catch(Exception e)
    {
      Log.log(new StringBuffer().append("EXPORT to file ERROR ").append(e.toString()).toString());
    }
    ImportProgress.setIdle(true);
  }
}
