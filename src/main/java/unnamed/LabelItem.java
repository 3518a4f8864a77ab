/*
 * A menu row showing bold text with an optional icon centred at its left. The icon comes from an
 * image, from a resource path loaded through ImageLoader, or is absent.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LabelItem
    extends MenuItem
{

    protected static Font boldFont;
    protected String text;
    protected Image icon;

    public LabelItem(Object obj, int i, String text)
    {
        super(obj, i);
        this.text = text;
        icon = null;
    }

    public LabelItem(Object obj, int i, String text, Image image)
    {
        super(obj, i);
        this.text = text;
        icon = image;
    }

    public LabelItem(Object obj, int i, String text, String s)
    {
        super(obj, i);
        this.text = text;
        icon = ImageLoader.load(s);
    }

    public int getType()
    {
        return 1;
    }

    public void paint(Graphics graphics, int x, int y, int w, int h)
    {
        super.paint(graphics, x, y, w, h);
        graphics.setFont(boldFont);
        graphics.setColor(0);
        // Anchor 20 is LEFT | TOP. The text starts 16 pixels in to leave room for the icon, which
        // is drawn centred (anchor 3) at x + 8.
        graphics.drawString(text, x + 16, y + 2, 20);
        if(icon != null)
            graphics.drawImage(icon, x + 8, y + h / 2, 3);
    }

    public final void setText(String text)
    {
        this.text = text;
         markDirty();
    }

    public final void setIcon(Image image)
    {
        icon = image;
        dirty = true;
    }

    static
    {
        // Monospace (32), bold (1), small (8).
        boldFont = Font.getFont(32, 1, 8);
    }
}
