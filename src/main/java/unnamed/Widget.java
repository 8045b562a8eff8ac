/*
 * Abstract base for widgets that have either a title or a normal and selected icon, plus child
 * widgets drawn relative to them. Subclasses supply update, show, hide, paint and key handling;
 * paintChildren draws children in insertion order at the given origin plus each child's x and y.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Widget {
    public String title= null;
    public Image icon= null;
    public Image selectedIcon= null;
    public Actor window= null;
    private Vector children= new Vector();
    public int x= 0;
    public int y= 0;
    public int width= 0;
    public int height= 0;

    public Widget(String title) {
        this.title= title;
    }

    public Widget(Image icon, Image selectedIcon) {
        this.selectedIcon= selectedIcon;
        this.icon= icon;
    }

    public abstract void update();

    public abstract void show();

    public abstract void hide();

    public abstract void paint(Graphics g, int x, int y);

    public abstract boolean handleKey(int key, int heldKey);

    public final void addChild(ChildWidget w) {
        // Null children are ignored, so paintChildren never meets one.
        if (w != null) {
            children.addElement(w);
        }
    }

    protected final void paintChildren(Graphics g, int x0, int y0) {
        for (int i= 0; i < children.size(); i++) {
            ChildWidget w=  (ChildWidget)children.elementAt(i);
            w.draw(g, x0 + w.x, y0 + w.y);
        }
    }
}
