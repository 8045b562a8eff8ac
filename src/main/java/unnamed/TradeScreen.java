/*
 * A shop screen whose list starts with a money-exchange row followed by buyable entries, with a
 * detail panel below that shows the selected row's text. The constructors turn ids into
 * InventoryEntry wrappers with count 0 and skip ids that GameResources.findEntryById cannot find.
 * update lays out and fills the list and panel. handleKey moves the selection and, on '5', opens a
 * quantity picker that runs its own draw-and-key loop until the player cancels or a purchase
 * succeeds. Because the list has the exchange row first, item rows are offset by one in
 * selectedEntry.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TradeScreen extends Widget {
    private ListBox itemList;
    private AutoScrollText detailPanel;
    /**
     * 装备列表
     */
    private Vector items;
    /**
     * When true the detail frame is drawn 4 pixels shorter. The two-argument constructor sets it
     * true whatever its argument is.
     */
    private boolean compact;
    /**
     * Two font heights; used as the detail panel height and reserved below the list.
     */
    private final int rowHeight;

    public TradeScreen(int[] itemIds, boolean compact) {
        super(TipTexts.passThrough("购买"));
        this.itemList = new ListBox();
        this.items = new Vector();
        this.detailPanel = new AutoScrollText();
        this.compact = false;
        this.rowHeight = GraphicsUtil.fontHeight << 1;
        this.compact = true;
        if (itemIds != null) {
            for (int i = 0; i < itemIds.length; i++) {
                final Skill entry;
                if ((entry = GameResources.findEntryById(itemIds[i])) != null) {
                    final InventoryEntry shopItem;
                    (shopItem = new InventoryEntry()).item = entry;
                    shopItem.count = 0;
                    this.items.addElement(shopItem);
                }
            }
        }
    }

    public TradeScreen(int[] itemIds) {
        super(TipTexts.passThrough("购买"));
        this.itemList = new ListBox();
        this.items = new Vector();
        this.detailPanel = new AutoScrollText();
        this.compact = false;
        this.rowHeight = GraphicsUtil.fontHeight << 1;
        if (itemIds != null) {
            for (int i = 0; i < itemIds.length; i++) {
                final Skill entry;
                if ((entry = GameResources.findEntryById(itemIds[i])) != null) {
                    final InventoryEntry shopItem;
                    (shopItem = new InventoryEntry()).item = entry;
                    shopItem.count = 0;
                    this.items.addElement(shopItem);
                }
            }
        }
    }

    public final void show() {
    }

    public final void paint(Graphics g, final int xOffset, final int yOffset) {
        g.setColor(11304341);
        GraphicsUtil.drawPanel(g, xOffset + 3 + 2, yOffset, this.width - 12, GraphicsUtil.fontHeight,
                false);
        Sprite.drawOutlinedText(g, 3149574, 13487565,
                TipTexts.passThrough("拥有金钱:") + GameScreen.instance.money, xOffset + this.width / 2, yOffset, 17);
        // compact changes only the frame height: the panel height minus 2 instead of plus 2.
        if (this.compact)
            GraphicsUtil.drawTabBar(g, xOffset + 3 + 1, this.detailPanel.y + yOffset,
                    this.detailPanel.width + (1 + 1) * 2, this.detailPanel.height - (1 + 1));

        else
            GraphicsUtil.drawTabBar(g, xOffset + 3 + 1, this.detailPanel.y + yOffset,
                    this.detailPanel.width + (1 + 1) * 2, this.detailPanel.height + (1 + 1));

        super.paintChildren(g, xOffset, yOffset);
    }

    public final void update() {
        // The list starts below the money line plus a gap of ColorBar.COLOR_COUNT pixels.
        final int listY = 3 + GraphicsUtil.fontHeight + ColorBar.COLOR_COUNT;

        this.itemList.x = 3;
        this.itemList.y = listY;
        this.itemList.width = this.width - (3 << 1);
        // The list leaves room for a gap and the rowHeight detail panel; for example height 200,
        // fontHeight 12 and COLOR_COUNT 4 give listY 19 and a list height of 200-19-24-4-3 = 150.
        this.itemList.height = this.height - listY - this.rowHeight - ColorBar.COLOR_COUNT - 3;

        // Row 0 is the exchange entry; each item row shows the item's name and its cost as text.
        this.itemList.addItem(TipTexts.passThrough("兑换金钱"), null);
        for (int i = 0; i < this.items.size(); ++i) {
            final InventoryEntry shopItem;
            this.itemList.addItem((shopItem = (InventoryEntry) this.items
                    .elementAt(i)).item.getName(), "" + shopItem.item.cost);
        }

        this.addChild(this.itemList);

        final int listBottom = listY + this.itemList.height;

        this.detailPanel.x = 3;
        this.detailPanel.y = listBottom + ColorBar.COLOR_COUNT;
        this.detailPanel.width = this.width - 12;
        this.detailPanel.height = this.rowHeight;

        this.refreshDetail();

        this.addChild(this.detailPanel);
    }

    public final void hide() {
    }

    public final boolean handleKey(final int keyCode, final int heldKey) {
        // scroll() on the detail panel is called on every key before dispatch.
        this.detailPanel.scroll();
        switch (keyCode) {
            case Canvas.KEY_NUM2: {
                this.itemList.selectPrev();
                this.refreshDetail();
                break;
            }

            case Canvas.KEY_NUM5: {
                // The exchange row opens ServiceMenu.buyItem(0) instead of the quantity picker.
                if (this.itemList.getSelected() == 0) {
                    ServiceMenu.buyItem(0);
                    break;
                }

                InventoryEntry shopItem;
                if ((shopItem = this.selectedEntry()) == null)
                    break;

                final int MARGIN = 3;
                final int PANEL_WIDTH = 100;

                // The box fits three text rows plus margins and is centered in the owning window
                // with a 100-pixel-wide panel.
                final int dialogHeight = MARGIN * 2 + (GraphicsUtil.fontHeight + 2) * 3;
                final int dialogX = this.window.posX + (this.window.width - PANEL_WIDTH) / 2;
                final int dialogY = this.window.posY + (this.window.height - dialogHeight) / 2;
                // Items of type 1 can be bought only one at a time; others up to 99.
                int maxQuantity = 99;
                if (shopItem.item.type == 1)
                    maxQuantity = 1;

                final Graphics g = game.GameScreen.frameGraphics;

                int quantity = 0;
                int cost = 0;
                int frame = 0;
                // A blocking picker: each frame it reads one key, redraws straight into the frame
                // buffer, flushes and sleeps like Screen.run. It leaves only by returning, on
                // cancel (-7) or after a successful purchase.
                while (true) {
                    // frame cycles 0 to 19, so frame/4 moves the arrows outward by 0 to 4 pixels.
                    frame = (frame + 1) % 20;

                    final long time_start = System.currentTimeMillis();

                    switch (game.GameScreen.consumeKey()) {
                        case -7:
                            return false;

                        case Canvas.KEY_NUM4:
                            if (--quantity < 0)
                                quantity = 0;
                            // Cost is recomputed as quantity times the unit cost; for example 3 at
                            // 25 gives 75.
                            cost = quantity * shopItem.item.cost;
                            break;

                        case Canvas.KEY_NUM5: {
                            boolean bought;
                            // Confirming zero does nothing. Too little money shows a toast and
                            // offers the exchange. A negative code from the inventory shows its
                            // message and charges nothing.
                            if (quantity == 0) {
                                bought = false;
                            }
                            else if (cost > GameScreen.instance.money) {
                                new Toast(TipTexts.passThrough("银两不足!"), 2000L).run();
                                // offer to exchange money, then repaint the owner
                                if (ServiceMenu.buyItem(0)) {
                                    this.window.redraw();
                                }
                                bought = false;
                            }
                            else {
                                final int result;
                                if ((result = GameScreen.instance.addItemToInventory(shopItem.item,
                                        quantity)) < 0) {
                                    new Toast(GameScreen.getErrorMessage(result), 2000L).run();
                                    bought = false;
                                }
                                else {
                                    // Money is deducted only after the inventory has accepted the
                                    // items.
                                    GameScreen.instance.addMoney(-cost);
                                    new Toast(TipTexts.passThrough("购买成功!"), 2000L).run();
                                    bought = true;
                                }
                            }

                            if (bought) {
                                return false;
                            }

                            break;
                        }

                        case Canvas.KEY_NUM6:
                            // The quantity is capped at maxQuantity, so extra '6' presses have no
                            // effect.
                            if (++quantity > maxQuantity)
                                quantity = maxQuantity;
                            cost = quantity * shopItem.item.cost;
                            break;

                        default:
                            break;
                    }

                    final int nameY = dialogY + MARGIN;
                    GraphicsUtil.drawGradientButton(g, dialogX - 8, dialogY - 9, 116, dialogHeight + 18);
                    Sprite.drawOutlinedText(g, 0, 16777215, shopItem.item.getName(),
                            dialogX + PANEL_WIDTH / 2, nameY, 17);
                    final int costY = nameY + (GraphicsUtil.fontHeight + 2);
                    Sprite.drawOutlinedText(g, 3218182, 16769131, cost + " " + TipTexts.passThrough("两"),
                            dialogX + PANEL_WIDTH / 2, costY, 17);
                    final int countY = costY + (GraphicsUtil.fontHeight + 2) + (GraphicsUtil.fontHeight / 2 + 1);

                    GraphicsUtil.drawNumber(g, GameResources.bigDigitsImage, quantity, dialogX + PANEL_WIDTH / 2,
                            countY, 3);

                    GraphicsUtil.drawImage(g, GameResources.arrowImage, 0,
                            dialogX + MARGIN + 5 - frame / 4, countY, 6);

                    GraphicsUtil.drawImage(g, GameResources.arrowImage, 2,
                            dialogX + PANEL_WIDTH - MARGIN - 5 + frame / 4, countY, 10);

                    GraphicsUtil.drawFrame(g, dialogX - 8, dialogY - 9, 115, dialogHeight + 17);
                    GraphicsUtil.drawCorneredFrame(g, Actor.dialogCornerImage, dialogX - 8, dialogY - 9, 116, dialogHeight + 18);
                    game.GameScreen.instance.flushGraphics();
                    GraphicsUtil.sleep(Math
                            .max(5L, 33L - (System.currentTimeMillis() - time_start)));
                }
            }

            case Canvas.KEY_NUM8: {
                this.itemList.selectNext();
                this.refreshDetail();
                break;
            }

            default:
                break;
        }
        return false;
    }

    private InventoryEntry selectedEntry() {
        // List row n maps to items index n-1, so row 0 and any out-of-range row give null.
        int index = this.itemList.getSelected() - 1;
        if (this.items.size() == 0 || index < 0 || index >= this.items.size()) {
            return null;
        }
        return (InventoryEntry) this.items.elementAt(index);
    }

    private void refreshDetail() {
        // The exchange row shows the first service tip instead of an item description.
        if (this.itemList.getSelected() == 0) {
            this.detailPanel.setText(ServiceMenu.serviceTips[0]);
            return;
        }
        InventoryEntry shopItem;
        if ((shopItem = this.selectedEntry()) == null) {
            this.detailPanel.setText(null);
            return;
        }
        this.detailPanel.setText(shopItem.item.getDescription());
    }
}
