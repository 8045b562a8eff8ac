/*
 * Static helpers for a MIDP game's screens: Graphics drawing (panels, frames, bars, tooltips,
 * numbers from digit strips), text wrapping and layout, resource and record-store I/O, PNG palette
 * patching, and small integer math. The text routines share two rules. A '#' followed by six
 * characters from '0' to 'f' is a colour code that takes no width. A character that would pass the
 * width starts a new row. So measureText and countLines predict what drawWrappedText draws. Class
 * initialisation loads pointImage and builds the one-per-degree sine table, which drawProgressBar,
 * sinFixed and cosFixed depend on. The fades block the caller, flushing a GameScreen canvas once
 * per frame.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import game.GameScreen;

public final class GraphicsUtil
{
  /**
   * Measures all wrapped and tooltip text; fontHeight reads it, so it must stay declared above
   * that field because static fields initialise in textual order.
   */
  public static final Font smallFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );

  /**
   * Fills gradient buttons and the even-offset stripes of drawTabBar.
   */
  private static int buttonColor = 0xf5ece6;
  private static int borderColor = 0x6c2e3f;
  private static int[] buttonGradient = new int[] { 0x68291a, 0xf8b473, 0x6a281a, 0x91766f };
  private static int barColor = 0xebcbb2;
  private static int barLineColor = 0xaf8380;
  private static int trackColor = 0x64264d;
  /**
   * Becomes the outermost one-pixel rows, top and bottom, in drawGradientPanel.
   */
  private static int[] panelGradient = new int[] { 0x612c0d, 0xf2b795, 0x612c0d, 0x9e6a6c };
  public static final int fontHeight = smallFont.getHeight();
  /**
   * One generator shared by randomInt, randomSignedInt and randomRange.
   */
  private static Random random = new Random();
  /**
   * Loaded once in the static block; drawProgressBar dereferences it without a check, so the image
   * must have loaded.
   */
  private static Image pointImage;
  /**
   * Filled in the static block with fullTurn entries, one per degree; sinFixed and cosFixed index
   * it directly.
   */
  private static short[] sinTable = null;
  private static int fullTurn = 360;
  /**
   * halfTurn and quarterTurn get their real values (180 and 90) from fullTurn in the static block.
   */
  private static int halfTurn = 0;
  private static int quarterTurn = 0;

  /**
   * Returns the lines of mainText broken so each fits lineWidth; a null text or font yields one
   * marker line instead of an exception.
   */
  public static String[] wrapText( String mainText, Font font, int lineWidth )
  {
    if ( mainText == null || font == null )
      return new String[] { "BUG split: " + mainText };
    // Breaks are inserted into buffer while chars keeps the original indices; offset counts
    // inserted breaks to map between them.
    StringBuffer buffer = new StringBuffer( mainText );
    char[] chars = mainText.toCharArray();
    int linesCount = 0;
    int x = 0;
    for ( int u = 0, offset = 0, xLen = chars.length; u < xLen; u++ )
    {
      // An explicit newline starts a fresh line and is itself not measured.
      if ( chars[u] == '\n' )
      {
        linesCount++;
        x = 0;
      }
      else if ( ( x += ( font.charWidth( chars[u] ) + 1 ) ) > lineWidth )
      {
        // Each char costs its width plus one pixel. When the running total passes lineWidth, a
        // break goes before this char and x restarts with its cost. Example: lineWidth 10 and
        // 4-pixel chars: a=5, b=10 still fits, c=15 breaks, giving "ab\nc".
        buffer.insert( u + offset, '\n' );
        linesCount++;
        offset++;
        x = font.charWidth( chars[u] ) + 1;
      }
    }
    // Every line, the last included, now ends in '\n', and linesCount equals the number of breaks,
    // so splitLines fills exactly that many slots: "abc" above returns {"ab", "c"}.
    linesCount++;
    buffer.append( '\n' );
    return splitLines( buffer.toString(), '\n', linesCount );
  }

  /**
   * Cuts s at char code 10 (newline) into linesCount pieces; a non-positive count is replaced by
   * the number of newlines plus one.
   */
  private static String[] splitLines( String s, char c, int linesCount )
  {
    if ( linesCount <= 0 )
    {
      linesCount = 1;
      int pos = -1;
      while ( ( pos = s.indexOf( 10, pos + 1 ) ) >= 0 )
        linesCount++;
      if ( linesCount < 0 )
        return new String[] { s };
    }
    String[] lines = new String[linesCount];
    for ( int u = 0, pos2 = 0; u < linesCount; u++ )
    {
      // Each slot takes the text up to the next newline, and both are removed from s; once no
      // newline remains, the remainder fills the slot whole.
      pos2 = s.indexOf( 10 );
      if ( ( pos2 == -1 ) )
        lines[u] = s;
      else
      {
        lines[u] = s.substring( 0, pos2 );
        s = s.substring( pos2 + 1 );
      }
    }
    return lines;
  }

  /**
   * Sets the current thread to sleep for the specified time (exception is
   * caught, printed and auto. ignored)
   * 
   * @param sleepTime
   */
  public static void sleep( long sleepTime )
  {
    // Non-positive times return at once without touching the thread.
    if ( sleepTime <= 0L )
      return;
    try
    {
      Thread.sleep( sleepTime );
    }
    catch ( Exception e )
    {
      e.printStackTrace();
    }
    return;
  }

  /**
   * Null is ignored and any close exception is swallowed, so this is usable in finally blocks.
   */
  public static void closeStream( InputStream stream )
  {
    if ( stream == null )
      return;
    try
    {
      stream.close();
    }
    catch ( Exception e )
    {
    }
  }

  /**
   * Output-stream twin of closeStream with the same quiet behaviour.
   */
  public static void closeOutputStream( OutputStream stream )
  {
    if ( stream == null )
      return;
    try
    {
      stream.close();
    }
    catch ( Exception e )
    {
    }
  }

  /**
   * Looked up through String's Class.getResourceAsStream, so a leading slash reads from the
   * resource root; unlike loadImage, no slash is added here.
   */
  public static byte[] readResource( String fileName )
  {
    if ( fileName == null )
      return null;
    InputStream stream = "".getClass().getResourceAsStream( fileName );
    return readAll( stream );
  }

  /**
   * Reads to end of stream in 1000-byte chunks and always closes the stream; a null stream or a
   * read error both give null.
   */
  public static byte[] readAll( InputStream stream )
  {
    if ( stream == null )
      return null;
    if ( stream == null )
      return null;
    byte[] buffer = new byte[1000];
    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
    try
    {
      int len = 0;
      while ( ( len = stream.read( buffer ) ) != -1 )
        outStream.write( buffer, 0, len );
      return outStream.toByteArray();
    }
    catch ( Exception e )
    {
      e.printStackTrace();
    }
    finally
    {
      closeStream( stream );
      closeOutputStream( outStream );
    }
    return null;
  }

  /**
   * Goes through drawRegion so a Sprite-style transform applies to the whole image; a null image
   * draws nothing.
   */
  public static void drawImage( Graphics g, Image img, int transform, int x, int y, int anchor )
  {
    if ( img == null )
      return;
    drawImageRegion( g, img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor );
  }

  public static void drawImageRegion( Graphics g, Image img, int x, int y, int width, int height, int transform, int xDraw, int yDraw,
      int anchor )
  {
    if ( img == null )
      return;
    g.drawRegion( img, x, y, width, height, transform, xDraw, yDraw, anchor );
  }

  public static int manhattanDistance( int xA, int yA, int xB, int yB )
  {
    return Math.abs( xA - xB ) + Math.abs( yA - yB );
  }

  public static int absDiff( int a, int b )
  {
    return Math.abs( a - b );
  }

  /**
   * clip holds x, y, width and height at indices 0 to 3.
   */
  public static void setClip( Graphics g, int[] clip )
  {
    g.setClip( clip[0], clip[1], clip[2], clip[3] );
  }

  /**
   * Draws dark rules at y-3 and y-1 around a light one at y-2, then stripes the rows below: odd
   * offsets 1 to h in the light colour, even offsets 0 to h in buttonColor, each inset one pixel
   * per side.
   */
  public static void drawTabBar( Graphics g, int x, int y, int w, int h )
  {
    g.setColor( 0x6a1c32 );
    g.drawLine( x, y - 3, x + w - 1, y - 3 );
    g.drawLine( x, y - 1, x + w - 1, y - 1 );
    g.setColor( 0xf0cc96 );
    g.drawLine( x, y - 2, x + w - 1, y - 2 );
    for ( int i = 1; i <= h; i += 2 )
    {
      g.drawLine( x + 1, y + i, x + w - 2, y + i );
    }
    g.setColor( buttonColor );
    for ( int i = 0; i <= h; i += 2 )
    {
      g.drawLine( x + 1, y + i, x + w - 2, y + i );
    }
    return;
  }

  /**
   * The outline is w+2 by h+2 around a w by h fill at x+1, y+1; active only picks the fill and
   * inner-line colours. Inner lines sit one pixel in, and drawCorners dots the fill corners in the
   * outline colour.
   */
  public static void drawPanel( Graphics g, int x, int y, int w, int h, boolean active )
  {
    g.setColor( 0x6c2e54 );
    g.drawRoundRect( x, y, w + 1, h + 1, 2, 2 );
    if ( active )
    {
      g.setColor( 0xf3d4ba );
      g.fillRect( x + 1, y + 1, w, h );
      g.setColor( 0xb58c86 );
      g.drawLine( x + 1, y + 2, x + w, y + 2 );
      g.drawLine( x + 1, y + h - 1, x + w, y + h - 1 );
      g.drawLine( x + 2, y + 3, x + 2, y + h - 2 );
      g.drawLine( x + w - 1, y + 3, x + w - 1, y + h - 2 );
    }
    else
    {
      g.setColor( 0xc09cae );
      g.fillRect( x + 1, y + 1, w, h );
      g.setColor( 0x96635b );
      g.drawLine( x + 1, y + 2, x + w, y + 2 );
      g.drawLine( x + 1, y + h - 1, x + w, y + h - 1 );
      g.drawLine( x + 2, y + 3, x + 2, y + h - 2 );
      g.drawLine( x + w - 1, y + 3, x + w - 1, y + h - 2 );
    }
    drawCorners( g, x + 1, y + 1, w - 1, h - 1, 0x6c2e54 );
  }

  public static void drawGradientButton( Graphics g, int x, int y, int width, int height )
  {
    drawGradientBands( g, GraphicsUtil.buttonColor, GraphicsUtil.buttonGradient, x, y, width, height );
  }

  public static void drawGradientRoundRect( Graphics g, int fillColor, int x, int y, int width, int height )
  {
    drawGradientBands( g, fillColor, GraphicsUtil.buttonGradient, x, y, width, height );
  }

  /**
   * Rounded outline with one pixel set just inside each corner, then a plain rectangle inset 3
   * pixels on each side.
   */
  public static void drawFrame( Graphics g, int x, int y, int w, int h )
  {
    g.setColor( borderColor );
    g.drawRoundRect( x, y, w, h, 2, 2 );
    g.drawLine( x + 1, y + 1, x + 1, y + 1 );
    g.drawLine( x + 1, y + h - 1, x + 1, y + h - 1 );
    g.drawLine( x + w - 1, y + 1, x + w - 1, y + 1 );
    g.drawLine( x + w - 1, y + h - 1, x + w - 1, y + h - 1 );
    g.setColor( 0x642e3f );
    g.drawRect( x + 3, y + 3, w - 6, h - 6 );
  }

  /**
   * The fill is inset 10 pixels per side and ends 3 short of h; the rule two pixels above its
   * bottom stops 15 pixels before the right edge.
   */
  public static void drawBar( Graphics g, int x, int y, int w, int h )
  {
    g.setColor( barColor );
    g.fillRect( x + 10, y, w - 20, h - 3 );
    g.setColor( barLineColor );
    g.drawLine( x + 10, y + h - 5, x + w - 15, y + h - 5 );
  }

  /**
   * Edges are two lines; list corner images form the end caps, vertically centred 2 pixels above
   * the middle.
   */
  public static void drawTrack( Graphics g, int x, int y, int w, int h )
  {
    g.setColor( trackColor );
    g.drawLine( x + 9, y, x + w - 10, y );
    g.drawLine( x + 14, y + h - 3, x + w - 15, y + h - 3 );
    // left end is the mirrored image
    drawImage( g, GameResources.listCornerImage, 2, x + 2, y + h / 2 - 2, Graphics.VCENTER | Graphics.LEFT );
    // The right cap uses the image untransformed, anchored at its right edge.
    g.drawImage( GameResources.listCornerImage, x + w - 2, y + h / 2 - 2, Graphics.VCENTER | Graphics.RIGHT );
  }

  /**
   * Fills one rounded rectangle in color; it returns without drawing when g or gradient is null.
   */
  private static void drawGradientBands( Graphics g, int color, int[] gradient, int x, int y, int w, int h )
  {
    if ( g == null || gradient == null )
      return;
    g.setColor( color );
    g.fillRoundRect( x, y, w, h, 2, 2 );
  }

  /**
   * The rectangle sits one pixel inside the box; untransformed, the corner image fits the top-left
   * corner.
   */
  public static void drawCorneredFrame( Graphics g, Image cornerImage, int x, int y, int w, int h )
  {
    g.setColor( 0xd3aa86 );
    g.drawRect( x + 1, y + 1, w - 3, h - 3 );
    drawImage( g, cornerImage, 0, x, y, 0 );
    // Each corner reuses one image with a transform and an anchor at that corner.
    drawImage( g, cornerImage, 2, x + w, y, Graphics.TOP | Graphics.RIGHT );
    drawImage( g, cornerImage, 3, x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT );
    drawImage( g, cornerImage, 1, x, y + h, Graphics.BOTTOM | Graphics.LEFT );
  }

  /**
   * The same corner scheme turned one step: here the untransformed image fits bottom-left, and
   * transform 1 flips it vertically for top-left.
   */
  public static void drawCorneredRoundFrame( Graphics g, Image cornerImage, int x, int y, int w, int h )
  {
    g.setColor( 0x642e3f );
    g.drawRoundRect( x, y, w - 1, h - 1, 2, 2 );
    drawImage( g, cornerImage, 1, x, y, 0 );
    drawImage( g, cornerImage, 3, x + w, y, Graphics.TOP | Graphics.RIGHT );
    drawImage( g, cornerImage, 2, x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT );
    drawImage( g, cornerImage, 0, x, y + h, Graphics.BOTTOM | Graphics.LEFT );
  }

  /**
   * number is a 1-based cell in a 10-column icon sheet. After decrementing, the column is the
   * remainder and the row is the quotient: 23 becomes 22, so row 2, column 2. Non-positive numbers
   * draw nothing.
   */
  public static void drawCounter( Graphics g, int number, int x, int y )
  {
    if ( number <= 0 )
      return;
    number--;
    int r = number / 10;
    drawImageRegion( g, GameResources.itemIconsImage, GameResources.itemIconSize * ( number - r * 10 ), GameResources.itemIconSize * r,
        GameResources.itemIconSize, GameResources.itemIconSize, 0, x, y, 0 );
    return;
  }

  /**
   * Saves the caller's clip, draws with the whole screen as clip, and restores the saved clip at
   * the end. The band is inset 4 from x and 6 narrower than w, with a one-pixel borderColor line
   * just below it at y+h.
   */
  public static void fillClipBand( Graphics g, int fillColor, int borderColor, int x, int y, int w, int h )
  {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    g.setClip( x, y, w, h );
    g.setClip( 0, 0, GameScreen.screenWidth, GameScreen.screenHeight );
    g.setColor( fillColor );
    g.fillRect( x + 4, y, w - 6, h );
    g.setColor( borderColor );
    g.fillRect( x + 4, y + h, w - 6, 1 );
    g.setClip( clipX, clipY, clipW, clipH );
  }

  public static void drawGradientPanel( Graphics g, int x, int y, int w, int h )
  {
    int color = GraphicsUtil.barColor;
    int[] gradient = GraphicsUtil.panelGradient;
    if ( g == null || gradient == null )
      return;
    g.setColor( color );
    g.fillRect( x, y, w, h );
    // Row u from the top and row u from the bottom share gradient[u]. For h=20 that repaints rows
    // 0-3 and 19-16; for h under 8 the two sets overlap.
    for ( int u = 0; u < gradient.length; u++ )
    {
      g.setColor( gradient[u] );
      g.fillRect( x, y + u, w, 1 );
      g.fillRect( x, y + h - 1 - u, w, 1 );
    }
    return;
  }

  /**
   * Adds a leading slash so the name is read from the resource root; a missing image gives null
   * rather than an exception.
   */
  public static Image loadImage( String name )
  {
    if ( name == null )
      return null;
    if ( !name.startsWith( "/" ) )
      name = "/" + name;
    Image img = null;
    try
    {
      img = Image.createImage( name );
    }
    catch ( IOException e )
    {
    }
    return img;
  }

  /**
   * Without a usable patch this degrades to loadImage; if the base image bytes can't be read it
   * returns null.
   */
  public static Image loadPatchedImage( String imagePath, String patchPath )
  {
    if ( patchPath == null || patchPath.trim().length() == 0 )
    {
      return loadImage( imagePath );
    }
    byte[] patchBytes = readResource( patchPath );
    if ( patchBytes == null )
      return loadImage( imagePath );
    byte[] imageBytes = readResource( imagePath );
    if ( imageBytes == null )
      return null;
    return patchImage( imageBytes, patchBytes );
  }

  /**
   * Replaces the palette chunk data of PNG bytes with patchBytes, rewrites that chunk's checksum,
   * then decodes the result. imageBytes is modified in place.
   */
  public static Image patchImage( byte[] imageBytes, byte[] patchBytes )
  {
    if ( imageBytes == null || patchBytes == null )
      return null;
    if ( imageBytes != null && patchBytes != null )
    {
      int[] plteChunk = null;
      if ( imageBytes != null )
      {
        // look for the "PLTE" chunk
        for ( int u = 0; u < imageBytes.length; u++ )
        {
          if ( imageBytes[u] == 80 && imageBytes[u + 1] == 76 && imageBytes[u + 2] == 84 && imageBytes[u + 3] == 69 )
          {
            // Each byte is masked to 0-255 before the four are combined big-endian.
            int plteLen = ( ( imageBytes[u - 4] & 0xFF ) << 24 ) | ( ( imageBytes[u - 3] & 0xFF ) << 16 )
                | ( ( imageBytes[u - 2] & 0xFF ) << 8 ) | ( imageBytes[u - 1] & 0xFF );
            // posData is the first data byte, just after the four type bytes.
            int posData = u + 4;
            plteChunk = new int[] { posData, plteLen };
            break;
          }
        }
      }
      if ( plteChunk != null )
      {
        // The patch should be exactly plteLen bytes, since the checksum written next covers
        // exactly plteLen data bytes.
        System.arraycopy( patchBytes, 0, imageBytes, plteChunk[0], patchBytes.length );
        // As PNG chunk checksums require, it spans the four type bytes plus the data, and is
        // stored big-endian right after the data.
        int crc32 = Crc32.checksum( imageBytes, plteChunk[0] - 4, plteChunk[1] + 4 );
        imageBytes[plteChunk[0] + plteChunk[1]] = (byte)( crc32 >> 24 );
        imageBytes[plteChunk[0] + plteChunk[1] + 1] = (byte)( crc32 >> 16 );
        imageBytes[plteChunk[0] + plteChunk[1] + 2] = (byte)( crc32 >> 8 );
        imageBytes[plteChunk[0] + plteChunk[1] + 3] = (byte)crc32;
      }
    }
    Image image = null;
    try
    {
      // Without a matching chunk the bytes decode unchanged; a decoding error prints and returns
      // null.
      image = Image.createImage( imageBytes, 0, imageBytes.length );
    }
    catch ( Exception e )
    {
      e.printStackTrace();
    }
    return image;
  }

  /**
   * Maps a byte value to 0-255: -1 becomes 255, and values already 0 or above pass through.
   */
  public static int unsignedByte( int i )
  {
    return i < 0 ? i + 256 : i;
  }

  public static short unsignedShort( byte b )
  {
    return (short)( b < 0 ? b + 256 : b );
  }

  /**
   * Keeps the low 8 bits and reads them as signed: 200 and 0x1C8 both become -56.
   */
  public static byte toSignedByte( int i )
  {
    return (byte)( ( i &= 0xFF ) > 0x7F ? -( 256 - i ) : i );
  }

  /**
   * Draws number from a strip of 13 equal cells, where cells 0-9 are digits and cell 10 is the
   * minus sign. Returns the pixel width used, sign included.
   */
  public static int drawNumber( Graphics g, Image image, int number, int x, int y, int anchor )
  {
    if ( image == null )
      return 0;
    int digitWidth = image.getWidth() / 13;
    int digitHeight = image.getHeight();
    int digitCount = 1;
    int remaining = number;
    // Counts digits by division; 0 counts as one digit, and the sign doesn't matter because -45/10
    // is -4.
    while ( ( ( remaining /= 10 ) != 0 ) )
    {
      digitCount++;
    }
    // A negative number adds the sign cell drawn below, digitWidth wide.
    int w = digitWidth * digitCount + ( ( number < 0 ) ? digitWidth : 0 );
    if ( ( anchor & Graphics.BOTTOM ) != 0 )
    {
      y -= digitHeight;
    }
    else if ( ( anchor & Graphics.VCENTER ) != 0 )
    {
      y -= digitHeight / 2;
    }
    // Digits go right to left with RIGHT anchors, so x becomes the right edge: LEFT shifts it by
    // w, HCENTER by w/2, and otherwise x is already the right edge. Example: -45 with 8-pixel
    // cells, LEFT at 10: w=24, x=34; '5' ends at 34, '4' at 26 and the sign at 18.
    if ( ( anchor & Graphics.LEFT ) != 0 )
    {
      x += w;
    }
    else if ( ( anchor & Graphics.HCENTER ) != 0 )
    {
      x += w / 2;
    }
    int originalNumber = number;
    number = Math.abs( number );
    int digitX = x;
    for ( int u = 0, digit = 0, digitY = y; u < digitCount; u++ )
    {
      digit = number % 10;
      number /= 10;
      drawImageRegion( g, image, digitWidth * digit, 0, digitWidth, digitHeight, 0, digitX, digitY, Graphics.RIGHT
          | Graphics.TOP );
      digitX -= digitWidth;
    }
    if ( originalNumber < 0 )
    {
      drawImageRegion( g, image, digitWidth * 10, 0, digitWidth, digitHeight, 0, digitX, y, Graphics.RIGHT | Graphics.TOP );
    }
    return w;
  }

  /**
   * Draws cell 12 of a 13-cell strip, centred on x with its top at y, and returns one cell's
   * width.
   */
  public static int drawBadge( Graphics g, Image badgeImage, int x, int y, int identifier )
  {
    if ( badgeImage == null )
      return 0;
    int badgeWidth = badgeImage.getWidth() / 13;
    drawImageRegion( g, badgeImage, badgeWidth * 12, 0, badgeWidth, badgeImage.getHeight(), 0, x, y, Graphics.TOP | Graphics.HCENTER );
    return badgeWidth;
  }

  /**
   * The absolute remainder gives 0 to |range|-1 for either sign of range; 0 returns 0 instead of
   * dividing by zero.
   */
  public static int randomInt( int range )
  {
    if ( range == 0 )
      return 0;
    return Math.abs( random.nextInt() % range );
  }

  /**
   * Keeps the remainder's sign, so results run from -(|range|-1) to |range|-1.
   */
  public static int randomSignedInt( int range )
  {
    if ( range == 0 )
      return 0;
    return random.nextInt() % range;
  }

  /**
   * Both ends inclusive and argument order irrelevant: (5, 2) gives 2 + randomInt(4), so 2 to 5.
   */
  public static int randomRange( int xMin, int xMax )
  {
    int absMin = Math.min( xMin, xMax );
    return absMin + randomInt( Math.max( xMin, xMax ) + 1 - absMin );
  }

  /**
   * The array must be sorted ascending; with duplicates any matching index may come back, and a
   * miss or null array gives -1.
   */
  public static int binarySearch( short[] shortArray, int searchedVal )
  {
    if ( shortArray == null )
      return -1;
    int low = 0;
    int high = shortArray.length - 1;
    int mid = -1;
    while ( low <= high )
    {
      mid = ( low + high ) / 2;
      if ( shortArray[mid] == searchedVal )
        return mid;
      else if ( shortArray[mid] < searchedVal )
        low = mid + 1;
      else
        high = mid - 1;
    }
    return -1;
  }

  /**
   * Bubble sort by the item id, ascending and stable; every element must be
   * an InventoryEntry.
   */
  public static void sortByKey( Vector v )
  {
    if ( v == null )
      return;
    if ( v.size() <= 1 )
      return;
    // After pass u the first u slots hold the smallest ids in order.
    for ( int u = 1; u < v.size(); u++ )
    {
      for ( int j = v.size() - 1; j >= u; j-- )
      {
        InventoryEntry er = (InventoryEntry)v.elementAt( j );
        InventoryEntry er2 = (InventoryEntry)v.elementAt( j - 1 );
        if ( er.item.getId() < er2.item.getId() )
        {
          v.setElementAt( er, j - 1 );
          v.setElementAt( er2, j );
        }
      }
    }
    return;
  }

  /**
   * Reads a big-endian short count, then that many DataInput UTF strings; a missing resource, a
   * count of zero or less, or any read error gives null.
   */
  public static String[] readStringArray( String namePath )
  {
    InputStream stream = null;
    DataInputStream dis = null;
    try
    {
      if ( ( stream = "".getClass().getResourceAsStream( namePath ) ) == null )
      {
        return null;
      }
      dis = new DataInputStream( stream );
      short size = dis.readShort();
      if ( size <= 0 )
        return null;
      String[] dstArray = new String[size];
      for ( int u = 0; u < size; u++ )
      {
        dstArray[u] = dis.readUTF();
      }
      return dstArray;
    }
    catch ( Exception e )
    {
      e.printStackTrace();
      return null;
    }
    finally
    {
      closeStream( stream );
      closeStream( dis );
    }
  }

  /**
   * Same layout as readStringArray, joined with '\n' and without a trailing newline.
   */
  public static String readStringResource( String namePath )
  {
    InputStream stream = null;
    DataInputStream dis = null;
    try
    {
      if ( ( stream = "".getClass().getResourceAsStream( namePath ) ) == null )
      {
        return null;
      }
      dis = new DataInputStream( stream );
      short size = dis.readShort();
      if ( size <= 0 )
        return null;
      StringBuffer result = new StringBuffer();
      for ( int u = 0; u < size; u++ )
      {
        result.append( dis.readUTF() );
        if ( u != size - 1 )
          result.append( "\n" );
      }
      return result.toString();
    }
    catch ( Exception e )
    {
      e.printStackTrace();
      return null;
    }
    finally
    {
      closeStream( stream );
      closeStream( dis );
    }
  }

  /**
   * Keeps one record per store, created on demand: the first save adds it, later saves overwrite
   * record 1, the first ID a record store hands out. Failures are printed, not thrown.
   */
  public static void saveRecord( String recordName, byte[] record )
  {
    if ( record == null )
      return;
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore( recordName, true );
      int records = store.getNumRecords();
      if ( records == 0 )
        store.addRecord( record, 0, record.length );
      else
        store.setRecord( 1, record, 0, record.length );
    }
    catch ( Exception e )
    {
      e.printStackTrace();
    }
    finally
    {
      closeRecordStore( store );
    }
  }

  private static void closeRecordStore( RecordStore store )
  {
    if ( store == null )
      return;
    try
    {
      store.closeRecordStore();
    }
    catch ( Exception e )
    {
      e.printStackTrace();
    }
  }

  /**
   * Opens without creating, so a missing store or record gives null.
   */
  public static byte[] loadRecord( String recordName )
  {
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore( recordName, false );
      return store.getRecord( 1 );
    }
    catch ( Exception e )
    {
      return null;
    }
    finally
    {
      closeRecordStore( store );
    }
  }

  /**
   * Steps toward target by |velocity| without overshooting; the sign of velocity is ignored.
   */
  public static int moveToward( int value, int target, int velocity )
  {
    // Example: value 10, target 3, velocity -4 gives 6, then 2, which is clamped to 3.
    int step = Math.abs( velocity );
    if ( value > target )
    {
      if ( ( value -= step ) < target )
        value = target;
    }
    else if ( value < target )
    {
      if ( ( value += step ) > target )
        value = target;
    }
    return value;
  }

  /**
   * Moves half the remaining distance per call and snaps when within 2: 0 toward 11 goes 5, 8, 9,
   * 11. Division truncates toward zero, so moves below the target mirror this.
   */
  public static int approach( int pos, int target )
  {
    int dif = 0;
    if ( pos != target )
    {
      if ( Math.abs( dif = target - pos ) <= 2 )
        pos = target;
      else
        pos += dif / 2;
    }
    return pos;
  }

  /**
   * Each axis approaches independently; the result is a new {x, y} array.
   */
  public static int[] approachPoint( int xPos, int yPos, int xTarget, int yTarget )
  {
    xPos = approach( xPos, xTarget );
    yPos = approach( yPos, yTarget );
    return new int[] { xPos, yPos };
  }

  /**
   * Vertical bar whose fill height is (h-2)*currentVal/maxVal, so maxVal must not be zero.
   * Example: h=42 at 25 of 100 fills 10 rows, and pointImage is centred on the fill's end.
   */
  public static void drawProgressBar( Graphics g, int maxVal, int currentVal, int x, int y, int h )
  {
    int drawY = ( h - 2 ) * currentVal / maxVal;
    g.setColor( 0x91708f );
    g.fillRect( x + 1, y + 1, 2, h - 2 );
    g.setColor( 0xe0c7a4 );
    g.fillRect( x + 1, y + 1, 2, drawY );
    g.setColor( 0x000000 );
    g.drawRect( x, y, 3, h - 2 );
    g.drawImage( pointImage, x + 2, y + drawY - pointImage.getHeight() / 2, Graphics.TOP | Graphics.HCENTER );
  }

  /**
   * Adds then clamps to the range min to max; the upper bound is applied first, so min wins if the
   * bounds cross.
   */
  public static int clampAdd( int value, int delta, int max, int min )
  {
    // Example: value 8, delta 5, max 10, min 0 gives 13, clamped to 10.
    if ( ( delta = value + delta ) > max )
      delta = max;
    if ( delta < min )
      delta = min;
    return delta;
  }

  /**
   * Clamps value to 0 through max; min is not used.
   */
  public static int clampRange( int value, int max, int min )
  {
    return clampAdd( 0, value, max, 0 );
  }

  /**
   * Builds month/day hours:minutes. Calendar.MONTH counts from zero, hence +1. Only hours and
   * minutes get a leading zero, so 5 minutes reads 05.
   */
  public static String currentTimeString()
  {
    StringBuffer current = new StringBuffer();
    Calendar c = Calendar.getInstance();
    c.setTime( new Date() );
    current.append( ( (int)c.get( Calendar.MONTH ) ) + 1 );
    current.append( '/' );
    current.append( (int)c.get( Calendar.DATE ) );
    current.append( ' ' );
    int val = (int)c.get( Calendar.HOUR_OF_DAY );
    current.append( ( ( val < 10 ) ? "0" : "" ) );
    current.append( val );
    current.append( ':' );
    val = (int)c.get( Calendar.MINUTE );
    current.append( ( ( val < 10 ) ? "0" : "" ) );
    current.append( val );
    return current.toString();
  }

  /**
   * Pairs 0 with 2, 1 with 3, 4 with 5 and 6 with 7; any other value maps to 0.
   */
  public static int swapDirection( int direction )
  {
    switch ( direction )
    {
    case 0:
      return 2;
    case 1:
      return 3;
    case 2:
      return 0;
    case 3:
      return 1;
    case 4:
      return 5;
    case 5:
      return 4;
    case 6:
      return 7;
    case 7:
      return 6;
    default:
      return 0;
    }
  }

  /**
   * Wraps degree into 0 to 359 by adding full turns to negatives and taking the remainder, then
   * reads the table.
   */
  public static short sinFixed( int degree )
  {
    while ( degree < 0 )
      degree += fullTurn;
    degree = degree % fullTurn;
    return sinTable[degree];
  }

  public static short cosFixed( int degree )
  {
    while ( degree < 0 )
      degree += fullTurn;
    // Shifting by a quarter turn reads cosine from the sine table: cosFixed(0) returns
    // sinTable[90].
    degree = ( degree + quarterTurn ) % fullTurn;
    return sinTable[degree];
  }

  public static void fadeOut( Graphics g, GameScreen canvas )
  {
    fadeIn( g, canvas, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight );
  }

  /**
   * Runs 16 frames, each painting black strips every 15 pixels across w and tall h, widening from
   * 0 to 15 pixels. At 15 they meet and cover the area. Each frame is flushed immediately with no
   * delay, blocking the caller throughout.
   */
  public static void fadeIn( Graphics g, GameScreen canvas, int x, int y, int w, int h )
  {
    int alignWidth = 15;
    for ( int u = 0; u <= 15; u++ )
    {
      g.setColor( 0x000000 );
      for ( int v = 0; v < w; v += alignWidth )
      {
        g.fillRect( v, 0, u, h );
      }
      canvas.flushGraphics();
    }
  }

  public static void transitionOut( Graphics g, Screen screen, GameScreen canvas )
  {
    runTransition( g, screen, canvas, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight );
  }

  /**
   * Reverse of fadeIn: the strips narrow while screen is redrawn under them every frame,
   * revealing it.
   */
  public static void runTransition( Graphics g, Screen screen, GameScreen canvas, int x, int y, int w, int h )
  {
    int alignWidth = 15;
    // The last frame has zero-width strips, leaving the screen fully shown.
    for ( int u = 15; u >= 0; u-- )
    {
      screen.draw( g, screen.posX, screen.posY );
      g.setColor( 0x000000 );
      for ( int v = 0; v < w; v += alignWidth )
      {
        g.fillRect( v, 0, u, h );
      }
      canvas.flushGraphics();
    }
  }

  /**
   * Runs once at class load: loads the progress marker and builds the degree sine table used by
   * sinFixed and cosFixed.
   */
  static
  {
    pointImage = loadImage( "/point.png" );
    quarterTurn = ( halfTurn = fullTurn >> 1 ) >> 1;
    sinTable = new short[fullTurn];
    int sine = 0;
    final int piScale = 10000;
    // Integer maths gives 3600000/2/31415 = 57 here, so cosine starts at 57*1024 = 58368.
    int degreesPerRadian = fullTurn * piScale / 2 / 31415;
    int cosine = (int)( degreesPerRadian * 1024 );
    for ( int i = 0; i < fullTurn; i++ )
    {
      // Each entry is the running sine over the step, and cosine shrinks by that entry, so the
      // loop advances the curve incrementally instead of calling a sine function.
      int v = sine / degreesPerRadian;
      // First steps: sine 0 stores 0 and sine becomes 1024; next 1024/57 stores 17, cosine drops
      // to 58351 and sine grows to 2047.
      sinTable[i] = (short)v;
      cosine -= v;
      sine += cosine / degreesPerRadian;
    }
    // protection des angles principaux
    sinTable[halfTurn] = 0;
    // Pins index 180 to exactly 0 and index 270 to -1024, whatever the loop accumulated.
    sinTable[( fullTurn >> 1 ) + ( fullTurn >> 2 )] = -1024;
  }

  /**
   * Black frame: a line above, one full-width row per colour, a line below. A fill of
   * (w-2)*percent/100 pixels then goes in, percent capped at 100; w=52 at 50 fills 25. Zero or
   * less leaves it empty.
   */
  public static void drawMeter( Graphics g, int w, int x, int y, int percent, int[] colors )
  {
    if ( colors == null )
      return;
    g.setColor( 0x000000 );
    g.drawLine( x + 1, y - 1, x + w - 1, y - 1 );
    for ( int i = 0; i < colors.length; i++ )
    {
      g.drawLine( x, y + i, x + w, y + i );
    }
    g.drawLine( x + 1, y + colors.length, x + w - 1, y + colors.length );
    if ( percent <= 0 )
      return;
    if ( percent > 100 )
      percent = 100;
    int fillWidth = ( w - 2 ) * percent / 100;
    for ( int i = 0; i < colors.length; i++ )
    {
      g.setColor( colors[i] );
      g.drawLine( x + 1, y + i, x + 1 + fillWidth, y + i );
    }
  }

  /**
   * The anchor sets which way the box extends from the tail tip at (x, y): LEFT puts it to the
   * left, TOP above. Only the four corner combinations draw anything. The box is sized with
   * smallFont, so g should use that font, and text must not be null.
   */
  public static void drawTooltip( Graphics g, String text, int x, int y, int anchor )
  {
    int textWidth = smallFont.charsWidth( text.toCharArray(), 0, text.length() );
    switch ( anchor )
    {
    case Graphics.TOP | Graphics.LEFT:
      g.setColor( 0x4c1a1c );
      g.drawLine( x, y, x - 5, y - 1 );
      g.drawLine( x, y, x - 1, y - 4 );
      g.drawRoundRect( x - textWidth - 2, y - fontHeight - 3, textWidth + 4, fontHeight + 1, 2, 2 );
      g.setColor( 0xf3e7ba );
      g.drawLine( x - 1, y - 1, x - 2, y - 1 );
      g.drawLine( x - 2, y - 2, x - 3, y - 2 );
      g.drawLine( x - 2, y - 3, x - 3, y - 3 );
      g.fillRect( x - textWidth - 1, y - fontHeight - 2, textWidth + 3, fontHeight );
      g.setColor( 0x644448 );
      g.drawString( text, x, y - 2, Graphics.BOTTOM | Graphics.RIGHT );
      return;
    case Graphics.TOP | Graphics.RIGHT:
      g.setColor( 0x4c1a1c );
      g.drawLine( x, y, x + 5, y - 1 );
      g.drawLine( x, y, x + 1, y - 4 );
      g.drawRoundRect( x + 2, y - fontHeight - 3, textWidth + 4, fontHeight + 1, 2, 2 );
      g.setColor( 0xf3e7ba );
      g.drawLine( x + 1, y - 1, x + 2, y - 1 );
      g.drawLine( x + 2, y - 2, x + 3, y - 2 );
      g.drawLine( x + 2, y - 3, x + 3, y - 3 );
      g.fillRect( x + 3, y - fontHeight - 2, textWidth + 3, fontHeight );
      g.setColor( 0x644448 );
      g.drawString( text, x + 4, y - 1, Graphics.BOTTOM | Graphics.LEFT );
      return;
    case Graphics.BOTTOM | Graphics.LEFT:
      g.setColor( 0x4c1a1c );
      g.drawLine( x, y, x - 5, y + 1 );
      g.drawLine( x, y, x - 1, y + 4 );
      g.drawRoundRect( x - textWidth - 2, y + 2, textWidth + 4, fontHeight + 1, 2, 2 );
      g.setColor( 0xf3e7ba );
      g.drawLine( x - 1, y + 1, x - 2, y + 1 );
      g.drawLine( x - 2, y + 2, x - 3, y + 2 );
      g.drawLine( x - 2, y + 3, x - 3, y + 3 );
      g.fillRect( x - textWidth - 1, y + 3, textWidth + 3, fontHeight );
      g.setColor( 0x644448 );
      g.drawString( text, x, y + 4, Graphics.TOP | Graphics.RIGHT );
      return;
    case Graphics.BOTTOM | Graphics.RIGHT:
      g.setColor( 0x4c1a1c );
      g.drawLine( x, y, x + 5, y + 1 );
      g.drawLine( x, y, x + 1, y + 4 );
      g.drawRoundRect( x + 2, y + 2, textWidth + 4, fontHeight + 1, 2, 2 );
      g.setColor( 0xf3e7ba );
      g.drawLine( x + 1, y + 1, x + 2, y + 1 );
      g.drawLine( x + 2, y + 2, x + 3, y + 2 );
      g.drawLine( x + 2, y + 3, x + 3, y + 3 );
      g.fillRect( x + 3, y + 3, textWidth + 3, fontHeight );
      g.setColor( 0x644448 );
      g.drawString( text, x + 4, y + 4, Graphics.TOP | Graphics.LEFT );
      break;
    default:
      break;
    }
  }

  // helper functions to draw border tiles
  public static void drawBorderCorners( Graphics g, int x, int y, int w, int h )
  {
    g.setColor( 0x72fefb );
    g.drawLine( x, y + 1, x, y + h - 3 ); // Left edge
    g.drawLine( x + 1, y, x + w - 3, y ); // Top edge
    g.drawLine( x + w - 2, y + 1, x + w - 2, y + h - 3 ); // Right edge
    g.drawLine( x + 1, y + h - 2, x + w - 3, y + h - 2 ); // Bottom edge
    g.drawRect( x + 1, y + 1, 0, 0 ); // Top left corner
    g.drawRect( x + w - 3, y + 1, 0, 0 ); // Top right corner
    g.drawRect( x + 1, y + h - 3, 0, 0 ); // Bottom left corner
    g.drawRect( x + w - 3, y + h - 3, 0, 0 ); // Bottom right corner
    g.drawLine( x + 1, y + 3, x + 2, y + 3 ); // Top left corner line
    g.drawLine( x + 3, y + 1, x + 3, y + 2 ); // End top left corner line
    g.drawLine( x + w - 5, y + 1, x + w - 5, y + 2 ); // Top right corner line
    g.drawLine( x + 1, y + h - 5, x + 2, y + h - 5 ); // Bottom left corner line
    g.drawLine( x + w - 4, y + 3, x + w - 3, y + 3 ); // End top right corner line
    g.drawLine( x + 3, y + h - 4, x + 3, y + h - 3 ); // End bottom left corner line
    g.drawLine( x + w - 5, y + h - 4, x + w - 5, y + h - 3 ); // Bottom right corner line
    g.drawLine( x + w - 4, y + h - 5, x + w - 3, y + h - 5 ); // End bottom right corner line
    return;
  }

  /**
   * Square fill inset 2 pixels, then the notched border from drawBorderCorners.
   */
  public static void drawInsetTile( Graphics g, int x, int y, int size )
  {
    g.setColor( 0x361c4c );
    g.fillRect( x + 2, y + 2, size - 3, size - 3 );
    drawBorderCorners( g, x, y, size, size );
    return;
  }

  /**
   * colors needs at least three entries: outer outline, inner outline and fill. drawCorners then
   * dots the corners of each ring.
   */
  public static void drawBevelBox( Graphics g, int x, int y, int[] colors, int w, int h )
  {
    g.setColor( colors[0] );
    g.drawRoundRect( x, y, w, h, 2, 2 );
    g.setColor( colors[1] );
    g.drawRoundRect( x + 1, y + 1, w - 2, h - 2, 2, 2 );
    g.setColor( colors[2] );
    g.fillRect( x + 2, y + 2, w - 3, h - 3 );
    drawCorners( g, x + 1, y + 1, w - 2, h - 2, colors[0] );
    drawCorners( g, x + 2, y + 2, w - 4, h - 4, colors[1] );
    return;
  }

  /**
   * w and h are offsets from x and y, not sizes: the dots land at x+w and y+h.
   */
  private static void drawCorners( Graphics g, int x, int y, int w, int h, int color )
  {
    g.setColor( color );
    g.fillRect( x, y, 1, 1 );
    g.fillRect( x + w, y, 1, 1 );
    g.fillRect( x, y + h, 1, 1 );
    g.fillRect( x + w, y + h, 1, 1 );
  }

  /**
   * Draws text wrapped to width inside the box, clipped to it, with '#' colour codes switching the
   * pen colour. startY is the first row's y, so a value above y scrolls earlier rows out. Returns
   * whether the whole text was processed.
   */
  public final static boolean drawWrappedText( Graphics g, String text, int defaultCol, int startY, int x, int y, int width, int height )
  {
    if ( text == null )
    {
      return true;
    }
    final int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
    g.clipRect( x, y, width, height );
    int yPen = startY;
    int xPen = 0;
    g.setColor( defaultCol );
    StringBuffer colourBuffer = new StringBuffer();
    int c;
    charLoop: for ( c = 0; c < text.length(); c++ )
    {
      char ch = text.charAt( c );
      if ( ch == '#' )
      {
        // Characters left by a failed code are dropped first.
        colourBuffer.delete( 0, colourBuffer.length() );
        for ( int i = 1; i < 7; i++ )
        { // Match hex colour code
          if ( c + i >= text.length() )
          {
            // End of string
            g.setColor( defaultCol );
            continue charLoop;
          }
          ch = text.charAt( c + i );
          // Any char from '0' to 'f' passes, so uppercase digits and a few punctuation marks get
          // through; parseHexColor returns defaultCol for what it can't parse. On failure only the
          // '#' is consumed, and the following characters print normally.
          if ( ch < '0' || ch > 'f' )
          {
            g.setColor( defaultCol );
            continue charLoop;
          }
          colourBuffer.append( ch );
        }
        // Skips the six code characters: "#12ab34Go" sets 0x12ab34, then draws Go.
        c += 6;
        g.setColor( parseHexColor( colourBuffer.toString(), defaultCol ) );
        colourBuffer.delete( 0, colourBuffer.length() );
      }
      else
      {
        // Normal character
        final int xLen = smallFont.charWidth( ch );
        if ( ch == '\n' )
        {
          yPen += fontHeight;
          xPen = 0;
        }
        else if ( xPen + xLen > width )
        {
          yPen += fontHeight;
          xPen = 0;
          // Retries the same character at the start of the next row.
          c--;
        }
        else
        {
          // Rows above the box advance without drawing; the first row starting at or below its
          // bottom ends the loop, making the result false.
          if ( yPen > y - fontHeight )
          {
            if ( yPen < y + height )
            {
              g.drawChar( ch, xPen + x, yPen, Graphics.TOP | Graphics.LEFT );
            }
            else
            {
              break charLoop;
            }
          }
          xPen += xLen;
        }
      }
    }
    // Restores the caller's clip that clipRect narrowed.
    g.setClip( clipX, clipY, clipW, clipH );
    return c >= text.length();
  }

  /**
   * Single-line width in pixels, skipping valid six-character colour codes; a '#' that starts no
   * valid code adds nothing, and every other char, newline included, adds its smallFont width.
   */
  public static final int measureText( String text )
  {
    if ( text == null )
    {
      return 0;
    }
    int total = 0;
    charLoop: for ( int c = 0; c < text.length(); c++ )
    {
      char ch = text.charAt( c );
      if ( ch == '#' )
      {
        for ( int i = 1; i < 7; i++ )
        { // Match hex colour code
          if ( c + i >= text.length() || ( ch = text.charAt( c + i ) ) < '0' || ch > 'f' )
          {
            continue charLoop;
          }
        }
        c += 6;
      }
      else
      {
        // Normal character
        final int xLen = smallFont.charWidth( ch );
        total += xLen;
      }
    }
    return total;
  }

  /**
   * Counts rows with drawWrappedText's rules, with x as the width: an explicit newline or a char
   * that would pass x starts a row. Null gives 0, any other text at least 1.
   */
  public static final int countLines( String text, int x )
  {
    if ( text == null )
    {
      return 0;
    }
    StringBuffer colourBuffer = new StringBuffer();
    int xPen = 0;
    int line = 1;
    charLoop: for ( int c = 0; c < text.length(); c++ )
    {
      char ch = text.charAt( c );
      if ( ch == '#' )
      {
        for ( int i = 1; i < 7; i++ )
        { // Match hex colour code
          if ( c + i >= text.length() || ( ch = text.charAt( c + i ) ) < '0' || ch > 'f' )
          {
            continue charLoop;
          }
          colourBuffer.append( ch );
        }
        c += 6;
        colourBuffer.delete( 0, colourBuffer.length() );
      }
      else
      {
        // Normal character
        final int xLen = smallFont.charWidth( ch );
        if ( ch == '\n' )
        {
          xPen = 0;
          line++;
        }
        else
        {
          if ( xPen + xLen > x )
          {
            xPen = 0;
            line++;
          }
          xPen += xLen;
        }
      }
    }
    return line;
  }

  /**
   * Parses base-16; anything Integer.parseInt rejects gives defaultValue after printing the trace.
   */
  private static int parseHexColor( String text, int defaultValue )
  {
    if ( text == null )
    {
      return defaultValue;
    }
    try
    {
      return Integer.parseInt( text, 16 );
    }
    catch ( Exception e )
    {
      e.printStackTrace();
      return defaultValue;
    }
  }

  // global array of colours
  public static int palette[] = new int[] { 0x6c2e3f, 0xe7e0b6, 0x481a1c };

}
