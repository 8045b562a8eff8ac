/*
 * Loads sprites from "/sprite/<name>.fra" resources and draws their frames, and offers static
 * helpers for plain text, outlined text and vertical gradients. A resource holds a count byte,
 * then seven bytes per frame (id, source x, y, width, height, x offset, y offset), then the sheet
 * image. readFrames parses that layout, and drawFrame cuts one frame's region from the image and
 * places it around a point. getSprite reuses a sprite GameResources already holds before loading
 * from the resource, and loadWithPalette recolours the image with a palette file.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

    public String name = null;

    private Image image = null;

    /**
     * Parallel per-frame arrays: index i in each one describes the same frame. Source rectangles
     * are read unsigned and offsets are signed.
     */
    private byte[] ids = null;
    private byte[] srcX = null;
    private byte[] srcY = null;
    private byte[] srcW = null;
    private byte[] srcH = null;
    private byte[] offX = null;
    private byte[] offY = null;

    //constructors:
    public Sprite(String name){
	this.name = name;
    }

    public Sprite(){}

    //utility methods:
    public static void drawText( Graphics g, int color, String text, int l, int t, int anchor ) {
	if ( text == null )
	    return;

	g.setColor( color );
	g.drawString( text, l, t, anchor );
    }

    public static void drawOutlinedText( Graphics g, int color, int outline, String text, int l, int t, int anchor ) {
	if ( text == null )
	    return;

	// The four one-pixel shifted copies in color form a border around the final copy drawn in
	// outline at the exact position.
	g.setColor( color );
	g.drawString( text, l - 1, t, anchor );
	g.drawString( text, l + 1, t, anchor );
	g.drawString( text, l, t + 1, anchor );
	g.drawString( text, l, t - 1, anchor );
	g.setColor( outline );
	g.drawString( text, l, t, anchor );
    }

    public static void drawGradient( Graphics g, int from, int to, int l, int t, int w, int h ) {
	if ( h == 0 )
	    return;

	int fromR = from >> 16 & 0xff;
	int fromG = from >> 8 & 0xff;
	int fromB = from & 0xff;

	int toR = to >> 16 & 0xff;
	int toG = to >> 8 & 0xff;
	int toB = to & 0xff;

	// Per-row step scaled by 100 to keep fractions in integer math; from red 0 to 200 over h=50
	// gives diffR=400, so row 10 gets 0+400*10/100=40.
	int diffR = ( ( toR - fromR ) * 100 ) / h;
	int diffG = ( ( toG - fromG ) * 100 ) / h;
	int diffB = ( ( toB - fromB ) * 100 ) / h;

	int r;
	int g2;
	int b;
	int rgb = from;

	// Draws h+1 lines, rows 0 through h inclusive.
	for ( int i = 0; i <= h; i++ ) {
	    g.setColor( rgb );
	    g.drawLine( l, t + i, l + w, t + i );
	    // Once the colour reaches to it is no longer recomputed.
	    if ( rgb != to ) {
		r = fromR + ( ( diffR * i ) / 100 );
		if ( r > 255 )
		    r = 255;
		else if ( r < 0 )
		    r = 0;

		g2 = fromG + ( ( diffG * i ) / 100 );
		if ( g2 > 255 )
		    g2 = 255;
		else if ( g2 < 0 )
		    g2 = 0;

		b = fromB + ( ( diffB * i ) / 100 );
		if ( b > 255 )
		    b = 255;
		else if ( b < 0 )
		    b = 0;

		rgb = ( r << 16 ) | ( g2 << 8 ) | b;
	    }
	}
    }

    //sprite methods:
    public void drawFrame( Graphics g, byte frame, int x, int y, boolean flipped, byte rotatedTransform ) {
	// frame is an array index, not a frame id; indexOf converts an id. An out-of-range index draws
	// nothing.
	if ( frame < 0 || frame >= srcX.length ) {
	    return;
	}

	int frameX = GraphicsUtil.unsignedByte( srcX[frame] );
	int frameY = GraphicsUtil.unsignedByte( srcY[frame] );
	int frameW = GraphicsUtil.unsignedByte( srcW[frame] );
	int frameH = GraphicsUtil.unsignedByte( srcH[frame] );

	int offX = this.offX[ frame ];
	int offY = this.offY[ frame ];

	int[] offsets;

	// transform codes follow the MIDP Sprite.TRANS_* values
	switch ( rotatedTransform ) {
            case 1: // mirror + rot180
        	offsets = new int[]{ offX, -offY };
        	break;

            case 2: // mirror
        	offsets = new int[]{ -offX, offY };
        	break;

            case 3: // rot180
        	offsets = new int[]{ -offX, -offY };
        	break;

            case 5: // rot90
        	offsets = new int[]{ -offY, offX };
        	break;

            case 6: // rot270
        	offsets = new int[]{ offY, -offX };
        	break;

            default:
        	offsets = new int[]{ offX, offY };
        	break;
        }

	int absX = offsets[0];
	int absY = offsets[1];

	// A horizontal flip swaps the transform direction and mirrors the x offset.
	if ( flipped ) {
            GraphicsUtil.drawImageRegion( g, image, frameX, frameY, frameW, frameH, GraphicsUtil.swapDirection( rotatedTransform ), x - absX, y + absY, Graphics.HCENTER | Graphics.VCENTER );
	} else {
            GraphicsUtil.drawImageRegion( g, image, frameX, frameY, frameW, frameH, rotatedTransform, x + absX, y + absY, Graphics.HCENTER | Graphics.VCENTER );
	}
    }

    /**
     * Linear search returning the first index whose id matches, or -1 when no frames were read or
     * no id matches.
     */
    public int indexOf( byte id ) {
	if ( ids == null )
            return -1;

	for ( int i = 0; i < ids.length; i++ ) {
            if ( ids[ i ] == id ) {
        	return i;
            }
	}

	return -1;
    }

    /**
     * An IOException is printed and swallowed, so arrays or image may be left partly filled.
     */
    public void readFrames( DataInputStream ds ) {
	try {
	    int frames = GraphicsUtil.unsignedShort( ds.readByte() );

	    if ( frames > 0 ) {
		this.ids = new byte[ frames ];
		this.srcX = new byte[ frames ];
		this.srcY = new byte[ frames ];
		this.srcW = new byte[ frames ];
		this.srcH = new byte[ frames ];
		this.offX = new byte[ frames ];
		this.offY = new byte[ frames ];

		for ( int i = 0; i < frames; i++ ) {
                    ids[ i ] = ds.readByte();
                    srcX[ i ] = ds.readByte();
                    srcY[ i ] = ds.readByte();

                    srcW[ i ] = ds.readByte();
                    srcH[ i ] = ds.readByte();

                    offX[ i ] = ds.readByte();
                    offY[ i ] = ds.readByte();
		}
	    }

	    // The image data follows the frame table in the same stream.
	    this.image = Image.createImage( ds );

	} catch ( IOException ioe ) {
	    ioe.printStackTrace();
	}
    }

    public static Sprite getSprite( String name ) {
        Sprite s;

        if (( s = GameResources.findLoadedSprite( name )) != null ) {
            return s;
        }

        if (( s = Sprite.load(name) ) != null ) {
            return s;
        }

        return null;
    }

    /**
     * Loads the sprite normally, then reopens the same resource to take its image bytes and patch
     * them with the palette. If patching yields no image, the unpatched image stays.
     */
    public static Sprite loadWithPalette( String sprite, String palette ) {
	Sprite s = Sprite.load( sprite );

	String spritePath = "/sprite/" + sprite + ".fra";
	String palettePath = "/" + palette + ".pl";

	InputStream is = null;
	DataInputStream ds = null;

	if (( is = "".getClass().getResourceAsStream( spritePath )) == null )
            return null;

	ds = new DataInputStream( is );

	try{
	    // Reading the count byte and skipping seven bytes per frame leaves the stream at the image
	    // data.
	    ds.skipBytes( GraphicsUtil.unsignedShort( ds.readByte() ) * 7 ); //7 bytes per frame entry.
	}catch(IOException ioe){
	    ioe.printStackTrace();
	}

	Image image = GraphicsUtil.patchImage( GraphicsUtil.readAll( ds ), GraphicsUtil.readResource( palettePath ) );

	if ( image != null )
	    s.image = image;

	return s;
    }

    public static Sprite load( String name ) {

	String path = "/sprite/" + name + ".fra";

	InputStream is = null;
	DataInputStream ds = null;
	Sprite s = null;

	// Returns null when the resource does not exist; both streams are closed after reading.
	if (( is = "".getClass().getResourceAsStream( path )) == null )
            return null;

	ds = new DataInputStream( is );
	s = new Sprite( name );
	s.readFrames( ds );

	GraphicsUtil.closeStream( is );
	GraphicsUtil.closeStream( ds );

	return s;
    }
}
