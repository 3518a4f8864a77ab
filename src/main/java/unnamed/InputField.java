/*
 * A one-line text field that draws a caption on the left and a value box on the right, edited in
 * place with phone-keypad multi-tap or direct character keys. handleKey starts an edit by copying
 * value into buffer and then changes buffer at cursor. Confirm copies buffer back into value;
 * cancel drops it. Keys '/' to '9' pick a keyTable row offset by caseMode: the first press inserts
 * the row's first entry without moving cursor, repeats cycle through the row, and tick or another
 * key commits it. paint reads the same state to draw the cursor and the badges above the field.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class InputField extends MenuItem
{

	/**
	 * Seven blocks of eleven rows, one block per layout. The row is caseMode + key - '/', so '/'
	 * selects a block's first row and '0' to '9' the next ten. Example: caseMode 11 and key '2'
	 * (50) give row 14, {A, B, C, 2}. Every entry is one character, which paint relies on when it
	 * highlights by tapIndex.
	 */
	private static final String[][] keyTable = {
		/* loCase */ {" ", "*", "#", "_"},
		/* loCase */ {"+", "(", ")", "0"},
		/* loCase */ {".", ",", "-", "/", ":", ";", "1"},
		/* loCase */ {"a", "b", "c", "2"},
		/* loCase */ {"d", "e", "f", "3"},
		/* loCase */ {"g", "h", "i", "4"},
		/* loCase */ {"j", "k", "l", "5"},
		/* loCase */ {"m", "n", "o", "6"},
		/* loCase */ {"p", "q", "r", "s", "7"},
		/* loCase */ {"t", "u", "v", "8"},
		/* loCase */ {"w", "x", "y", "z", "9"},
		/* upCase */ {" ", "*", "#", "_"},
		/* upCase */ {"+", "(", ")", "0"},
		/* upCase */ {".", ",", "-", "/", ":", ";", "1"},
		/* upCase */ {"A", "B", "C", "2"},
		/* upCase */ {"D", "E", "F", "3"},
		/* upCase */ {"G", "H", "I", "4"},
		/* upCase */ {"J", "K", "L", "5"},
		/* upCase */ {"M", "N", "O", "6"},
		/* upCase */ {"P", "Q", "R", "S", "7"},
		/* upCase */ {"T", "U", "V", "8"},
		/* upCase */ {"W", "X", "Y", "Z", "9"},
		/* number */ {"."},
		/* number */ {"0"},
		/* number */ {"1"},
		/* number */ {"2"},
		/* number */ {"3"},
		/* number */ {"4"},
		/* number */ {"5"},
		/* number */ {"6"},
		/* number */ {"7"},
		/* number */ {"8"},
		/* number */ {"9"},
		/* numSym */ {"#", "*"},
		/* numSym */ {"0", "+"},
		/* numSym */ {"1"},
		/* numSym */ {"2"},
		/* numSym */ {"3"},
		/* numSym */ {"4"},
		/* numSym */ {"5"},
		/* numSym */ {"6"},
		/* numSym */ {"7"},
		/* numSym */ {"8"},
		/* numSym */ {"9"},
		/* lonDec */ {".", "\u00B0", "'"},
		/* lonDec */ {"0"},
		/* lonDec */ {"1", "-"},
		/* lonDec */ {"2"},
		/* lonDec */ {"3", "E"},
		/* lonDec */ {"4"},
		/* lonDec */ {"5"},
		/* lonDec */ {"6"},
		/* lonDec */ {"7"},
		/* lonDec */ {"8"},
		/* lonDec */ {"9", "W"},
		/* latDec */ {".", "\u00B0", "'"},
		/* latDec */ {"0"},
		/* latDec */ {"1", "-"},
		/* latDec */ {"2"},
		/* latDec */ {"3"},
		/* latDec */ {"4"},
		/* latDec */ {"5"},
		/* latDec */ {"6", "N"},
		/* latDec */ {"7", "S"},
		/* latDec */ {"8"},
		/* latDec */ {"9"},
		/* hexadc */ {"A", "B", "C", "D", "E", "F"},
		/* hexadc */ {"0"},
		/* hexadc */ {"1", "A"},
		/* hexadc */ {"2", "B"},
		/* hexadc */ {"3", "C"},
		/* hexadc */ {"4", "D"},
		/* hexadc */ {"5", "E"},
		/* hexadc */ {"6", "F"},
		/* hexadc */ {"7"},
		/* hexadc */ {"8"},
		/* hexadc */ {"9"}
	};

	private static Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

	private String caption;
	private String value;
	private StringBuffer buffer;
	private int mode;
	private int maxLength;
	/**
	 * Percentage of the inner width given to the caption; zero or less sizes it to the caption
	 * text, capped at half the width.
	 */
	private int splitPercent;

	private boolean editing = false;
	/**
	 * True while the character at cursor is a pending multi-tap choice that further presses of
	 * lastKey may still replace.
	 */
	private boolean multiTapActive = false;

	private long lastKeyTime;
	private int cursor;
	/**
	 * Offset of the current keyTable block: 0 lower case, 11 upper case, 22 number, 33 numSym, 44
	 * lonDec, 55 latDec, 66 hexadc.
	 */
	private int caseMode;
	private int tapIndex;
	private int lastKey;
	private int scrollOffset;
	/**
	 * Scratch values reused during paint for the caption split and badge widths; textWidth also
	 * serves as a loop counter. Both are recomputed before use.
	 */
	private int segmentWidth;
	private int textWidth;

	private String drawText;

	/**
	 * Example: mode 3 starts caseMode at 44; a mode outside 0 to 5 leaves it 0, the lower-case
	 * block.
	 */
	public InputField(Object parent, int id, String caption, String value, int mode, int maxLength, int splitPercent) {
		super(null, id);
		this.caption = caption;
		this.value = value;
		this.mode = mode;
		this.maxLength = maxLength;
		this.splitPercent = splitPercent;
		switch (mode) {
			case 0:
				caseMode = 11;
				break;
			case 1:
				caseMode = 22;
				break;
			case 2:
				caseMode = 33;
				break;
			case 3:
				caseMode = 44;
				break;
			case 4:
				caseMode = 55;
				break;
			case 5:
				caseMode = 66;
				break;
		}
		markDirty();
	}

	public final int getType() {
		return 4;
	}

	public final void paint(Graphics g, int x, int y, int w, int h) {
		super.paint(g, x, y, w, h);
		x += 2;
		y += 2;
		w -= 4;
		h -= 4;
		if (splitPercent > 0) {
			segmentWidth = w * splitPercent / 100;
		} else {
			segmentWidth = smallFont.stringWidth(caption);
			if (segmentWidth > w / 2) {
				segmentWidth = w / 2;
			}
		}
		g.setFont(smallFont);
		g.setClip(x, y, segmentWidth, h);
		g.setColor(0x000000);
		g.drawString(caption, x, y, g.LEFT | g.TOP);
		g.setFont(boldFont);
		g.setClip(x + segmentWidth, y, w - segmentWidth, h);
		g.setColor(0xFFFFFF);
		g.fillRect(x + segmentWidth, y, w - segmentWidth, h);
		if (editing) {
			drawText = buffer.toString();
			textWidth = boldFont.substringWidth(drawText, 0, cursor);
			if (multiTapActive || (buffer.length() < maxLength)) {
				g.setColor(0x0000BF);
			} else {
				g.setColor(0xBF0000);
			}
			// Keeps the cursor at least 15 pixels from the box's right edge and 10 from its left.
			// Example: box width 100, cursor at 120, offset 0: 120 > 85, so the offset becomes 35
			// and the cursor draws at 85.
			if ((textWidth - scrollOffset) > (w - segmentWidth - 15)) {
				scrollOffset = textWidth - (w - segmentWidth - 15);
			}
			if (textWidth < (scrollOffset + 10)) {
				scrollOffset = textWidth - 10;
			}
			if (scrollOffset < 0) {
				scrollOffset = 0;
			}
			g.fillRect(x + segmentWidth + 1 + textWidth - scrollOffset, y, 2, h);
			g.setColor(0x000000);
			g.drawString(drawText, x + segmentWidth + 1 - scrollOffset, y, g.LEFT | g.TOP);
			g.setFont(boldFont);
			// Badges go in the row above the field, right to left, each narrowing w for the next.
			// The first shows how many characters are still allowed: maxLength 20 with 7 typed
			// shows 13.
			drawText = new StringBuffer().append(maxLength - buffer.length()).toString();
			segmentWidth = boldFont.stringWidth(drawText) + 6;
			g.setClip(x, y - (h + 1), w, h);
			g.setColor(0xFFFFA0);
			g.fillRect(x + w - segmentWidth, y - (h + 1), segmentWidth, h);
			g.setColor(0x000000);
			g.drawString(drawText, x + w + 3 - segmentWidth, y - (h + 1), g.LEFT | g.TOP);
			w -= segmentWidth + 4;
			drawText = "a";
			switch (caseMode) {
				case 11:
					drawText = "A";
					break;
				case 22:
					drawText = "1";
					break;
				case 33:
					drawText = "#";
					break;
				case 44:
					drawText = "EW\u00B0'";
					break;
				case 55:
					drawText = "NS\u00B0'";
					break;
				case 66:
					drawText = "HEX";
					break;
			}
			segmentWidth = boldFont.stringWidth(drawText) + 6;
			g.setClip(x + w - segmentWidth, y - (h + 1), segmentWidth, h);
			g.setColor(0xFFFFA0);
			g.fillRect(x + w - segmentWidth, y - (h + 1), segmentWidth, h);
			g.setColor(0x000000);
			g.drawString(drawText, x + 3 + w - segmentWidth, y - (h + 1) + 1, g.LEFT | g.TOP);
			// Lists the last key's whole row and marks the entry at tapIndex in green.
			if (multiTapActive) {
				w -= segmentWidth + 4;
				drawText = "";
				for (textWidth = 0; textWidth < keyTable[caseMode + lastKey - '/'].length; textWidth++) {
					drawText += keyTable[caseMode + lastKey - '/'][textWidth];
				}
				segmentWidth = boldFont.stringWidth(drawText) + 6;
				g.setClip(x + w - segmentWidth, y - (h + 1), segmentWidth, h);
				g.setColor(0xFFFFA0);
				g.fillRect(x + w - segmentWidth, y - (h + 1), segmentWidth, h);
				g.setColor(0x3FFF3F);
				g.fillRect(boldFont.substringWidth(drawText, 0, tapIndex) + x + 2 + w - segmentWidth, y - (h + 1),
						boldFont.substringWidth(drawText, tapIndex, 1) + 1, h);
				g.setColor(0x000000);
				g.drawString(drawText, x + 3 + w - segmentWidth, y - (h + 1) + 1, g.LEFT | g.TOP);
			}
		} else {
			g.setColor(0x000000);
			g.drawString(value, x + segmentWidth + 1, y, g.LEFT | g.TOP);
		}
	}

	/**
	 * Returns true while editing and on cancel; returns false after a confirm, and for any key
	 * when not editing. While editing, control keys are handled first, and then the same key may
	 * still insert text.
	 */
	public final boolean handleKey(int key) {
		if (editing) {
			switch (key) {
				// Removes the pending tap character, or the character after the cursor at position
				// 0, in place; otherwise removes the one before the cursor and moves the cursor
				// back.
				case -8:
				case -7:
				case 992:
					if (buffer.length() > 0) {
						if ((cursor == 0) || multiTapActive) {
							buffer.deleteCharAt(cursor);
						} else {
							buffer.deleteCharAt(--cursor);
						}
						markDirty();
					}
					multiTapActive = false;
					break;
				case -6:
				case -5:
					editing = false;
					value = buffer.toString();
					markDirty();
					break;
				case -11:
				// Cancel leaves value unchanged and still returns true.
				case 993:
					editing = false;
					markDirty();
					return true;
				// An arrow commits a pending multi-tap character where it stands.
				case -2:
					//down
					cursor = buffer.length();
					multiTapActive = false;
					markDirty();
					break;
				case -1:
					//up
					cursor = 0;
					multiTapActive = false;
					break;
				case -3:
				case 997:
					if (cursor > 0) {
						cursor--;
					}
					multiTapActive = false;
					markDirty();
					break;
				case -4:
				case 996:
					if (cursor < buffer.length()) {
						cursor++;
					}
					multiTapActive = false;
					markDirty();
					break;
				// Toggles only in mode 0: 11 + 11 reaches 22 and wraps to 0, and 0 + 11 gives 11.
				case '*':
					if (!ConfigStore.isCaps()) {
						switch (mode) {
							case 0:
								caseMode += 11; if (caseMode >= 22) caseMode = 0; break;
						}
					}
					break;
				// For '#', 35 + 12 gives 47 ('/'), so the multi-tap step uses the block's first
				// row.
				case '#':
				case 1035:
					if (!ConfigStore.isCaps()) {
						// '#' is shifted onto the first row of the multi-tap table
						key += 12;
						markDirty();
					}
					break;
			}
			// Direct entry inserts the key code itself at cursor when it passes the mode's filter
			// and buffer is below maxLength.
			if (ConfigStore.isCaps()) {
				switch (mode) {
					case 0:
						if ((key != '"') && ((key >= 32) && (key <= 127)) && buffer.length() < maxLength) {
							buffer.insert(cursor++, (char) key);
						}
						break;
					case 1:
						if ((((key >= 48) && (key <= 57)) || (key == '.')) && (buffer.length() < maxLength)) {
							buffer.insert(cursor++, (char) key);
						}
						break;
					case 2:
						if ((((key >= 48) && (key <= 57)) || (key == '*') || (key == '#')) && (buffer.length() < maxLength)) {
							buffer.insert(cursor++, (char) key);
						}
						break;
					case 3:
						if ((((key >= 48) && (key <= 57)) || (key == '.') || (key == ':') || (key == '\'') || (key == '-') || (key == 'w') || (key == 'e') || (key == 'W') || (key == 'E')) && (buffer.length() < maxLength)) {
							// ':' is stored as 176, the degree sign also offered in the lonDec and
							// latDec rows.
							if (key == ':') key = 176;
							buffer.insert(cursor++, (char) key);
						}
						break;
					case 4:
						if ((((key >= 48) && (key <= 57)) || (key == '.') || (key == ':') || (key == '\'') || (key == '-') || (key == 's') || (key == 'n') || (key == 'S') || (key == 'N')) && (buffer.length() < maxLength)) {
							if (key == ':') key = 176;
							buffer.insert(cursor++, (char) key);
						}
						break;
					case 5:
						if (((key >= 48) && (key <= 57)) || ((key >= 'a') && (key <= 'f')) || ((key >= 'A') && (key <= 'F'))) {
							if (cursor > buffer.length()) { cursor = buffer.length(); }
							if (buffer.length() < maxLength) {
								buffer.insert(cursor++, (char) key);
							}
						}
						break;
				}
			} else {
				if ((key >= '/') && (key <= '9')) {
					// Example: in upper case, pressing '2' three times shows A, then B, then C in
					// the same position.
					if (multiTapActive && (lastKey == key)) {
						tapIndex++;
						if (tapIndex >= keyTable[caseMode + key - '/'].length) {
							tapIndex = 0;
						}
						buffer.deleteCharAt(cursor);
						buffer.insert(cursor, keyTable[caseMode + key - '/'][tapIndex]);
					} else {
						// A different key first commits any pending character by moving past it.
						// Single-entry rows such as digits are committed at once.
						if (buffer.length() < maxLength) {
							if (multiTapActive) {
								cursor++;
							}
							multiTapActive = false;
							tapIndex = 0;
							if (cursor > buffer.length()) { cursor = buffer.length(); }
							buffer.insert(cursor, keyTable[caseMode + key - '/'][tapIndex]);
							if (keyTable[caseMode + key - '/'].length > 1) {
								multiTapActive = true;
							} else {
								cursor++;
							}
						} else {
							// When the buffer is full the key inserts nothing but still commits
							// the pending character.
							if (multiTapActive) {
								multiTapActive = false;
								cursor++;
							}
						}
					}
					lastKey = key;
					markDirty();
				}
			}
			lastKeyTime = System.currentTimeMillis();
		} else {
			switch (key) {
				case -5:
				case
					-6:
						editing = true;
						// Resets caseMode for mode, dropping any earlier '*' toggle.
						buffer = new
							StringBuffer(maxLength).append(value);
						multiTapActive = false;
						cursor = value.length();
						switch (mode) {
							case 0:
								caseMode = 11;
								break;
							case 1:
								caseMode = 22;
								break;
							case 2:
								caseMode = 33;
								break;
							case 3:
								caseMode = 44;
								break;
							case 4:
								caseMode = 55;
								break;
							case 5:
								caseMode = 66;
								break;
						}
						markDirty();
						break;
				}
		}
		return editing;
	}

	/**
	 * Commits a pending character 400 ms after the last key. Always returns false.
	 */
	public final boolean tick() {
		if (editing && multiTapActive) {
			if ((int) (System.currentTimeMillis() - lastKeyTime) > 400) {
				multiTapActive = false;
				cursor++;
				markDirty();
			}
		}
		return false;
	}

	/**
	 * Ends any edit without copying buffer into value.
	 */
	public final void setValue(String value) {
		this.value = value;
		editing = false;
	}

	public final String getValue() {
		return value;
	}

}
