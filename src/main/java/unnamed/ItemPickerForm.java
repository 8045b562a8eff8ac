/*
 * Battle sub-form that lists the inventory's type-11 entries with their counts and shows the
 * highlighted entry's description in a panel below. The list contents come from
 * GameScreen.instance at construction. update lays out the list and panel and adds them as
 * children. handleKey moves the highlight with 2 and 8, confirms with 5 and leaves with -7; true
 * from it tells the caller the form is done. A confirm stores the Medicine in selectedItem, while
 * -7 leaves it null.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class ItemPickerForm extends Widget {
	private Vector items;
	private ListBox itemList;
	private AutoScrollText detailPanel;
	private Medicine selectedItem;

	public ItemPickerForm(BattleScene battleScene) {
		super(TipTexts.passThrough("物品"));
		items = null;
		itemList = new ListBox();
		detailPanel = new AutoScrollText();
		selectedItem = null;
		// Each element is an InventoryEntry whose item is cast to Medicine on confirm, so only
		// type-11 entries may appear here.
		items = GameScreen.instance.findItemsOfType((byte) 11);
	}

	public final Medicine getSelectedItem() {
		return this.selectedItem;
	}

	/**
	 * Draws a frame around the detail panel's area first, so the children painted afterwards sit
	 * on top of it.
	 */
	public final void paint(Graphics graphics, int x, int y) {
		GraphicsUtil.drawFrame(graphics, x + 3 + 1,
				y + this.height - this.detailPanel.height - 5,
				this.detailPanel.width - 2, this.detailPanel.height + 1);
		super.paintChildren(graphics, x, y);
	}

	private void updateSelection() {
		if (this.items.size() > 0) {
			InventoryEntry entry = (InventoryEntry) this.items.elementAt(this.itemList
					.getSelected());
			this.detailPanel.setText(entry.item.getDescription());
		}
	}

	public final void update() {
		int panelHeight = (GraphicsUtil.fontHeight << 1) + 1;
		this.itemList.x = 3;
		this.itemList.y = 3;
		this.itemList.width = this.width - 6;
		// The list height leaves 3-pixel margins, the ColorBar.COLOR_COUNT gap and room for the
		// two-line detail panel.
		this.itemList.height = this.height - 6 - ColorBar.COLOR_COUNT - panelHeight;

		for (int index = 0; index < this.items.size(); ++index) {
			InventoryEntry entry = (InventoryEntry) this.items.elementAt(index);
			String name = entry.item.getName();
			String count = "" + entry.count;
			this.itemList.addItem(name, count);
		}

		this.addChild(this.itemList);

		// The detail panel sits below the list, separated by the color bar
		int panelY = 3 + this.itemList.height + ColorBar.COLOR_COUNT;
		this.detailPanel.x = 3;
		this.detailPanel.y = panelY;
		this.detailPanel.width = this.width - 6;
		this.detailPanel.height = panelHeight;

		this.addChild(this.detailPanel);
		this.updateSelection();
	}

	public final boolean handleKey(int keyCode, int gameAction) {
		// Every key press also advances the panel's text scrolling.
		this.detailPanel.scroll();
		switch (keyCode) {
			case -7 :
				return true;
			case Canvas.KEY_NUM2:
				this.itemList.selectPrev();
				this.updateSelection();
				break;
			case Canvas.KEY_NUM5:
				// With an empty list, confirm does nothing and the form stays open.
				if (this.items.size() > 0) {
					this.selectedItem = (Medicine) ((InventoryEntry) this.items
							.elementAt(this.itemList.getSelected())).item;
					return true;
				}
				break;
			case Canvas.KEY_NUM8:
				this.itemList.selectNext();
				this.updateSelection();
		}

		return false;
	}

	public final void show() {
	}

	public final void hide() {
	}
}
