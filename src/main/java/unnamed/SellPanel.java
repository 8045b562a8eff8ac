/*
 * Lists the sellable inventory stacks with their sell price and count, shows the selected item's
 * description below, and runs a modal quantity dialog to sell from the chosen stack. update lays
 * out the list and the description box and fills them; refreshItems rebuilds the list together
 * with the items vector, so list row i is items element i. Money, inventory and removeItem come
 * from unnamed.GameScreen, while key polling, the frame Graphics and flushing come from the
 * imported game.GameScreen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import game.GameScreen;

public final class SellPanel extends Widget
{
	private ListBox itemList = new ListBox();
	/**
	 * Holds the InventoryEntry behind each list row, in the same order, so a row index maps
	 * straight to its stack.
	 */
	private Vector items = new Vector();
	private AutoScrollText descBox = new AutoScrollText();
	private int frame = 0;

	public SellPanel()
	{
		super(TipTexts.passThrough("卖出"));
	}

	public final void paint(Graphics graphics, int x, int y)
	{
		frame += 1;
		frame %= 20;

		frame += 1;
		frame %= 20;

		graphics.setColor(11304341);
		graphics.fillRect(x + 3 + 2, y, this.width - 6 - 4, GraphicsUtil.fontHeight);

		// Header centred across the panel, showing the player's current money.
		Sprite.drawOutlinedText(graphics, 3149574, 13487565, new StringBuffer().append(TipTexts.passThrough("拥有金钱:")).append(unnamed.GameScreen.instance.money).toString(), x + this.width / 2, y, 17);

		GraphicsUtil.drawTabBar(graphics, x + 3 + 1, y + this.height - 3 - this.descBox.height - 6, this.descBox.width - 2, this.descBox.height + 5);
		super.paintChildren(graphics, x, y);
	}

	public final void update()
	{
		// The list starts below the one-line money header plus a 3 px margin and a
		// ColorBar.COLOR_COUNT gap; its height leaves room for the description box below.
		int listY = 3 + GraphicsUtil.fontHeight;

		this.itemList.x = 3;
		this.itemList.y = (listY + ColorBar.COLOR_COUNT);
		this.itemList.width = (this.width - 6);
		this.itemList.height = (this.height - (listY + ColorBar.COLOR_COUNT) - AutoScrollText.padding - ColorBar.COLOR_COUNT - 1);

		refreshItems();

		addChild(this.itemList);

		// descY is the list's bottom edge; the description box sits one gap plus 1 px lower.
		int descY = listY + ColorBar.COLOR_COUNT + this.itemList.height;

		this.descBox.x = 3;
		this.descBox.y = (descY + ColorBar.COLOR_COUNT + 1);
		this.descBox.width = (this.width - 6);
		this.descBox.height = (AutoScrollText.padding - 6);

		updateDesc();
		addChild(this.descBox);
	}

	/**
	 * Rebuilds list and items together; stacks of item type 12 are left out, and each row shows
	 * half the unit cost then the stack count, so cost 45 and count 3 read "22(3)". clampSelection
	 * keeps the cursor inside a list that shrank after a sale.
	 */
	private void refreshItems()
	{
		this.itemList.clear(); this.items.removeAllElements();
		for (int i = 0; i < unnamed.GameScreen.instance.inventory.length; i++) {
			InventoryEntry stack;
			if ((stack = unnamed.GameScreen.instance.inventory[i]) != null) {
				if (stack.item.type != 12) {
					this.items.addElement(stack);
					this.itemList.addItem(stack.item.getName(), new StringBuffer().append(stack.item.cost / 2).append("(").append(stack.count).append(")").toString());
				}
			}
		}
		this.itemList.clampSelection(); updateDesc();
	}

	/**
	 * Returns null for an empty list or a selection outside items, so each caller checks before
	 * use.
	 */
	private InventoryEntry selectedItem() {
		int selected = this.itemList.getSelected();
		if ((this.items.size() == 0) || (selected < 0) || (selected >= this.items.size())) {
			return null;
		}
		return (InventoryEntry)this.items.elementAt(selected);
	}

	private void updateDesc() {
		InventoryEntry stack;
		if ((stack = selectedItem()) == null) {
			this.descBox.setText(null);
			return;
		}

		this.descBox.setText(stack.item.getDescription());
	}

	public final boolean handleKey(int keyCode, int gameKey)
	{
		// Every key advances the description scroll, whatever else it does.
		this.descBox.scroll();
		switch (keyCode) {
		case Canvas.KEY_NUM2:
			this.itemList.selectPrev();
			updateDesc();
			break;
		case Canvas.KEY_NUM8:
			this.itemList.selectNext();
			updateDesc();
			break;
		case Canvas.KEY_NUM5:
			InventoryEntry stack;
			// The dialog opens only when a stack is selected; its 100 px width and dialogHeight
			// centre it in the window.
			if ((stack = selectedItem()) != null) {
				int dialogHeight = 2 * (GraphicsUtil.fontHeight + 2) + (GraphicsUtil.fontHeight + 2) + 6;

				int dialogX = this.window.posX + (this.window.width - 100) / 2;
				int dialogY = this.window.posY + (this.window.height - dialogHeight) / 2;

				int price;
				// Quantity starts at 0, and price is recomputed on every change to it.
				int count = price = 0;
				Graphics graphics = GameScreen.frameGraphics;
				int frame = 0;

				// Modal quantity dialog with its own frame loop; leaves on cancel or a successful sale
				while (true)
				{
					frame = (frame + 1) % 20;
					long time = System.currentTimeMillis();
					// This loop runs inside handleKey, so it polls keys itself and redraws the
					// screen each pass.
					switch (gameKey = GameScreen.consumeKey()) {
					case Canvas.KEY_NUM4:
						if (--count < 0) {
							count = 0;
						}
						// The total is taken before halving: 3 of an item costing 45 give 135 / 2
						// = 67.
						price = count * stack.item.cost / 2;
						break;
					case Canvas.KEY_NUM6:
						count++;
						// Capped at the stack size, so at most the whole stack can be sold.
						if (count > stack.count) {
							count = stack.count;
						}
						price = count * stack.item.cost / 2;
						break;
					case Canvas.KEY_NUM5:
					{
						boolean quit = false;
						// Confirming with quantity 0 does nothing and keeps the dialog open.
						if (count != 0) {
							int result;
							// A negative result from removeItem is an error code; its message is
							// toasted and the dialog stays open for another try.
							if ((result = unnamed.GameScreen.instance.removeItem(stack.item, count)) < 0) {
								new Toast(unnamed.GameScreen.getErrorMessage(result), 2000L).run();
							} else {
								// On success the money is added, the list is rebuilt from the
								// reduced inventory, and handleKey returns.
								unnamed.GameScreen.instance.addMoney(price);
								new Toast(TipTexts.passThrough("卖出成功!"), 2000L).run();
								this.refreshItems();
								quit = true;
							}
						}

						if (quit)
							return false;
						break;
					}
					// Key -7 leaves the dialog without selling.
					case -7:
						return false;
					}

					// Draws the name, then the price, then the quantity between two arrows, each
					// line at least fontHeight + 2 below the last.
					int y = dialogY + 3;

					GraphicsUtil.drawGradientButton(graphics, dialogX - 5, y - 7, 100 + 10, GraphicsUtil.fontHeight * 3 + 20);

					GraphicsUtil.drawFrame(graphics, dialogX - 5, y - 7, 100 + 10 - 1, GraphicsUtil.fontHeight * 3 + 19);

					GraphicsUtil.drawCorneredFrame(graphics, Actor.dialogCornerImage, dialogX - 5, y - 7, 100 + 10, GraphicsUtil.fontHeight * 3 + 20);

					Sprite.drawOutlinedText(graphics, 0, 16777215, stack.item.getName(), dialogX + 50, y, 17);
					y += GraphicsUtil.fontHeight + 2;
					Sprite.drawOutlinedText(graphics, 3218182, 16769131, new StringBuffer().append(price).append(" ").append(TipTexts.passThrough("两")).toString(), dialogX + 50, y, 17);
					y += GraphicsUtil.fontHeight + 2;

					y += GraphicsUtil.fontHeight / 2 + 1;
					GraphicsUtil.drawNumber(graphics, GameResources.digitsImage, count, dialogX + 50, y, 3);

					// The local frame runs 0 to 19, so the offset steps from 5 down to 1 every
					// four passes; both arrows drift outward, then snap back.
					int arrowOffset = 5 - (frame / 4);
					GraphicsUtil.drawImage(graphics, GameResources.arrowImage, 0, dialogX + 3 + arrowOffset, y, 6);
					arrowOffset = 5 - (frame / 4);
					GraphicsUtil.drawImage(graphics, GameResources.arrowImage, 2, dialogX + 100 - 3 - arrowOffset, y, 10);

					GameScreen.instance.flushGraphics();

					// Aims for about 33 ms per pass, sleeping at least 5 ms even when drawing ran
					// long.
					GraphicsUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - time)));
				}
			}
			break;
		}
		return false;
	}

	/**
	 * Nothing to load; update builds the list and refreshItems rebuilds it after each sale.
	 */
	public final void show()
	{
	}

	public final void hide()
	{
	}
}
