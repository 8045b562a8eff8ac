/*
 * Single-line scrolling marquee whose text may embed # plus six hex digits to change color.
 * setText measures the string and places it three quarters of the way into the widget; each draw
 * call renders it clipped to the widget, restores the caller's clip, then moves it 2 pixels left,
 * wrapping back to the right edge once it has fully left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ColoredText extends ChildWidget {
    private int scrollX= 0;
    private String text= null;
    private int textWidth= 0;
    private int[] clipState= new int[4];

    public ColoredText() {
        super(3);
    }

    public final void setText(String s) {
        this.text= s;
        this.textWidth= GraphicsUtil.smallFont.stringWidth(s);
        this.scrollX= (this.width * 3) >> 2;
    }

    public final void draw(Graphics g, int dx, int dy) {
        if (this.text == null) {
            return;
        }
        if (g != null) {
            this.clipState[0]= g.getClipX();
            this.clipState[1]= g.getClipY();
            this.clipState[2]= g.getClipWidth();
            this.clipState[3]= g.getClipHeight();
        }
        g.setClip(dx, dy, this.width, this.height);
        g.setColor(0);
        String s= this.text;
        int x= dx + this.scrollX;
        int y= dy;
        int h= this.height;
        if (s != null) {
            StringBuffer sb= new StringBuffer();
            int oy= y;
            g.setColor(0);
            int i;
            loop: for (i= 0; i < s.length(); i++) {
                char ch= s.charAt(i);
                // '#' followed by six hex digits switches the drawing color
                if (ch == '#') {
                    // Digits left by a failed sequence are dropped first.
                    sb.delete(0, sb.length());
                    for (int j= 1; j < 7; j++) {
                        // An incomplete or non-hex sequence resets the color to black and drops
                        // only the '#', so "#12Go" draws "12Go" in black, while "#ff0000Hi" draws
                        // "Hi" in red.
                        if ((i + j) >= s.length() ) {
                            g.setColor(0);
                            continue loop;
                        } else {
                            char tch= s.charAt(i + j);
                            if (((tch >= '0') && (tch <= '9')) || ((tch >= 'a') && (tch <= 'f')) || ((tch >= 'A') && (tch <= 'F'))) {
                                sb.append(tch);
                            } else {
                                g.setColor(0);
                                continue loop;
                            }
                        }
                    }
                    // Skips past the six digits so they are not drawn as text.
                    i+= 6;
                    int color= ColoredText.parseColor(sb.toString(), 0);
                    g.setColor(color);
                    sb.delete(0, sb.length());
                    continue;
                }
                int cw= GraphicsUtil.smallFont.charWidth(ch);
                // Newlines are neither drawn nor advance x, so the text always stays on one line.
                if (ch != '\n') {
                    if (oy > (y - GraphicsUtil.fontHeight)) {
                        if (oy < (y + h)) {
                            g.drawChar(ch, x + 0, oy, Graphics.LEFT | Graphics.TOP);
                        } else {
                            break;
                        }
                    }

                    x+= cw;
                }
            }
            if (i >= s.length()) {

            }
        }
        if (this.clipState != null) {
            GraphicsUtil.setClip(g, this.clipState);
        }
        if (this.text != null) {
            // Scrolls once per draw call, so speed follows the frame rate; with width 100 and
            // textWidth 60 it starts at 75 and resets to 100 once it drops below -65.
            this.scrollX-= 2;
            if (this.scrollX < -(this.textWidth + 5)) {
                this.scrollX= this.width;
            }
        }
    }

    public final void setScrollX(int x) {
        this.scrollX= x;
    }

    public final int getTextWidth() {
        return this.textWidth;
    }

    /**
     * Parses the digits as hex; any parse failure returns defValue instead.
     */
    private static int parseColor(String s, int defValue) {
        if (s == null) {
            return defValue;
        }
        try {
            return Integer.parseInt(s, 16);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return defValue;
    }
}
