/*
 * Frames a Widget as a window: the content sits at (3, 30) below a 30 px title bar showing
 * content.title, and is sized to the window's width and remaining height. draw() fills the
 * background from an image, a solid colour or a default rounded rectangle, then paints the title,
 * the content and the corner decorations. handleKey() forwards keys to the content until key -7
 * hides and detaches it; after that every key returns true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WidgetWindow extends Actor
{

	public WidgetWindow(Widget content, int x, int y, int width, int height)
	{
		this.posX = x;
		this.posY = y;
		this.width = width;
		this.height = height;
		this.content = content;
		if (content != null) {
			content.x = 3;
			content.y = 30;
			content.width = width;
			// content.window links back to this window, which lets the content reuse its
			// background, as SoulUpgradePanel does when it opens sub-windows.
			content.height = height - content.y;
			content.window = this;
		}
		this.fillColor = 15517028;
		this.rightSoftKeyIcon = 1;
	}
	
	/**
	 * The x, y and solidFill arguments are not used here: position is always 0,0 and
	 * solidFill is always true.
	 */
	public WidgetWindow(Widget content, int x, int y, int width, int height, boolean solidFill) {
	    this.posX = 0;
	    this.posY = 0;
	    this.width = width;
	    this.height = height;
	    this.content = content;
	    if (content != null) {
	        content.x = 3;
	        content.y = 30;
	        content.width = width;
	        content.height = height - content.y;
	        content.window = this;
	        // This constructor shows the content at once; the other one leaves that to show().
	        content.show();
	    }
	    this.fillColor = 15517028;
	    this.leftSoftKeyIcon = 4;
	    this.rightSoftKeyIcon = 1;
	    this.solidFill = true;
	}
	
	public final void draw(Graphics canvas, int x, int y)
	{
		// The caller's clip is saved so the background can be clipped to the window, and it is
		// restored before the title and content are painted.
		int clipX = canvas.getClipX();
		int clipY = canvas.getClipY();
		int clipWidth = canvas.getClipWidth();
		int clipHeight = canvas.getClipHeight();
		canvas.clipRect(x, y, this.width, this.height);
		if (this.background != null) {
			// With an image and no solid fill, the image is centred on the window with its top
			// backgroundOffsetY rows skipped. With solidFill, fillColor covers the window instead.
			if (!this.solidFill) {
				GraphicsUtil.drawImageRegion(canvas, this.background, 0, this.backgroundOffsetY, this.background.getWidth(), this.background.getHeight() - this.backgroundOffsetY, 0, x + this.width / 2, y + this.height / 2, 3);
			} else {
				canvas.setColor(this.fillColor);
				canvas.fillRect(x, y, this.width, this.height);
			}
		} else {
			// With no background image, a light rounded rectangle is drawn, and the frame is added
			// after the content is painted.
			canvas.setColor(16116966);
			canvas.fillRoundRect(x, y, this.width, this.height - 1, 2, 2);
		}
		canvas.setClip(clipX, clipY, clipWidth, clipHeight);
		if (this.content != null) {
			Sprite.drawOutlinedText(canvas, 0, 16777215, this.content.title, x + this.width / 2, y + 15 - GraphicsUtil.fontHeight / 2, 17);
			// The content paints at y + 30, below the title bar, whose text is centred vertically
			// at y + 15.
			this.content.paint(canvas, x, y + 30);
			if (this.background == null) {
				GraphicsUtil.drawFrame(canvas, x, y, this.width - 1, this.height - 1);
				GraphicsUtil.drawCorneredFrame(canvas, Actor.dialogCornerImage, x, y, this.width, this.height);
			}
		}
		// Any non-zero backgroundOffsetY moves the corner images down by 3 px.
		if (this.backgroundOffsetY != 0) {
			this.drawCorners(canvas, x, y + 3);
		} else {
			this.drawCorners(canvas, x, y);
		}
	}
	
	private void drawCorners(Graphics canvas, int x, int y)
	{
		// Two copies of the corner image hang below the bottom edge, the left one drawn with
		// transform 2; nothing is drawn until menuCornerImage is loaded.
		if (GameResources.menuCornerImage != null) {
			if (this.background == null) {
			        // Without a background image, the corners sit 4 px out from the frame instead of 2.
			        GraphicsUtil.drawImageRegion(canvas, GameResources.menuCornerImage, 0, 0, GameResources.menuCornerImage.getWidth(), GameResources.menuCornerImage.getHeight(), 0, x + this.width + 4, y + this.height + 2, 40);
			       GraphicsUtil.drawImageRegion(canvas, GameResources.menuCornerImage, 0, 0, GameResources.menuCornerImage.getWidth(), GameResources.menuCornerImage.getHeight(), 2, x - 4, y + this.height + 2, 36);
			   } else {
				GraphicsUtil.drawImageRegion(canvas, GameResources.menuCornerImage, 0, 0, GameResources.menuCornerImage.getWidth(), GameResources.menuCornerImage.getHeight(), 0, x + this.width + 2, y + this.height + 2, 40);
				GraphicsUtil.drawImageRegion(canvas, GameResources.menuCornerImage, 0, 0, GameResources.menuCornerImage.getWidth(), GameResources.menuCornerImage.getHeight(), 2, x - 2, y + this.height + 2, 36);
			}
		}
	}
	
	public final void setBackgroundOffset(int offset)
	{
		this.backgroundOffsetY = 18;
	}
	
	/**
	 * Returns true while no content is attached. Key -7 hides and detaches the content, after
	 * which draw paints only the background and the corners.
	 */
	public final boolean handleKey(int key, int heldKey)
	{
		if (this.content == null) {
			return true;
		}
		if (key == -7) {
			this.content.hide();
			this.content = null;
			return true;
		}
		return this.content.handleKey(key, heldKey);
	}
	
	public final void show()
	{
		super.show();
		// Each time the window is shown, the content is laid out and shown again,
		// reloading its images.
		if (this.content != null) {
			this.content.update();
			this.content.show();
		}
	}
	
	private Widget content = null;
	private boolean solidFill = false;
	/**
	 * Rows skipped at the top of the background image.
	 */
	private int backgroundOffsetY = 0;
}
