package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * An archive of images packed into one resource file (/c.pak, /i.pak, /battle.pak). Entries are
 * looked up by file name; a leading '/' is ignored, so "/atk.png" and "atk.png" name the same
 * entry.
 *
 * Format (big-endian, as DataOutputStream writes it):
 *   s2 count
 *   count x { UTF name (without a leading '/'), s4 length, u1[length] PNG data }
 */
public class ResourceArchive {

    private Hashtable entries = new Hashtable();

    private ResourceArchive() {}

    /**
     * Never returns null: a missing or unreadable archive gives an archive whose entries are
     * all absent.
     */
    public static ResourceArchive get( String path ) {
	ResourceArchive archive = new ResourceArchive();

	InputStream is = null;
	DataInputStream ds = null;

	// Paths passed here start with '/', so they resolve from the root of the jar.
	if (( is = "".getClass().getResourceAsStream( path )) == null )
	    return archive;

	ds = new DataInputStream( is );

	try {
	    // The count is read as a signed short, so a negative count reads no entries.
	    int count = ds.readShort();

	    for ( int i = 0; i < count; i++ ) {
		String name = ds.readUTF();
		byte[] data = new byte[ ds.readInt() ];
		ds.readFully( data );
		archive.entries.put( name, data );
	    }
	} catch ( IOException ioe ) {
	    ioe.printStackTrace();
	}

	GraphicsUtil.closeStream( is );
	GraphicsUtil.closeStream( ds );

	return archive;
    }

    /**
     * Returns null when the archive holds no entry of that name.
     */
    public Image getImage( String name ) {
	if ( name.startsWith( "/" ) )
	    name = name.substring( 1 );

	byte[] data = (byte[]) entries.get( name );

	if ( data == null )
	    return null;

	// Decodes the bytes again on every call; callers keep the Image they get back.
	return Image.createImage( data, 0, data.length );
    }
}
