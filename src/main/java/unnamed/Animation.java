package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One playing copy of one animation of a SpriteSet. Players only come from
 * SpriteSet.getAnimation, which gives each caller its own copy: the frame data and the image
 * array are shared with the set (so image swaps on the set show at once), the position, the loop
 * count and the flip belong to this copy. The data is read by SpriteSet (see the format there).
 *
 * update() advances one tick; a frame stays for its tick count. The loop count is -1 by default
 * (loops for ever); 0 plays once; n > 0 plays n more passes. A finite animation that has ended
 * keeps its last frame.
 */
public class Animation {

    private Sprite[] images;

    private byte[] ticks;                // ticks each frame stays, per frame

    private byte[] flags;                // bit 0 = hit (key) frame, per frame

    private byte[][] parts;              // per frame: 5 bytes per part (image, frame id, dx, dy, transform)

    private int frame = 0;

    private int tick = 0;

    private int loopCount = -1;

    private boolean finished = false;

    private boolean flipped = false;

    Animation( Sprite[] images, byte[] ticks, byte[] flags, byte[][] parts, boolean flipped ) {
	this.images = images;
	this.ticks = ticks;
	this.flags = flags;
	this.parts = parts;
	this.flipped = flipped;
    }

    public void update() {
	// An empty animation never advances, so isFinished stays false for it.
	if ( finished || ticks.length == 0 )
	    return;

	// tick is raised before the compare, so a count of 0 or 1 shows the frame for one update and a
	// count of n for n updates.
	if ( ++tick < GraphicsUtil.unsignedByte( ticks[ frame ] ) )
	    return;

	tick = 0;

	// Before the last frame the loop count is not touched; it is only spent on wrapping from the
	// last frame back to frame 0.
	if ( frame + 1 < ticks.length ) {
	    frame++;
	} else if ( loopCount < 0 ) {
	    frame = 0;
	} else if ( loopCount > 0 ) {
	    loopCount--;
	    frame = 0;
	} else {
	    finished = true;
	}
    }

    /**
     * Draws the current frame with its origin at (x, y); when flipped, the part offsets and the
     * frames are mirrored horizontally.
     */
    public void paint( Graphics g, int x, int y ) {
	// parts can be shorter than ticks; such frames draw nothing.
	if ( frame >= parts.length )
	    return;

	byte[] p = parts[ frame ];

	// Trailing bytes short of a full 5-byte part are ignored.
	for ( int i = 0; i + 4 < p.length; i += 5 ) {
	    Sprite image = images[ GraphicsUtil.unsignedByte( p[ i ] ) ];

	    if ( image == null )
		continue;

	    // Only the x offset is mirrored; dy and the part order stay as stored.
	    int dx = flipped ? -p[ i + 2 ] : p[ i + 2 ];
	    image.drawFrame( g, (byte) image.indexOf( p[ i + 1 ] ), x + dx, y + p[ i + 3 ], flipped, p[ i + 4 ] );
	}
    }

    public void setLoopCount( int loopCount ) {
	this.loopCount = loopCount;
    }

    public int getLoopCount() {
	return loopCount;
    }

    /**
     * A finite animation is finished after its last pass; one that loops for ever counts as finished
     * while it shows the last frame of a pass (so waits on an idle loop end).
     */
    public boolean isFinished() {
	// With a looping animation this is true for every tick of the last frame, not just once.
	return finished || loopCount < 0 && frame == ticks.length - 1;
    }

    public boolean isKeyFrame() {
	return frame < flags.length && ( flags[ frame ] & 1 ) != 0;
    }

    /**
     * Number of hit frames in one pass.
     */
    public int getHitCount() {
	int count = 0;

	for ( int i = 0; i < flags.length; i++ ) {
	    if (( flags[ i ] & 1 ) != 0 )
		count++;
	}

	return count;
    }

    public int getFrameIndex() {
	return frame;
    }

    public void setFrameIndex( int index ) {
	// An out-of-range index falls back to frame 0. The timer is reset and the finished flag
	// cleared, so an ended animation plays again from here.
	if ( index < 0 || index >= ticks.length )
	    index = 0;

	frame = index;
	tick = 0;
	finished = false;
    }

    public boolean isFlipped() {
	return flipped;
    }

    public void setFlipped( boolean flipped ) {
	this.flipped = flipped;
    }
}
