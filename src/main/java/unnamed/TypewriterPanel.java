/*
 * Full-screen panel that reveals wrapped text one character per handleKey call, line by line. draw
 * shows the current page, with the line being typed cut off at charIndex.
 */
package unnamed;

import game.GameScreen;
import javax.microedition.lcdui.Graphics;

public final class TypewriterPanel extends Actor {
    private String[] lines;
    
    private int linesPerPage,
            lineIndex,
            charIndex;
    public TypewriterPanel(String text) {
        lines=null;
        posX=posY=0;
        width=GameScreen.screenWidth;
        height=GameScreen.screenHeight;
        lineIndex=charIndex=0;
        linesPerPage=height/GraphicsUtil.fontHeight;
        if (text!=null){
            lines=GraphicsUtil.wrapText( text, GraphicsUtil.smallFont, width);
        }
    }
    public final boolean handleKey(int key, int heldKey) {
        if (lines==null){
            return true;
        }
        // Once every line is shown, key 0 keeps the panel open and any other key finishes it.
        if (lineIndex>=lines.length){
            if (key==0) {
                return false;
            }
            return true;
        }
        ++charIndex;
        // An empty line still costs one call: charIndex becomes 1, which is at least its length of
        // 0, so the next line begins.
        if ( charIndex >= lines[lineIndex].length()){
            ++lineIndex;
            charIndex=0;
        }
       
        return false;
    }
    public final void draw(Graphics g, int drawX, int drawY) {
        if (lines==null){
            return;
        }
        GameScreen.fillRect(g,0,drawX,drawY,width,height);
        g.setColor(0xffffff);
        int line=lineIndex/linesPerPage*linesPerPage;
        // Text starts two font heights above the vertical middle rather than at the top of the
        // screen.
        int lineY=drawY+height/2-(GraphicsUtil.fontHeight<<1);
        for(int row=0;row<linesPerPage&&line<lines.length;++line,++row,lineY+=GraphicsUtil.fontHeight){
            // The line being typed shows only its first charIndex characters, and the lines after
            // it stay hidden.
            if (line==lineIndex) {
                g.drawString(
                        lines[line].
                        substring(0, charIndex)
                        ,
                        drawX, lineY,
                        Graphics.TOP | Graphics.LEFT);
                break;
            }
            g.drawString(
                    lines[line],
                    drawX, lineY,
                    Graphics.TOP | Graphics.LEFT);
        }
    }
}
