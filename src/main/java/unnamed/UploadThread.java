/*
 * Background thread that finds a nearby Bluetooth device offering one sync service, connects to it
 * and serves its requests. run starts a device inquiry. The discovery callbacks, which arrive on
 * other threads, search the found devices one by one for the service and store its URL in
 * connectionUrl, which run polls every second. Once connected, run reads framed requests (an int
 * type, an int length and a body) and answers them by storing a waypoint, streaming record stores
 * or deleting tracks. requestStop ends the waits and the loop; run then closes the streams and
 * unchecks statusBox, which shows the connection state.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import sk.galvatro.gpsdb.Waypoint;
import sk.galvatro.gpsdb.WaypointDatabase;

public final class UploadThread extends Thread implements DiscoveryListener {
	
    private String connectionUrl = null;
    private DiscoveryAgent discoveryAgent;
    private static UUID[] serviceUuids = new UUID[]{
		new UUID("223f2f70653211de8a390800200c9a66", false)	// Bluetooth Sync service
	};
    
    /**
     * Filled by deviceDiscovered during the inquiry and walked by searchIndex, which marks the
     * device being searched.
     */
    private Vector foundDevices = new Vector(); 
    private int searchIndex;
    
    private WaypointDatabase gpsDb;
    private CheckBoxItem statusBox;
    private StreamConnection connection;
	private boolean connected;
	private DataInputStream input;
	private DataOutputStream output;
	/**
	 * Volatile because requestStop runs on another thread while run reads the flag in each wait
	 * loop.
	 */
	private volatile boolean stopRequested;

	public UploadThread(WaypointDatabase gpsDb, TrackFile trackFile, CheckBoxItem statusBox) {
		super();
        this.gpsDb = gpsDb;
        this.statusBox = statusBox;
	}

	public final void run() {
		try {
			try {
				Log.log("Start Discovery");
				discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
				discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
			} catch (BluetoothStateException ex) {
				Log.logException(ex);
				discoveryAgent.cancelInquiry(this);
			}
			
			// Waits for servicesDiscovered to set the URL. If the inquiry ends abnormally, only
			// requestStop ends this wait.
			while (connectionUrl==null && !stopRequested) {
				try { 
					Thread.sleep(1000); 
				} catch (InterruptedException ex) {
					Log.logException(ex);
				}
			}
			
			if (connectionUrl!=null && !stopRequested) {
				try {
					connection = (StreamConnection)Connector.open(
							connectionUrl, Connector.READ_WRITE, true);
					input = ((InputConnection)connection).openDataInputStream();
					output = ((OutputConnection)connection).openDataOutputStream();
					connected = true;
					statusBox.setChecked(true);
				} catch (Exception ex2) {
					Log.log("BTSPP error connecting to Sync");
					Log.log(ex2.toString());
					try { Thread.sleep(10000); } catch (Exception e2){}
					statusBox.setChecked(false);
					connected = false;
				}
			}
			
			Log.log("Connected "+connected+" "+stopRequested);
			
			while (connected && !stopRequested) {
				try {
					// Polling available instead of blocking in readInt lets the loop notice
					// requestStop within about 100 ms.
					while (input.available() == 0 && connected && !stopRequested) { 
	                	try { Thread.sleep(100); } catch (Exception e) { }
	                }
	                
					Log.log("Starting MSG");
					int msgType = input.readInt();
					Log.log("Read MsgType "+ msgType);
					int msgLen = input.readInt();
					Log.log("Read MsgLen "+ msgLen);

					// A negative length would make the allocation throw an unchecked exception
					// that ends the session. As an IOException, it is instead answered with code
					// 1, and the loop goes on.
					if (msgLen < 0) {
						throw new IOException("Invalid message length " + msgLen);
					}

					byte[] msgBytes = new byte[msgLen];
					
	                // Read the whole message body
	                input.readFully(msgBytes);
	                
					// Replies from sendMessage carry code 2 with a result text or code 1 with an
					// error text. Types 4 and 5 stream the stores whose names end in tr or wp.
					switch (msgType) {
					case 0: // greeting
						Log.log("Connected to : "+new String(msgBytes));
						sendMessage(2, "");
						break;
						
					case 3: // add a waypoint
						Waypoint wpt = new Waypoint(msgBytes, -1);  
						gpsDb.configure(false, true);
						gpsDb.saveWaypoint(wpt);
						sendMessage(2, "Added "+wpt.getDetails().getName());
						break;
						
					case 4:
						sendRecordStores("tr");
						break;
						
					case 5:
						sendRecordStores("wp");
						break;
						
					case 6:
						removeTracks();
						break;
						
					default:
						sendMessage(1, "Unknown MSG");
						break;
					}
				} catch (IOException ex) {
					Log.logException(ex);
					sendMessage(1, ex.toString());
				}
			}
		} catch (Throwable th) {
			Log.logException(th);
		}
		try {
			// the output stream goes last, as its flush fails on a link the peer has dropped
			if (connection != null) connection.close();
			if (input != null) input.close();
			if (output != null) output.close();
		} catch (IOException ex) {
			Log.logException(ex);
		}
		statusBox.setChecked(false);
	}

	/**
	 * Frames a reply as an int code followed by a modified-UTF string, and flushes so the peer
	 * gets it at once.
	 */
	private void sendMessage(int code, String details) throws IOException {
		output.writeInt(code);
		output.writeUTF(details);
		output.flush();
	}
	
	/**
	 * Deletes every record store whose name ends in .tr and reports with code 2; a failure is
	 * reported with code 1 instead.
	 */
	private void removeTracks() {
		try {
			String[] rsNames = RecordStore.listRecordStores();
			Log.log("Remove "+rsNames.length);
			for (int i = 0; i < rsNames.length; i++) {
				String rsName = rsNames[i];
				if (rsName.endsWith(".tr")) {
					RecordStore.deleteRecordStore(rsName);
				}
			}
			sendMessage(2, "Removed "+rsNames.length);
		} catch (Exception ex) {
			Log.logException(ex);
			try {
				sendMessage(1, ex.toString());
			} catch (IOException ex2) {
				Log.logException(ex2);
			}
		}
	}	
	
    /**
     * Uses a different framing from sendMessage: int 9 and the number of matching stores, then for
     * each store int 7, the name length and the name in UTF form, an int 8 with length and bytes
     * for each record, and int 2. A final int 2 closes the reply. A store that fails midway gets a
     * code-1 message and no closing 2.
     */
    private void sendRecordStores(String filter) {
    	try {
    		Log.log("Sending Recordstores "+filter);
	        DataOutputStream dout = new DataOutputStream(output);
	
	        String[] rsNames = RecordStore.listRecordStores();
	        int count = 0;
	        for (int i = 0; i < rsNames.length; i++) {
	            // Counts first because the peer receives the number of stores before any of them.
	            if (rsNames[i].endsWith(filter)) count++;
	        }
	        dout.writeInt(9);
	        dout.writeInt(count);
		
	        // Try to open each recordstore and get its information 
	        for (int i = 0; i < rsNames.length; i++) {
	            String rsName = rsNames[i];
	            if (!rsName.endsWith(filter)) {
	                continue;
	            }
	    		Log.log("Sending Recordstore "+rsName);
	            
	            dout.writeInt(7);
	            dout.writeInt(rsName.length());
	            dout.writeUTF(rsName);
	            dout.flush();
	            
	            try {
	                RecordStore rs = RecordStore.openRecordStore( rsName, true );
	                int recordsNum = rs.getNumRecords();
	                byte[] recData;
	                Log.log("Number of records "+recordsNum+":"+rs.getLastModified());
	                
	                // With a null filter and comparator the order is unspecified, so the header is
	                // identified by its record id, not its position.
	                RecordEnumeration recEnum = rs.enumerateRecords(null, null, false);
	                while (recEnum.hasNextElement()) {
	                	int recId = recEnum.nextRecordId();
	                	recData = rs.getRecord(recId);
	                	// record 1 of a track store is its header, not a point
	                	if (recId == 1 && filter.equals("tr")) {
	                		Log.log(new String(recData));
	                		continue;
	                	}
	                    	System.out.println("Writing Record");
	                        dout.writeInt(8);
	                        dout.writeInt(recData.length);
	                        dout.write(recData); 
	                }
	                recEnum.destroy();
	        		
	                rs.closeRecordStore();
	                
	                dout.writeInt(2);
	            } catch (Exception ex1) { 
	            	Log.logException(ex1);
	        		sendMessage(1, ex1.toString());
	            }
	        }
	        dout.writeInt(2);
	        dout.flush();
    	} catch (Exception ex) {
    		Log.logException(ex);
    		// the reply is broken off, so the session ends
    		connected = false;
    	}
    }
    
    /**
     * Keeps every discovered device, whatever its class; the service search later finds which ones
     * offer the service.
     */
    public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
    	try {
			Log.log("BT service: BT-SYNC found "+
					deviceClass.getMajorDeviceClass()+"."+deviceClass.getMinorDeviceClass());
			
			foundDevices.addElement(remoteDevice);
    	} catch (Throwable th) {
    		Log.logException(th);
    	}
    }
    
    /**
     * Only a normal completion starts the service searches. A cancelled or failed inquiry leaves
     * connectionUrl null, so run keeps waiting.
     */
    public final void inquiryCompleted(int discType) {
 		try {
 			Log.log("Sync Client Inquiry Completed : "+discType);
 	        if (discType == DiscoveryListener.INQUIRY_COMPLETED) {
 	        	searchIndex = 0;
 	        	searchNextDevice();
 	        } else {
 	        	Log.log("Sync Client Finished ");
 	        }
 		} catch (Throwable th) {
 			Log.logException(th);
 		}
   }
    
    /**
     * Starts the search for the device at searchIndex; a device whose search fails to start is
     * skipped. Since each completion starts the next search, only one search runs at a time, and
     * the chain stops after the last device.
     */
    private void searchNextDevice() {
    	while (true) {
   			RemoteDevice remoteDev;
                try {
                		if (searchIndex >= foundDevices.size()) {
                			break;
                		}
   				remoteDev = (RemoteDevice) foundDevices.elementAt(searchIndex);
                	Log.log("Searching "+remoteDev.getFriendlyName(true));
   				discoveryAgent.searchServices(null, serviceUuids, remoteDev, this);
                	break;
   			} catch (Exception ex) {
                	Log.log("BT ERROR [startServiceSearch]  "+searchIndex+" "+foundDevices.size());
                	Log.logException(ex);
   				searchIndex++;
   			}
    	}
    }
    
    /**
     * Searches go on through the remaining devices even after a URL is set, and run connects to
     * whichever URL the field holds when its poll wakes.
     */
    public final void serviceSearchCompleted(int transID, int respCode) {
    	try {
	    	Log.log("BT serviceSearchCompleted "+searchIndex+" "+foundDevices.size());
	    	searchIndex++;
	    	searchNextDevice();
    	} catch (Throwable th) {
    		Log.logException(th);
    	}
    }
    
    public final void servicesDiscovered(int transID, final ServiceRecord[] servRecord) {
    	try {
    	Log.log("BT servicesDiscovered "+transID+" "+servRecord.length);
		for (int i = 0; i < servRecord.length; i++) {
        		try {
        			// Asks for an authenticated, encrypted link; with several matching records,
        			// the last readable one wins.
        			connectionUrl = servRecord[i].getConnectionURL(ServiceRecord.AUTHENTICATE_ENCRYPT, false);
        			Log.log(connectionUrl);
        		} catch (Exception ex) {
                	Log.log("BT ERROR [servicesDiscovered]: "+ex);
                }
        } 
    	} catch (Throwable th) {
        Log.log("BT ERROR [servicesDiscovered]: "+th);
    	}
    }

	public final void requestStop(boolean saveForm) {
		// Only sets the flag, so a connect or read already blocking is not interrupted.
		stopRequested = true;
	}
	
}
