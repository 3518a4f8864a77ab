package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Holds a table of strings, indexed by key and then by language,
 * and returns the entry for the selected language.
 */
public abstract class LocalizedStrings implements Localizable {

    /**
     * Row 0 must list every language, since getLanguageCount reads only its length.
     */
    private String[][] table;
    private int index = 0;
    private ConfigFile config = new ConfigFile("vlklang.conf", this);
    /**
     * @param strings table indexed by key, then by language
     */
    public LocalizedStrings(String[][] strings) {
        table = strings;
    }

    /**
     * Selects the language used by getLocalized.
     * @param value
     */
    public final void setIndex(int value) {
        index = value;
    }

    public final int getLanguageCount() {
        return table[0].length;
    }

    /**
     * Returns the string for the given key in the given language.
     * Falls back to the first language when that entry is missing
     * or empty, and returns "???" when the key is unknown.
     * @param key
     * @param langIndex
     * @return
     */
    public final String getString(int key, int langIndex) {
        try {
            // A langIndex equal to the row length, or negative, throws and reaches the same
            // fallback to language 0 in the catch. An unknown key yields "???".
            return ((table[key].length < langIndex) || (table[key][langIndex] == null) || (table[key][langIndex].compareTo("") == 0)) ? table[key][0] : table[key][langIndex];
        } catch (ArrayIndexOutOfBoundsException e) {
            try {
                return table[key][0];
            } catch (ArrayIndexOutOfBoundsException ex) {
                return "???";
            }
        }
    }

    public final String getLocalized(int key) {
        return getString(key, index);
    }

    public final void saveConfig() {
        config.save();
    }

    public final void write(DataOutputStream out) {
        try {
            // read accepts only this version 0 layout.
            out.writeInt(0);// version
            out.writeInt(index);
        } catch (IOException e) {
        }
    }

    public final boolean read(DataInputStream in) {
        try {
            // Any other version or a read failure returns false and leaves index unchanged.
            switch (in.readInt()) {
                case 0:
                    index = in.readInt();
                    return true;
                default:
                    return false;
            }
        } catch (IOException e) {
        }
        return false;
    }
}
