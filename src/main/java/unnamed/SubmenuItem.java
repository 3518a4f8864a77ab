/*
 * A label row that holds the submenu it opens as its object and draws a shared arrow icon at its
 * right edge.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SubmenuItem
    extends LabelItem
{

    /**
     * Loaded lazily by the first constructor and shared by every submenu row.
     */
    private static Image submenuIcon = null;

    public SubmenuItem(Menu submenu, int id, String text)
    {
        super(submenu, id, text);
        loadIcon();
    }

    public SubmenuItem(Menu submenu, int id, String text, String iconPath)
    {
        super(submenu, id, text, iconPath);
        loadIcon();
    }

    private static void loadIcon()
    {
        if(submenuIcon == null)
            submenuIcon = ImageLoader.load("/icons/submenu.png");
    }

    public final void paint(Graphics g, int x, int y, int w, int h)
    {
        super.paint(g, x, y, w, h);
        g.setFont(boldFont);
        g.setColor(0);
        g.drawString(text, x + 16, y + 2, 20);
        if(icon != null)
            g.drawImage(icon, x + 8, y + h / 2, 3);
        // Centred 7 pixels in from the right edge.
        if(submenuIcon != null)
            g.drawImage(submenuIcon, (x + w) - 7, y + h / 2, 3);
    }

    public final int getType()
    {
        return 2;
    }
}
