package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A named animation resource: a list of images (Sprite objects, each loaded from
 * /sprite/<image>.fra) and a table of animations drawn from parts of those images. Equipment
 * and skills swap images by name prefix (replaceImage, applyImage); the players made by
 * getAnimation share the image list, so a swap shows in them at once.
 *
 * File /sprite/<name>.ani (big-endian, as DataOutputStream writes it):
 *   u1 imageCount
 *   imageCount x UTF imageName                 Sprite.getSprite(imageName)
 *   u1 animationCount
 *   animationCount x {
 *     u1 frameCount
 *     frameCount x {
 *       u1 ticks                                 how many update() calls the frame stays (>= 1)
 *       u1 flags                                 bit 0 = hit (key) frame
 *       u1 partCount
 *       partCount x { u1 image (index into the image list), s1 frame id (Sprite.indexOf),
 *                     s1 dx, s1 dy, u1 transform (Sprite.TRANS_* code, 0 = none) }
 *     }
 *   }
 * A part is drawn centred at (x + dx, y + dy) from the animation's origin; a flipped player
 * mirrors dx and the frames. Images are drawn facing left; facing right flips them.
 */
public class SpriteSet {

    private String name = null;

    private Sprite[] images = null;

    private byte[][] ticks = null;

    private byte[][] flags = null;

    private byte[][][] parts = null;

    private SpriteSet( String name ) {
	this.name = name;
    }

    /**
     * Returns the set already held by a live actor, otherwise reads it; null when the set does
     * not exist.
     */
    public static SpriteSet load( String name ) {
	SpriteSet set;

	// A set that is already loaded is returned as is, so every holder shares its image list and
	// sees each swap.
	if (( set = GameResources.findLoadedSpriteSet( name )) != null )
	    return set;

	InputStream is = null;
	DataInputStream ds = null;

	// Any class reaches the classpath root through an absolute path. A missing .ani file gives
	// null here, so load returns null without reading anything.
	if (( is = "".getClass().getResourceAsStream( "/sprite/" + name + ".ani" )) == null )
	    return null;

	ds = new DataInputStream( is );
	set = new SpriteSet( name );

	try {
	    set.images = new Sprite[ ds.readUnsignedByte() ];
	    for ( int i = 0; i < set.images.length; i++ ) {
		set.images[ i ] = Sprite.getSprite( ds.readUTF() );
	    }

	    int count = ds.readUnsignedByte();
	    set.ticks = new byte[ count ][];
	    set.flags = new byte[ count ][];
	    set.parts = new byte[ count ][][];

	    for ( int a = 0; a < count; a++ ) {
		int frames = ds.readUnsignedByte();
		set.ticks[ a ] = new byte[ frames ];
		set.flags[ a ] = new byte[ frames ];
		set.parts[ a ] = new byte[ frames ][];

		for ( int f = 0; f < frames; f++ ) {
		    // These are read as signed bytes, so a ticks or flags value above 127 comes back
		    // negative unless masked with 0xFF.
		    set.ticks[ a ][ f ] = ds.readByte();
		    set.flags[ a ][ f ] = ds.readByte();
		    // Each part takes five bytes, in the order image, frame id, dx, dy, transform. For
		    // example, three parts read 15 bytes in one readFully.
		    set.parts[ a ][ f ] = new byte[ ds.readUnsignedByte() * 5 ];
		    ds.readFully( set.parts[ a ][ f ] );
		}
	    }
	} catch ( IOException ioe ) {
	    ioe.printStackTrace();
	    // A truncated or malformed file gives null, the same as a missing one, and the half-filled
	    // set is dropped.
	    set = null;
	}

	GraphicsUtil.closeStream( is );
	GraphicsUtil.closeStream( ds );

	return set;
    }

    /**
     * A new player of animation index each call, or null when the index is out of range.
     */
    public Animation getAnimation( int index, boolean flipped ) {
	// ticks, flags and parts always have the same length, so this one check covers all three.
	if ( index < 0 || index >= ticks.length )
	    return null;

	return new Animation( images, ticks[ index ], flags[ index ], parts[ index ], flipped );
    }

    public String getName() {
	return name;
    }

    /**
     * The image of that name in this set, or null.
     */
    public Sprite findImage( String name ) {
	// Slots left null by getSprite are skipped.
	for ( int i = 0; i < images.length; i++ ) {
	    if ( images[ i ] != null && name.equals( images[ i ].name ) )
		return images[ i ];
	}

	return null;
    }

    /**
     * Puts image, recoloured with /<palette>.pl, in place of every image whose name starts with
     * prefix. The recoloured image is named after the palette, so findImage(image) never returns
     * it in place of the plain one.
     */
    public void applyImage( String prefix, String image, String palette ) {
	Sprite s = Sprite.loadWithPalette( image, palette );

	if ( s == null )
	    return;

	s.name = palette;
	swap( prefix, s );
    }

    /**
     * Recolours the images named image with /<palette>.pl (skill variants).
     */
    public void applyImage( String image, String palette ) {
	// The image name also serves as the prefix, so every image whose name starts with it is
	// recoloured.
	applyImage( image, image, palette );
    }

    /**
     * Puts image in place of every image whose name starts with prefix.
     */
    public void replaceImage( String prefix, String image ) {
	Sprite s = Sprite.getSprite( image );

	if ( s == null )
	    return;

	swap( prefix, s );
    }

    private void swap( String prefix, Sprite s ) {
	for ( int i = 0; i < images.length; i++ ) {
	    // Every matching slot gets the same Sprite object. A prefix also matches longer names, so
	    // "arm" matches "arm2". A swapped slot carries the new sprite's name, so a later call with
	    // the old prefix may not match it.
	    if ( images[ i ] != null && images[ i ].name.startsWith( prefix ) )
		images[ i ] = s;
	}
    }
}
