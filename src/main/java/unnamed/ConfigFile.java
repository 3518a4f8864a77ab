/*
 * Loads and saves a settings object through a record store of the given name, keeping the
 * serialized settings in record 1. The constructor reads them into the handler at once, and save
 * writes the handler's current output back. Both hold one lock shared by all instances, so loads
 * and saves of different stores never overlap. Failures are logged rather than thrown.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ConfigFile {
	private static Object lock = new Object();
    private Localizable handler;
	private String storeName;
	
	public ConfigFile(final String storeName, final Localizable handler) {
		this.storeName = storeName;
		this.handler = handler;

    	try {
			synchronized (lock) {
	    		Log.log("loading: "+storeName);
	    		try {
	    			RecordStore rs = RecordStore.openRecordStore(storeName, true);
	            	// An empty store means first start, so defaults are applied. A read that
	            	// returns false is only logged, and the handler keeps whatever state read
	            	// left.
	            	if (rs.getNumRecords() > 0) {
	                	byte[] data = rs.getRecord(1);
	                	ByteArrayInputStream bai = new ByteArrayInputStream(data);
	                	DataInputStream is = new DataInputStream(bai);
	                	boolean ok = handler.read(is);
	                	if (!ok) {
	                		Log.log("..new version, using default settings");
	                	}
	            	} else {
	            		Log.log("..first start, using default settings");
	            		handler.resetToDefaults();
	            	}
	            	rs.closeRecordStore();
	            } catch (RecordStoreException ex1) {
	                Log.log("..failed:"+ex1);
	            }
	    	} /* synchronized */
    	} catch (Exception ex) {
    		Log.logException(ex);
    	}
    }

	public final void save() {
		try {
			synchronized (lock) {
	    		Log.log("saving: "+storeName);
	    		try {
	    			RecordStore rs = RecordStore.openRecordStore(storeName, true);
	        	    ByteArrayOutputStream os = new ByteArrayOutputStream();
	               	handler.write(new DataOutputStream(os));
	               	byte[] data = os.toByteArray();
	           		// A new store has no record yet, so the first save adds one, which the record
	           		// store numbers 1. Later saves overwrite that record.
	           		if (rs.getNumRecords() <= 0) {
	               		rs.addRecord(data, 0, data.length);
	           		} else {
	               		rs.setRecord(1, data, 0, data.length);
	           		}
	       	   		rs.closeRecordStore();
	            } catch (RecordStoreException ex1) {
	               	Log.log("..failed:"+ex1);
	            }
			} /* synchronized */
    	} catch (Exception ex) {
    		Log.logException(ex);
    	}
	}
}
