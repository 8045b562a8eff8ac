/*
 * Dialog widget that shows a block of text in a scrollable box inside its frame, moved by held-key
 * codes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MessageDialog extends Widget {
    private String message;
    private ScrollText textBox;
    
    public MessageDialog(String title, String text) {
        super(title);
        message=null;
        textBox=new ScrollText();
        message=text;
        textBox.color=0;
    }
    public final void paint(Graphics g, int x, int y) {
        paintChildren(g, x, y);
    }
    public final void update() {
        // Sizes the box from the dialog's own width and height with a 6-pixel inset on each side,
        // so those must be set before update runs.
        textBox.x=6;
        textBox.y=3;
        textBox.width=width-12;
        textBox.height=height-12;
        textBox.setText(message);
        addChild(textBox);
    }
    public final boolean handleKey(int key, int heldKey) {
        // Held key 56 scrolls forward, 50 scrolls back but not below position 0, and -7 closes the
        // dialog by returning true.
        switch (heldKey) {
            case 56:
                textBox.advanceScroll();
                break;
            case 50:
                if (textBox.scrollPos>0){
                    --textBox.scrollPos;
                }
                break;
            case -7:
                return true;
        }
        return false;
    }
    public final void show() {
    }
   
    public final void hide() {
    }
}
