package sk.galvatro.gpsdb;

/**
 * The progress and idle state is static, so it is shared by every import and export.
 */
public final class ImportProgress {

	private static int progress = 0;
	private static boolean idle = true;

	protected static void setProgress(int progress) {
		ImportProgress.progress = progress;
	}

	public static int getProgress() {
		return progress;
	}

	/**
	 * Progress resets to 0 both when an import or export starts and when it stops.
	 */
	protected static void setIdle(boolean idle) {
		ImportProgress.idle = idle;
		ImportProgress.progress = 0;
	}

	public static boolean isIdle() {
		return idle;
	}

}
