/*
 * Declares a byte array with its size and setter, plus session and settings accessors.
 */
package unnamed;

public interface RecordStore2
{
        public abstract byte[] getBytes();
        public abstract void setBytes(int i, byte[] bytes);
        public abstract int size();
        public abstract SessionState getSession();
        public abstract SettingsNode getSettings();
}
