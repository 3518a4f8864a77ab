package sk.galvatro.gpsdb;

import javax.microedition.io.Connector;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;

import unnamed.Log;

public final class ObexExportTask
extends ExportTask
{
  public ObexExportTask(final Exporter exporter, final String aFolder, final String aName)
  {
    super(exporter, aFolder, aName);
  }

  public final void run()
  {
    try
    {
      // Here folder holds the OBEX connection string passed to Connector.open, not a directory.
      Log.log(folder);
      try
      {
        // Only a missing class switches to the fallback. A failure during the generic transfer
        // goes to the outer catch and is not retried.
        Class.forName("javax.obex.ClientSession");
        Log.log("..using generic obex");

        ClientSession cg;
        Operation op;
        HeaderSet hs;

        cg = (ClientSession)Connector.open(folder);
        hs = cg.createHeaderSet();
        // The put sends the header set made above, with name and type added to it: a header set
        // must come from createHeaderSet, not from connect.
        cg.connect(hs);

        hs.setHeader(HeaderSet.NAME, new StringBuffer().append(fileName).append(source.getName()).toString());
        hs.setHeader(HeaderSet.TYPE, "text");

        op = cg.put(hs);

        source.export(op.openOutputStream());

        op.close();
        cg.disconnect(null);
        cg.close();
      }
      catch(ClassNotFoundException e)
      {
        // no javax.obex on this device, fall back to the bundled avetana OBEX stack
        Log.log("..using avetana obex");
        unnamed.AvetanaClientSession session;
        unnamed.AvetanaHeaderSet hs;
        unnamed.AvetanaOperation op;

        session = (unnamed.AvetanaClientSession)unnamed.AvetanaConnector.open(folder);
        hs = session.connect(session.createHeaderSet());
        // header ids: 1 = name, 66 = type
        hs.setHeader(1, new StringBuffer().append(fileName).append(source.getName()).toString());
        hs.setHeader(66, "text");

        op = session.put(hs);
        source.export(op.openOutputStream());
        op.close();
        session.disconnect(null);
        session.close();
      }
    }
    catch(Exception e)
    {
      Log.log(new StringBuffer().append("EXPORT ").append(e).toString());
    }
    // Reached after success or any Exception, so the next export can start.
    ImportProgress.setIdle(true);
  }
}
