package sk.galvatro.gpsdb;

public abstract class ExportTask
implements Runnable
{
  protected Exporter source;
  protected String folder;
  protected String fileName;
  private Thread worker = null;

  /**
   * Starts a worker only when ImportProgress.isIdle() is true, and clears that flag until run()
   * sets it again. Otherwise nothing happens.
   */
  public ExportTask(final Exporter exporter, final String aFolder, final String aName)
  {
    if(ImportProgress.isIdle())
    {
      ImportProgress.setIdle(false);
      source = exporter;
      folder = aFolder;
      fileName = aName;
      worker = new Thread(this);
      worker.start();
      worker.setPriority(Thread.MIN_PRIORITY);
    }
  }
}
