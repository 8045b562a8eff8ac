/*
 * Creates an off-screen image of a given size and exposes its Graphics for drawing into it; drawTo
 * then copies the image onto another Graphics at the origin. The static image field is replaced on
 * each construction, so it holds the image of the latest instance. shareScreenShot hands the
 * MIDlet and screen size to ScreenshotEditor, drops one cached page image, clears the editor
 * instance and requests garbage collection.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ScreenShot
{
	private Graphics graphics;
	public static Image image=null;
	private int width,height;
	public ScreenShot(int width,int height)
	{
		this.width=width;
		this.height=height;
		image=Image.createImage(this.width,this.height);
		graphics=image.getGraphics();
	}
	public static void shareScreenShot(MIDlet midlet,Displayable displayable,String gameCode,String gameName,String text,int screenWidth,int screenHeight,int leftSoftKey,int rightSoftKey)
	{
		ScreenshotEditor.setJumpMode((byte)1);
		ScreenshotEditor.showScreen(midlet,displayable,gameCode,screenWidth,screenHeight,-6,-7,"file://u.lk");
		ScreenshotEditor.instance.pageImages.remove("file://sns_shot.png");
		ScreenshotEditor.instance=null;
		System.gc();
	}
	public final Graphics getGraphics()
	{
		return graphics;
	}
	public final void drawTo(Graphics g)
	{
		// Saves the target's clip and restores it after drawing onto the target.
		int oldClipX=g.getClipX(),oldClipY=g.getClipY(),oldClipWidth=g.getClipWidth(),oldClipHeight=g.getClipHeight();
		// Limits drawing to the image's width and height, so only that area of the target changes.
		g.setClip(0,0,width,height);
		g.drawImage(image,0,0,0);
		g.setClip(oldClipX,oldClipY,oldClipWidth,oldClipHeight);
	}
}
