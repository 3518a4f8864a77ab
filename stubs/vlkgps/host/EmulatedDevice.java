// Stand-in part: the common frame of the stand-in Bluetooth devices on BlueCove's emulated air.
// run() takes the device's own emulated adapter (fixed address, named by Air's configuration)
// and serves until the thread ends; waitReady tells when its service is published.
package vlkgps.host;

public abstract class EmulatedDevice implements Runnable {
	private final String address;
	private boolean ready;

	protected EmulatedDevice(String address) {
		this.address = address;
	}

	public final void run() {
		try {
			Air.useDevice(address);
			serve();
		} catch (Exception e) {
			System.out.println(this + " stopped: " + e);
		}
	}

	/** Publishes the service, calls ready(), then accepts connections. */
	protected abstract void serve() throws Exception;

	protected final synchronized void ready() {
		ready = true;
		notifyAll();
		System.out.println(this + " ready at " + address);
	}

	public final synchronized boolean waitReady(long millis) throws java.io.IOException {
		long end = System.currentTimeMillis() + millis;
		try {
			while (!ready && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
		} catch (InterruptedException e) {
			throw new java.io.IOException("interrupted");
		}
		return ready;
	}

	public final String getAddress() {
		return address;
	}
}
