/*
 * Menu entry that draws a text label with a check icon in a 16-pixel column to its left, and flips
 * its checked flag on two key codes when toggling is allowed. Changes go through markDirty so the
 * owner can repaint.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CheckBoxItem extends MenuItem {
	private static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * Shared by all instances and loaded by the first constructor; if loading yields null, the
	 * next constructor tries again and paint skips the icon meanwhile.
	 */
	private static Image checkImage = null;
	
	private String label;
	private boolean checked;
	private boolean toggleable;


	public CheckBoxItem(Object data, int id, String aText, boolean check, boolean toggle) {
		super(data, id);
		label = aText;
		checked = check;
		toggleable = toggle;
		if (checkImage==null) {
			checkImage = ImageLoader.load("/icons/check.png");
		}
	}

	public final int getType() {
		return 3;
	}
	
	public final void paint(Graphics g, int x, int y, int w, int h) {
		super.paint(g, x, y, w, h);
		g.setFont(font);
		g.setColor(0x00,0x00,0x00);
		g.drawString(label, x+16, y+2, Graphics.LEFT | Graphics.TOP);
		if (checked && checkImage!=null) {
			g.drawImage(checkImage, x+8, y+h/2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
	
	/**
	 * Keys -5 and -6 mark the item dirty even when it cannot toggle, and every key returns false.
	 */
	public final boolean handleKey(int keyCode) {
		switch (keyCode) {
		case -6:
		case -5:
			markDirty();
			if (toggleable) {
				checked = !checked;
			}
			break;
		default:
			break;
		}
		return false;
	}
	
	public final boolean isChecked() {
		return checked;
	}
	
	/**
	 * Calls markDirty only when the value actually changes.
	 */
	public final void setChecked(boolean check) {
		boolean dirty = false;
		if (checked != check) {
			dirty = true;
		}
		this.checked = check;
		if (dirty) {
			markDirty();
		}
	}

}
