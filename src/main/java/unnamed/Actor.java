/*
 * Base for interactive screen elements: each update takes one consumed key and the held key from
 * GameScreen, passes them to the subclass's handleKey and then redraws. The subclass stores its
 * outcome in result, which callers read through getResult.
 */
package unnamed;

import game.GameScreen;
import javax.microedition.lcdui.Image;

public abstract class Actor extends Screen {

    private static int defaultTextColor = 0xfffdb0;
    private static int defaultFillColor = 0xecc564;

    public static Image dialogCornerImage = null;

    public boolean visible = false;

    public int width = 0;
    public int height = 0;
    /**
     * Starts at 1 until a subclass sets it.
     */
    protected int result = 1;

    public Image background = null;

    public int textColor = defaultTextColor;
    public int fillColor = defaultFillColor;

    public static final int[] paletteA = {0x721400, 0x8a1c00, 0xb76200};
    public static final int[] paletteB = {0xffde00, 0xffde00, 0xffde00};

    public int[] palette = paletteA;

    public Actor() {
	super( 5 );
    }

    public final boolean update(){

	boolean processed = handleKey( GameScreen.consumeKey(),
			 GameScreen.heldKeyCode());

	// Runs whether or not handleKey reported the key as processed.
	redraw();

	return processed;
    }

    public abstract boolean handleKey( int key, int heldKey );

    public final int getResult() { return result; }
}
