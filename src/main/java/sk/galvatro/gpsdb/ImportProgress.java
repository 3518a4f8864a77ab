package sk.galvatro.gpsdb;

/**
 * The progress and running state is static, so it is shared by every import and export.
 */
public final class ImportProgress {

	private static int progress = 0;
	private static boolean running = true;

	protected static void setProgress(int progress) {
		ImportProgress.progress = progress;
	}

	public static int getProgress() {
		return progress;
	}

	/**
	 * Progress resets to 0 both when an import or export starts and when it stops.
	 */
	protected static void setRunning(boolean running) {
		ImportProgress.running = running;
		ImportProgress.progress = 0;
	}

	public static boolean isRunning() {
		return running;
	}

}
