package unnamed;

import game.GameScreen;
import javax.microedition.lcdui.Graphics;

public final class TypewriterPanel extends Actor {
    private String[] elements;
    
    private int linesPerPage,
            element,
            index;
    /**
     * Splits the prompt into lines once; a null prompt makes the panel finish on its first key
     * check.
     */
    public TypewriterPanel(String prompt) {
        elements=null;
        posX=posY=0;
        width=GameScreen.screenWidth;
        height=GameScreen.screenHeight;
        element=index=0;
        // Page size in whole lines; a screen shorter than one font height gives 0 and nothing is
        // drawn.
        linesPerPage=height/GraphicsUtil.fontHeight;
        if (prompt!=null){
            elements=GraphicsUtil.wrapText( prompt, GraphicsUtil.smallFont, width);
        }
    }
    /**
     * Reveals one character per call. After the last line, key 0 keeps the panel open and any
     * other key closes it.
     */
    public final boolean handleKey(int key, int heldKey) {
        if (elements==null){
            return true;
        }
        if (element>=elements.length){
            if (key==0) {
                return false;
            }
            return true;
        }
        ++index;
        if ( index >= elements[element].length()){
            ++element;
            index=0;
        }
       
        return false;
    }
    public final void draw(Graphics g, int drawX, int drawY) {
        if (elements==null){
            return;
        }
        GameScreen.fillRect(g,0,drawX,drawY,width,height);
        g.setColor(0xffffff);
        // First line of the page holding the current line, e.g. line 7 with 5 lines per page
        // starts at line 5.
        int size=element/linesPerPage*linesPerPage;
        int bottom=drawY+height/2-(GraphicsUtil.fontHeight<<1);
        for(int limit=0;limit<linesPerPage&&size<elements.length;++size,++limit,bottom+=GraphicsUtil.fontHeight){
            // The current line is drawn only up to the revealed character; later lines stay
            // hidden.
            if (size==element) {
                g.drawString(
                        elements[size].
                        substring(0, index)
                        ,
                        drawX, bottom,
                        Graphics.TOP | Graphics.LEFT);
                break;
            }
            g.drawString(
                    elements[size],
                    drawX, bottom,
                    Graphics.TOP | Graphics.LEFT);
        }
    }
}
