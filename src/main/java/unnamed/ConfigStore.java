/*
 * Global key-mapping state for the phone's keyboard. Until it is configured, paint draws a setup
 * screen and mapKey consumes keys to choose a phone type from 1 to 7 and then a keyboard option.
 * After that, mapKey translates each raw key code into the code the rest of the program expects,
 * using a table per phone type. The setters restore a saved choice and mark the state configured,
 * so the setup screen is skipped.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ConfigStore {
	private static int phoneType = 0;
	private static boolean caps = false;
	private static boolean configured = false;
	
	private static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	/**
	 * Returns 0 for every key while configuring, so setup keys reach nothing else. For example,
	 * with phoneType 0, pressing '5' sets type 5. Then '*' finishes setup with caps off, or
	 * 'A'/'a' with caps on. Any other key changes nothing.
	 */
	public static int mapKey(final int keyCode) {
		// Until configured, the keys choose the phone type and then the keyboard type
		if (!configured) {
			switch (phoneType) {
			case 0:
				switch  (keyCode) {
				case '1':
					phoneType = 1;
					break;
				case '2':
					phoneType = 2;
					break;
				case '3':
					phoneType = 3;
					break;
				case '4':
					phoneType = 4;
					break;
				case '5':
					phoneType = 5;
					break;
				case '6':
					phoneType = 6;
					break;
				case '7':
					phoneType = 7;
					break;
				}
				break;
			default:
				switch  (keyCode) {
				case '*':
					caps = false;
					configured = true;
					break;
				case 'A':
				case 'a':
					caps = true;
					configured = true;
					break;
				}
				break;
			}
			return 0;
		}
		
		// Map the phone specific key codes to the generic ones
		switch (phoneType) {
		case 1: // Generic
			return keyCode;
		case 2: // Sony Ericsson
			// Type 2 remaps only when caps is set. With caps off, its codes pass through
			// unchanged, as they do for types 1, 3 and 4.
			if (!caps) {
				return keyCode;
			}
			switch (keyCode) {
			case -42: 
				return -5;
			case -39: 
				return -2;
			case -38:
				return -1;
			case -23: 
				return -6;
			case -10:
				return -7;
			default:
				return keyCode;
			}
		case 3: // Nokia S40
			return keyCode;
		case 4: // Nokia S60
			return keyCode;
		case 5: // Siemens 
			// Each table swaps a raw code for a generic one; for example, on type 5 raw -26
			// returns -5, and any unlisted code is returned unchanged.
			switch (keyCode) {
			case -62: 
				return -4;
			case -61: 
				return -3;
			case -60:
				return -2;
			case -59: 
				return -1;
			case -26: 
				return -5;
			case -12: 
				return -11;
			case -11: 
				return -8;
			case -4:
				return -7;
			case -1:
				return -6;
			default:
				return keyCode;
			}
		case 6: // Motorola
			switch (keyCode) {
			case -23:
				return -11;
			case -22:
				return -7;
			case -21:
				return -6;
			case -20:
				return -5;
			case -10:
				return -11;
			case -6:
				return -2;
			case -5:
				return -4;
			case -2:
				return -3;
			default:
				return keyCode;
			}
		case 7: // Motorola Old
			switch (keyCode) {
			case 1:
				return -1;
			case 2:
				return -3;
			case 5:
				return -4;
			case 6:
				return -2;
			case 10:
				return -11;
			case 20:
				return -5;
			case 21:
				return -6;
			case 22:
				return -7;
			case 23:
				return -11;
			default:
				return keyCode;
			}
		}
		// Reached for a phone type outside 1 to 7, which setPhoneType can store; the code then
		// passes through unchanged.
		return keyCode;
	}
	
	public static int getPhoneType() {
		return phoneType;
	}
	
	public static void setPhoneType(final int aPhoneType) {
		phoneType = aPhoneType;
		// A type of 0 or less leaves the state unconfigured, so the setup screen and key capture
		// come back.
		configured = phoneType>0;
	}

	public static boolean isCaps() {
		return caps;
	}
	
	public static void setCaps(final boolean aIsCaps) {
		caps = aIsCaps;
		configured = true;
	}

	public static void paint(final Graphics g) {
		if (configured) {
			return;
		}
		g.setFont(font);
		g.setColor(0xE0, 0xE0, 0xE0);
		g.fillRect(10, 10, Screen.width-20, Screen.height-20);
		// Stage one lists the phone types. Once a type is chosen, stage two asks about the
		// keyboard, and the answer sets caps.
		if (phoneType==0) {
			g.setColor(0xFF, 0,0);
			g.drawString("CHOOSE YOUR PHONE", 15, 15, Graphics.LEFT | Graphics.TOP);
			g.setColor(0,0,0xFF);
			g.drawString("1 = GENRIC", 15, 30, Graphics.LEFT | Graphics.TOP);
			g.drawString("2 = SONY ERICSSON", 15, 45, Graphics.LEFT | Graphics.TOP);
			g.drawString("3 = NOKIA S40", 15, 60, Graphics.LEFT | Graphics.TOP);
			g.drawString("4 = NOKIA S60", 15, 75, Graphics.LEFT | Graphics.TOP);
			g.drawString("5 = SIEMENS", 15, 90, Graphics.LEFT | Graphics.TOP);
			g.drawString("6 = MOTOROLA", 15, 105, Graphics.LEFT | Graphics.TOP);
			g.drawString("7 = MOTOROLA OLD", 15, 120, Graphics.LEFT | Graphics.TOP);
		} else {
			if (!configured) {
				g.setColor(0xFF, 0,0);
				g.drawString("QWERTY KEYBOARD", 15, 15, Graphics.LEFT | Graphics.TOP);
				g.setColor(0,0,0xFF);
				g.drawString("* = NO", 15, 30, Graphics.LEFT | Graphics.TOP);
				g.drawString("A = YES", 15, 45, Graphics.LEFT | Graphics.TOP);
			}
		}
	}
	
}
