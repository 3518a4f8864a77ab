/*
 * Runs a Bluetooth device inquiry as soon as it is constructed, adding each device it finds to a
 * menu as an item labelled with its address, and relabelling the items with the devices' friendly
 * names once the inquiry ends. A later call to startServiceSearch with a chosen item searches that
 * device for the service picked by the type given at construction. The resulting connection URL
 * reaches the listener when the search completes. If the search cannot start, a URL is built by
 * hand and reported at once. The static inquiring flag is shared by all instances.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * Bluetooth device and service discovery
 * 
 *
 */
public final class BluetoothDiscovery implements DiscoveryListener {
	
	/**
	 * Service UUIDs searched for: SPP_UUIDS for type 1, OBEX_UUIDS for type 5, SYNC_UUIDS for type
	 * 10.
	 */
	private static UUID[] SPP_UUIDS = {new UUID(0x1101)};
	private static UUID[] OBEX_UUIDS = {new UUID(0x1105)};
	private static UUID[] SYNC_UUIDS = {new UUID("223f2f70653211de8a390800200c9a66", false)};
	private RemoteDevice remoteDevice;
	private LocalDevice localDevice;
	private DiscoveryAgent agent;
	/**
	 * Chooses the service search: 1, 5 or 10; any other value starts no search and reports
	 * nothing.
	 */
	private int type;
	private String url = "";
	private ConnectionUrlListener listener = null;
	private Menu resultSink;

	private Vector devices = new Vector();

	/**
	 * Static, so it reflects the most recent inquiry of any instance; set before the inquiry
	 * starts and cleared on failure or completion.
	 */
	private static boolean inquiring = false;
	private String logPrefix;

	public BluetoothDiscovery(Menu resultSink, final int type, final ConnectionUrlListener listener) {
		this.resultSink = resultSink;
		this.type = type;
		this.listener = listener;
		
		// Types other than 1 and 10 leave logPrefix null, so their log lines begin with the text
		// null.
		switch (type) {
		case 1:
			this.logPrefix = "[TYPE_SPP]";
			break;

		case 10:
			this.logPrefix = "[TYPE_SYNC]";
			break;
		}
		
		Log.log(logPrefix + "BT inquiry start ");
		try {
			// Set before the calls so that if any of them throws, the catch clears it again.
			inquiring = true;
			this.localDevice = LocalDevice.getLocalDevice();
			this.agent = this.localDevice.getDiscoveryAgent();
			this.agent.startInquiry(DiscoveryAgent.GIAC, this);
		} catch (Exception e) {
			inquiring = false;
			Log.log(logPrefix + "BT ERROR [Bt]: " + e);
		}
	}

	private LabelItem deviceAt(final int index) {
		return (LabelItem) this.devices.elementAt(index);
	}

	/**
	 * Start Service Search
	 * @param item
	 */
	public final void startServiceSearch(MenuItem item) {
		// The item's data must be a RemoteDevice, as deviceDiscovered stores it; the device is
		// kept for the fallback URL in servicesDiscovered.
		RemoteDevice device = (RemoteDevice) item.getData();
		remoteDevice = device;
		
		try {
			switch (this.type) {
			case 1:
				Log.log(this.logPrefix + "BT service: BT-SPP");
				try {
					this.agent.searchServices(null, SPP_UUIDS, device, this);
				} catch (Exception e) {
					Log.log(this.logPrefix + "BT ERROR [startServiceSearch]: " + e);
					Log.log(this.logPrefix + "trying to construct url address manually:");
					this.url = new StringBuffer("btspp://").append(device.getBluetoothAddress()).append(":1;authenticate=false;encrypt=false;master=false;").toString();
					if (this.listener != null)
						this.listener.onConnectionUrl(this.url, this.type);
				}
				break;

			case 5:
				Log.log(this.logPrefix + "BT service: BT-OBEX");
				try {
					this.agent.searchServices(null, OBEX_UUIDS, device, this);
				} catch (Exception e) {
					Log.log(this.logPrefix + "BT ERROR [startServiceSearch]: " + e);
					Log.log(this.logPrefix + "trying to construct url address manually:");
					this.url = new StringBuffer("btgoep://").append(device.getBluetoothAddress()).append(":5;authenticate=false;encrypt=false;master=false;").toString();
					if (this.listener != null)
						this.listener.onConnectionUrl(this.url, this.type);
				}
				break;

			case 10:
				Log.log(this.logPrefix + "BT service: BT-SYNC");
				try {
					this.agent.searchServices(null, SYNC_UUIDS, device, this);
				} catch (Exception e) {
					Log.log(this.logPrefix + "BT ERROR [startServiceSearch]: " + e);
					Log.log(this.logPrefix + "trying to construct url address manually:");
					// The UUID's string form takes the place of the channel number in this URL.
					this.url = new StringBuffer("btspp://").append(device.getBluetoothAddress()).append(":").append(SYNC_UUIDS[0]).append(";authenticate=false;encrypt=false;master=false;").toString();
					if (this.listener != null)
						this.listener.onConnectionUrl(this.url, this.type);
				}
				break;
			}
		} catch (Exception e) {
			Log.logException(e);
		}
	}

	public final void deviceDiscovered(RemoteDevice device, DeviceClass dc) {
		try {
			Log.log(this.logPrefix + "BT device: " + device.getBluetoothAddress());
			// The address is the label until inquiryCompleted replaces it with the friendly name.
			LabelItem item = new LabelItem(device, 0, device.getBluetoothAddress());
			this.devices.addElement(item);
			this.resultSink.addItem(item);
		} catch (Exception e) {
			Log.log(this.logPrefix + "BT ERROR [deviceDiscovered]: " + e);
		}
	}

	public final void inquiryCompleted(int discType) {
		for (int i = 0; i < this.devices.size(); i++) {
			try {
				// getFriendlyName(true) queries the remote device; on IOException the item keeps
				// its address label and the menu is not marked dirty for it.
				this.deviceAt(i).setText(((RemoteDevice) this.deviceAt(i).getData()).getFriendlyName(true));
				this.resultSink.markDirty();
			} catch (IOException e) {
			}
		}
		inquiring = false;

		Log.log("BT inquiry completed");
	}

	public final void servicesDiscovered(final int transId, final ServiceRecord[] services) {
		// Only the first record is used; the URL asks for no authentication or encryption and does
		// not require master role.
		this.url = services[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
		if (this.url == null) {
			Log.log(this.logPrefix + "error getting url, trying to construct url address manualy:");
			// The fallback is the OBEX form on channel 5 for an OBEX search, else the SPP form on channel 1.
			this.url = new StringBuffer(this.type == 5 ? "btgoep://" : "btspp://").append(this.remoteDevice.getBluetoothAddress()).append(this.type == 5 ? ":5" : ":1").append(";authenticate=false;encrypt=false;master=false;").toString();
		}
	}

	public final void serviceSearchCompleted(final int transID, final int respCode) {
		Log.log(this.logPrefix + "BT serviceSearchCompleted");
		// Reports the URL only when this search found a service, so never the initial "" or the
		// URL of a device searched before.
		if (this.listener != null && respCode == DiscoveryListener.SERVICE_SEARCH_COMPLETED)
			this.listener.onConnectionUrl(this.url, this.type);
	}
	
	/**
	 * Lets callers check whether an inquiry is still running.
	 */
	public static boolean isInquiring(){
		return inquiring;
	}
}
