package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Window hosting one content widget below a 30 px title strip that shows the content's text.
 */
public final class WidgetWindow extends Actor
{

	public WidgetWindow(Widget content, int x, int y, int width, int height)
	{
		this.posX = x;
		this.posY = y;
		this.width = width;
		this.height = height;
		this.panel = content;
		if (content != null) {
			// Content takes the full window width at x = 3 and the remaining height below the 30
			// px title strip.
			content.x = 3;
			content.y = 30;
			content.width = width;
			content.height = height - content.y;
			content.layout = this;
		}
		this.fillColor = 15517028;
		this.rightSoftKeyIcon = 1;
	}
	
	/**
	 * The x, y and noBackgroundFill arguments are not used here: position is always 0,0 and
	 * noBackgroundFill is always true.
	 */
	public WidgetWindow(Widget panel, int x, int y, int width, int height, boolean noBackgroundFill) {
	    this.posX = 0;
	    this.posY = 0;
	    this.width = width;
	    this.height = height;
	    this.panel = panel;
	    if (panel != null) {
	        panel.x = 3;
	        panel.y = 30;
	        panel.width = width;
	        panel.height = height - panel.y;
	        panel.layout = this;
	        panel.show();
	    }
	    this.fillColor = 15517028;
	    this.leftSoftKeyIcon = 4;
	    this.rightSoftKeyIcon = 1;
	    this.noBackgroundFill = true;
	}
	
	public final void draw(Graphics canvas, int offsetX, int offsetY)
	{
		int clipX = canvas.getClipX();
		int clipY = canvas.getClipY();
		int clipWidth = canvas.getClipWidth();
		int clipHeight = canvas.getClipHeight();
		// The clip narrows to the window only while the background is drawn, then goes back, so
		// the corners may reach outside.
		canvas.clipRect(offsetX, offsetY, this.width, this.height);
		if (this.background != null) {
			if (!this.noBackgroundFill) {
				GraphicsUtil.drawImageRegion(canvas, this.background, 0, this.offsetY, this.background.getWidth(), this.background.getHeight() - this.offsetY, 0, offsetX + this.width / 2, offsetY + this.height / 2, 3);
			} else {
				canvas.setColor(this.fillColor);
				canvas.fillRect(offsetX, offsetY, this.width, this.height);
			}
		} else {
			canvas.setColor(16116966);
			canvas.fillRoundRect(offsetX, offsetY, this.width, this.height - 1, 2, 2);
		}
		canvas.setClip(clipX, clipY, clipWidth, clipHeight);
		if (this.panel != null) {
			Sprite.drawOutlinedText(canvas, 0, 16777215, this.panel.text, offsetX + this.width / 2, offsetY + 15 - GraphicsUtil.fontHeight / 2, 17);
			this.panel.paint(canvas, offsetX, offsetY + 30);
			if (this.background == null) {
				GraphicsUtil.drawFrame(canvas, offsetX, offsetY, this.width - 1, this.height - 1);
				GraphicsUtil.drawCorneredFrame(canvas, Actor.dialogCornerImage, offsetX, offsetY, this.width, this.height);
			}
		}
		// Any non-zero offsetY moves the corner images down by 3 px.
		if (this.offsetY != 0) {
			this.drawCorners(canvas, offsetX, offsetY + 3);
		} else {
			this.drawCorners(canvas, offsetX, offsetY);
		}
	}
	
	private void drawCorners(Graphics canvas, int offsetX, int offsetY)
	{
		if (GameResources.starImage != null) {
			if (this.background == null) {
			        // Without a background image, the corners sit 4 px out from the frame instead of 2.
			        GraphicsUtil.drawImageRegion(canvas, GameResources.starImage, 0, 0, GameResources.starImage.getWidth(), GameResources.starImage.getHeight(), 0, offsetX + this.width + 4, offsetY + this.height + 2, 40);
			       GraphicsUtil.drawImageRegion(canvas, GameResources.starImage, 0, 0, GameResources.starImage.getWidth(), GameResources.starImage.getHeight(), 2, offsetX - 4, offsetY + this.height + 2, 36);
			   } else {
				GraphicsUtil.drawImageRegion(canvas, GameResources.starImage, 0, 0, GameResources.starImage.getWidth(), GameResources.starImage.getHeight(), 0, offsetX + this.width + 2, offsetY + this.height + 2, 40);
				GraphicsUtil.drawImageRegion(canvas, GameResources.starImage, 0, 0, GameResources.starImage.getWidth(), GameResources.starImage.getHeight(), 2, offsetX - 2, offsetY + this.height + 2, 36);
			}
		}
	}
	
	public final void setScrollOffset(int offsetY)
	{
		// The argument is ignored; every call sets 18.
		this.offsetY = 18;
	}
	
	public final boolean handleKey(int key, int heldKey)
	{
		if (this.panel == null) {
			return true;
		}
		// Key -7 closes the content and clears it; after that every key returns true.
		if (key == -7) {
			this.panel.hide();
			this.panel = null;
			return true;
		}
		return this.panel.handleKey(key, heldKey);
	}
	
	public final void show()
	{
		super.show();
		// Each time the window is shown, the content is laid out and shown again,
		// reloading its images.
		if (this.panel != null) {
			this.panel.update();
			this.panel.show();
		}
	}
	
	private Widget panel = null;
	private boolean noBackgroundFill = false;
	private int offsetY = 0;
}
