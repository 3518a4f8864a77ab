/*
 * Lets ConfigFile serialize, restore and reset a settings object.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public interface Localizable {
	
	public void write(DataOutputStream os);
	
	public boolean read(DataInputStream is);

	public void resetToDefaults();
}
