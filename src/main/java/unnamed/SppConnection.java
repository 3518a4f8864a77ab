package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

/**
 * BlueTooth connection
 * 
 *
 */
public final class SppConnection implements Localizable, Runnable {
	
	private String url = "";
	private boolean autoConnect = false;
	/**
	 * BTSPP Connected
	 */
	private boolean connected = false;
	private ConfigFile configFile;
	private boolean stopRequested = false;
	private ByteHandler handler = null;
	private StreamConnection connection;
	private InputStream input;
	private OutputStream output;
	private boolean running = true;
	/**
	 * Static, so at most one reader thread runs across all instances. startThread does nothing
	 * while it is set.
	 */
	private static Thread thread = null;
	

	/**
	 * BT thread init
	 * 
	 * @param handler
	 */
	public final void open(final ByteHandler handler) {
		this.handler = handler;
		Log.log("BTSPP started");

		this.configFile = new ConfigFile(handler.getStreamName(), this);
		startThread();
	}

	/**
	 * stops the bluetooth thread
	 */
	public final void stop() {
		this.running = false;
		this.configFile.save();
		this.autoConnect = false;
	}

	public final void setUrl(final String url) {
		
		Log.log("BTSPP select: " + url);
		if (url != null && (url.startsWith("btspp://") || url.startsWith("comm:"))) {
			this.url = url.trim();
			// Makes a running read loop drop its current link and reconnect using the new URL.
			this.stopRequested = true;
			this.autoConnect = true;
			startThread();
		}else{
			Log.log("URL not supported ");
		}
	}

	/**
	 * starts the BT Thread
	 */
	private synchronized void startThread() {
		try {
			// A restart keeps or revives the thread that a stop is ending.
			this.running = true;
			if (thread != null) {
				return;
			}
			thread = new Thread(this, "BTSPP");
			thread.start();
			thread.setPriority(Thread.MAX_PRIORITY);
		} catch (Exception e) {
			Log.log("Error starting BTSPP-Thread");
		}
	}

	
	public final void setAutoConnect(final boolean autoConnect) {
		Log.log("Set Autoconnect : " + autoConnect);
		if (this.thread == null || !this.thread.isAlive()) {
			Log.log("BTSPP Thread not running.");
			// a stopped connection starts again when it is switched on
			if (autoConnect) startThread();
		}
		this.autoConnect = autoConnect;
		
	}

	public final void run() {
		try {
		

		while (running) {
			// Waits idle at low priority until auto-connect is on and the URL is supported, or until
			// stop() ends the thread.
			while (running && (!autoConnect || (!url.startsWith("btspp://") && !url.startsWith("comm:")))) {
				try {
					Thread.sleep(2000);
				} catch (final InterruptedException e) {
					// Still running
				}
				thread.setPriority(Thread.MIN_PRIORITY);
			}
			if (!running) break;

			Log.log("Connecting to " + url);
			try {
				connection = (StreamConnection) Connector.open(url, Connector.READ_WRITE, true);
				input = ((InputConnection) connection).openInputStream();
				output = ((OutputConnection) connection).openOutputStream();
			} catch (final Exception e) {
				Log.log("BTSPP error connecting");
				Log.logException(e);
				// A connection or input stream opened before the failure is closed before the retry.
				try {
					if (input != null) input.close();
					if (connection != null) connection.close();
				} catch (final IOException e1) {
					Log.log("BTSPP ERROR: " + e1);
				}
				try {
					// Waits 10 s before retrying a failed connection.
					Thread.sleep(10000);
				} catch (final InterruptedException e1) {
					// Still running
				}
				connected = false;
				continue;
			}
			thread.setPriority(Thread.MAX_PRIORITY);
			connected = true;
			// The stop request has taken effect, so it is cleared for the new link.
			stopRequested = false;
			Log.log("BTSPP connected : " + connected);			
			
			int c = -1;
			try {
	

				while (autoConnect && !stopRequested) {
					// Polls available() every 100 ms so that changes to autoConnect or
					// stopRequested are noticed without blocking in read().
					while (input.available() == 0 && autoConnect && !stopRequested) {
							try {
								Thread.sleep(100);
							} catch (final InterruptedException e) {
							}
					}
					c = -1;
					if (autoConnect && !stopRequested) {
					// if data available
						c = input.read();
					}
	
					if (c == -1) {
						break;
					}
					if (handler != null) {
						handler.handleByte((byte) c);
					}
				}
	
			} catch (final Exception e) {
				Log.log("BTSPP error" + e);
			}
	
			// Each resource is closed in its own try, so a failure on one still closes the rest.
			try {
				input.close();
				input = null;
			} catch (final IOException e) {
				Log.log("BTSPP ERROR: " + e);
			}
			try {
				output.close();
				output = null;
			} catch (final IOException e) {
				Log.log("BTSPP ERROR: " + e);
			}
			try {
				connection.close();
				connection = null;
			} catch (final IOException e) {
				Log.log("BTSPP ERROR: " + e);
			}
			this.connected = false;
			
			Log.log("BTSPP disconnected");
			if (autoConnect) {
				Log.log("BTSPP reconnecting...");
				try {
					Thread.sleep(2500);
				} catch (final Exception e) {
					// Still running
				}
			}
		
		}
		}catch(Exception e){
			Log.log("BTSPP Crash"  + e);
		}finally{
			// Allows startThread to create a new thread after this one ends.
			thread = null;
		}
	}

	public final void write(DataOutputStream os) {
		try {
			// Record layout is version int 1, then a boolean, then the URL in UTF. read must
			// read them in the same order.
			os.writeInt(0X01);
			os.writeBoolean(autoConnect);
			os.writeUTF(url);
		} catch (IOException e) {
			// Maybe not
		}
	}

	public final void resetToDefaults() {

	}

	public final boolean read(DataInputStream in) {
		try {
			final int version = in.readInt();
			if(version != 0X01){
				return false;
			}
			setAutoConnect(in.readBoolean());
			// Set as saved: setUrl would switch auto-connect on.
			this.url = in.readUTF();
			return true;
		} catch (IOException e) {
			// Maybe not
		}
		return false;
	}

	/**
	 * Is auto connect enabled
	 * @return
	 */
	public final boolean isAutoConnect() {
		return autoConnect;
	}

	public final boolean isConnected() {
		return connected;
	}
	/**
	 * clears a pending stop request
	 */
	public final void resetStopRequest() {
		stopRequested = false;
	}
}
