package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MessageDialog extends Widget {
    private String message;
    private ScrollText button;
    
    public MessageDialog(String prompt, String text) {
        super(prompt);
        message=null;
        button=new ScrollText();
        message=text;
        button.color=0;
    }
    public final void paint(Graphics g, int dragX, int dragY) {
        paintChildren(g, dragX, dragY);
    }
    /**
     * Layout depends on width and height, so it is set here rather than in the constructor; each
     * call adds the button again.
     */
    public final void update() {
        button.x=6;
        button.y=3;
        button.width=width-12;
        button.height=height-12;
        button.setText(message);
        addChild(button);
    }
    public final boolean handleKey(int key, int heldKey) {
        switch (heldKey) {
            // Key codes 56 and 50 scroll down and up; up stops at 0. Key -7 closes the dialog.
            case 56:
                button.advanceScroll();
                break;
            case 50:
                if (button.scrollPos>0){
                    --button.scrollPos;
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
