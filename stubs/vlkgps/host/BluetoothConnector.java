// Stand-in for the phone's Generic Connection Framework schemes that MicroEmulator lacks:
// btspp: and btgoep: (JSR-82 Bluetooth, handed to BlueCove) and comm: (the serial port, see
// SerialPort). Loaded by MicroEmulator with "--impl vlkgps.host.BluetoothConnector".
//
// Also sets microedition.commports to "COM1" when it is not set, so the MIDlet lists a port.
package vlkgps.host;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorDelegate;

import com.intel.bluetooth.MicroeditionConnector;

public final class BluetoothConnector implements ImplementationInitialization, ConnectorDelegate {

	public void registerImplementation(Map parameters) {
		ImplFactory.registerGCF("btspp", this);
		ImplFactory.registerGCF("btgoep", this);
		ImplFactory.registerGCF("comm", this);
		String ports = System.getProperty("microedition.commports");
		if (ports == null) {
			ports = "COM1";
			System.setProperty("microedition.commports", ports);
		}
		// MIDlets loaded by MicroEmulator's own class loader read properties from here.
		MIDletSystemProperties.setProperty("microedition.commports", ports);
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	public Connection open(String name) throws IOException {
		return open(name, Connector.READ_WRITE, false);
	}

	public Connection open(String name, int mode) throws IOException {
		return open(name, mode, false);
	}

	public Connection open(String name, int mode, boolean timeouts) throws IOException {
		if (name.startsWith("comm:")) {
			return new SerialPort(name);
		}
		return MicroeditionConnector.open(name, mode, timeouts);
	}

	public DataInputStream openDataInputStream(String name) throws IOException {
		return ((InputConnection) open(name, Connector.READ)).openDataInputStream();
	}

	public DataOutputStream openDataOutputStream(String name) throws IOException {
		return ((OutputConnection) open(name, Connector.WRITE)).openDataOutputStream();
	}

	public InputStream openInputStream(String name) throws IOException {
		return openDataInputStream(name);
	}

	public OutputStream openOutputStream(String name) throws IOException {
		return openDataOutputStream(name);
	}
}
