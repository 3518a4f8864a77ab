/*
 * A menu entry that holds an opaque data object and an integer id. It paints itself as a grey box,
 * or as a black-bordered light blue box when focused. A change of focus marks the item dirty and
 * passes that on to the Menu set by setListener, and paint clears the flag again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class MenuItem {
	private Object data;
	private int id;
	private MenuItem parent = null;
	private static int nextId = 0;
	protected boolean dirty = true;
	private boolean focused = false;
	private Menu listener;
	
	/**
	 * An id of -1 takes the shared counter and advances it. An explicit id pushes the counter past
	 * itself, so passing 5 makes later automatic ids start at 6.
	 */
	public MenuItem(final Object data, int aId) {
		super();
		this.data = data;
		if (aId==-1) {
			id = nextId;
			nextId++;
		} else {
			this.id = aId;
			if (nextId <= aId) nextId = aId + 1;
		}
	}
	
	public MenuItem() {
		this.data = null;
		id = nextId;
		nextId++;
	}
	
	public final Object getData() {
		return data;
	}

	public final int getId() {
		return id;
	}
	
	public int getType() {
		return 0;
	}

	public boolean isSelectable() {
		return true;
	}
	
	public boolean handleKey(int keyCode) {
		return false;
	}

	public void paint(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
		if (focused) {
			g.setColor(0x00,0x00,0x00);
			g.drawRect(x, y, w-1, h-1);
			g.setColor(0x9F,0x9F,0xFF);
			g.fillRect(x+1, y+1, w-2, h-2);
		} else {
			g.setColor(0xBF,0xBF,0xBF);
			g.fillRect(x, y, w, h);
		}
		// Insets the clip by 2 px, so anything drawn after this call stays inside the box.
		g.setClip(x+2, y+2, w-4, h-4);
		dirty = false;
	}
	
	public final boolean isDirty() {
		return dirty;
	}

	public final void markDirty() {
		dirty = true;
		if (listener!=null) {
			listener.markDirty();
		}
	}
	
	public final void setFocused(boolean aFocus) {
		boolean dirty = false;
		if (focused != aFocus) {
			dirty = true;
		}
		focused = aFocus;
		if (dirty) {
			markDirty();
		}
	}

	public final void setListener(Menu aListener) {
		this.listener = aListener;
	}
}
