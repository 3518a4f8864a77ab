// Stand-in for the Bluetooth air around the phone: BlueCove's emulator server plus the three
// stand-in devices (NmeaGpsDevice, ObexReceiver, SyncPeer), each an emulated device of its own
// with a fixed address and friendly name.
//
//   java -cp target/classes:$(cat target/classpath.txt) vlkgps.host.Air [--no-devices]
//
// starts the server on port 8090 (property bluecove.emu.rmiRegistryPort) and the devices, and
// prints the properties another JVM (the MIDlet's) joins with. startInProcess() does the same
// inside a test JVM, where all other threads (the MIDlet's) then share one emulated phone.
package vlkgps.host;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.emu.EmuServer;

public final class Air {
	public static final String GPS_ADDRESS = "0B1000000011";
	public static final String OBEX_ADDRESS = "0B1000000012";
	public static final String SYNC_ADDRESS = "0B1000000013";
	/** The first free address, taken by the phone when it is the only device without one. */
	public static final String PHONE_ADDRESS = "0B1000000000";
	private static final String PORT = "bluecove.emu.rmiRegistryPort";
	private static boolean configured;

	private Air() {
	}

	public static void main(String[] args) throws Exception {
		configure();
		if (System.getProperty("java.rmi.server.hostname") == null) {
			System.setProperty("java.rmi.server.hostname", "localhost");
		}
		String port = System.getProperty(PORT, "8090");
		EmuServer.main(new String[] {"--port", port});
		if (!(args.length > 0 && args[0].equals("--no-devices"))) {
			EmulatedDevice[] devices = {new NmeaGpsDevice(), new ObexReceiver(), new SyncPeer()};
			for (int i = 0; i < devices.length; i++) {
				new Thread(devices[i], devices[i].toString()).start();
			}
			for (int i = 0; i < devices.length; i++) {
				if (!devices[i].waitReady(15000)) throw new IOException("device not ready: " + devices[i]);
			}
		}
		System.out.println("Air ready on port " + port + ". Join with: -Dbluecove.stack=emulator"
				+ " -Dbluecove.emu.rmiRegistryHost=localhost -D" + PORT + "=" + port);
	}

	/**
	 * Names the devices in the emulator configuration (with a 4 s inquiry), unless the property
	 * bluecove.emulator.properties names a file already. Must run before the server starts in
	 * this JVM.
	 */
	public static synchronized void configure() throws IOException {
		if (configured || System.getProperty("bluecove.emulator.properties") != null) return;
		File file = File.createTempFile("bluecove-emulator", ".properties");
		file.deleteOnExit();
		FileWriter out = new FileWriter(file);
		out.write("deviceInquiryDuration=4\n" + PHONE_ADDRESS + ".deviceName=Phone\n"
				+ GPS_ADDRESS + ".deviceName=NMEA GPS\n" + OBEX_ADDRESS + ".deviceName=OBEX Receiver\n"
				+ SYNC_ADDRESS + ".deviceName=Sync PC\n");
		out.close();
		System.setProperty("bluecove.emulator.properties", file.getPath());
		configured = true;
	}

	/**
	 * Starts the server inside this JVM, then a phone device (the first free address,
	 * PHONE_ADDRESS in a fresh JVM) that every
	 * thread without a device of its own uses (MicroEmulator's and the MIDlet's), then the given
	 * devices, each on a new stack, and waits until they serve.
	 * @return the phone's local device
	 */
	public static LocalDevice startInProcess(EmulatedDevice[] devices) throws IOException {
		configure();
		System.setProperty(PORT, "0");
		EmulatorTestsHelper.startInProcessServer();
		final LocalDevice[] phone = new LocalDevice[1];
		final IOException[] error = new IOException[1];
		Thread t = new Thread("Phone stack") {
			public void run() {
				try {
					EmulatorTestsHelper.useThreadLocalEmulator();
					BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
					phone[0] = LocalDevice.getLocalDevice();
				} catch (IOException e) {
					error[0] = e;
				}
			}
		};
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			throw new IOException("interrupted");
		}
		if (error[0] != null) throw error[0];
		for (int i = 0; i < devices.length; i++) {
			EmulatorTestsHelper.runNewEmulatorStack(devices[i]);
		}
		for (int i = 0; i < devices.length; i++) {
			if (!devices[i].waitReady(10000)) throw new IOException("device not ready: " + devices[i]);
		}
		return phone[0];
	}

	/**
	 * Gives the current thread its own emulated device with this address, dropping one that it
	 * may have (such as the one EmulatorTestsHelper.runNewEmulatorStack made).
	 */
	public static LocalDevice useDevice(String address) throws BluetoothStateException {
		BlueCoveImpl.useThreadLocalBluetoothStack();
		BlueCoveImpl.shutdownThreadBluetoothStack();
		BlueCoveImpl.setConfigProperty("bluecove.stack", "emulator");
		BlueCoveImpl.setConfigProperty("bluecove.deviceAddress", address);
		BlueCoveImpl.getThreadBluetoothStackID();
		return LocalDevice.getLocalDevice();
	}

	/** Starts a worker thread on the current thread's emulated device. */
	public static Thread fork(final Runnable work, String name) {
		final Object stack = BlueCoveImpl.getCurrentThreadBluetoothStackID();
		Thread t = new Thread(new Runnable() {
			public void run() {
				if (stack != null) BlueCoveImpl.setThreadBluetoothStackID(stack);
				work.run();
			}
		}, name);
		t.setDaemon(true);
		t.start();
		return t;
	}
}
