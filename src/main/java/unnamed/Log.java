/*
 * Sends log messages to three outputs: standard output, a file on the first writable file-system
 * root, and a short on-screen buffer that paint draws. Each message is wrapped to the screen
 * width, and the buffer is trimmed to the lines that fit the screen height. paint refreshes these
 * limits from Screen, so text logged before the first paint uses 128 by 128. Failures inside
 * logging are caught and reported through logException.
 */
package unnamed;

import java.io.PrintStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Log {
	private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Holds at most 30 wrapped lines, oldest first; lineCount is the number in use.
	 */
	private static String[] logLines = new String[30];
	private static int lineCount = 0;
	private static int maxWidth = 128;
	private static int maxHeight = 128;
	
	private static PrintStream printStream = null;
	private static boolean logOpened = false;

	public static void log(String s) {
		try {
		if (System.out!=null) {
			System.out.println(s);
			System.out.flush();
		}
		if (s==null) {
			return;
		}
		String origS = s;
		openLogFile();
		if (printStream!=null) {
			try {
				printStream.println(origS);
			} catch (Exception ex) { }
		}
		// Wrap the text into lines that fit the screen width
		while (s.length()>0) {
			int l = s.length();
			// Finds the longest prefix that fits maxWidth by dropping one character at a time.
			while (font.substringWidth(s, 0, l)>maxWidth) {
				l--;
			}
			// A full array drops its oldest line first
			if (lineCount == logLines.length) System.arraycopy(logLines, 1, logLines, 0, --lineCount);
			logLines[lineCount++] = s.substring(0, l);
			s = s.substring(l);
			if (s.length()>0) {
				// Continuation lines start with a space, so a wrapped message stays visibly
				// indented.
				s = " "+s;
			}
		}
		// Drop the oldest lines that no longer fit the screen height
		while (lineCount > (maxHeight/font.getHeight()-2)) {
			lineCount--;
			for (int i = 0; i < lineCount;) {
				logLines[i] = logLines[++i];
			}
		}
		} catch (Throwable t) {
			logException(t);
		}
	}

	public static void paint(final Graphics g) {
		g.setFont(font);
		g.setColor(0xC3, 0, 0);
		maxWidth = Screen.width;
		maxHeight = Screen.height;
		for (int i = 0; i < lineCount;) {
			g.drawString(logLines[i], 1, (1+i++)*font.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void logException(final Throwable ex) {
		log(ex.toString());
		if (ex.getMessage() != null) {
			log(ex.getMessage());
		}
		if (System.out!=null) {
			ex.printStackTrace();
		}
	}

	/**
	 * The search runs only once: logOpened is set even when no root could be written, so later
	 * calls go only to the console and the screen. The file name includes the current time.
	 */
	private synchronized static void openLogFile() {
		if (!logOpened) {
			try {
				Enumeration e = FileSystemRegistry.listRoots();
				while (e.hasMoreElements()) {
					String root = (String) e.nextElement();
					FileConnection fc = null;
					try {
						String url = "file:///" + root + "/appdebug"+System.currentTimeMillis()+".log";
						fc = (FileConnection)Connector.open(url, Connector.READ_WRITE);
						if (fc.canWrite()) {
							if (!fc.exists()) {
								fc.create();
							}
							printStream = new PrintStream(fc.openOutputStream());
							break;
						}
						fc.close();
						} catch (Exception ex1) {
						try { if (fc != null) fc.close(); } catch (Exception ex2) { }
						continue;
					}
				}
			} catch (Exception ex) {
			}
		}
		logOpened = true;
	}

}
