/*
 * Panel that shows one party member's four stats as tabs and lets the player spend gem items to
 * raise the selected stat. show() picks the member and loads the images that paint() needs, and
 * update() lays out the scrolling description box in the bottom strip. handleKey() moves between
 * members and tabs, or runs the upgrade flow. selectedIndex and tabIndex are the shared state;
 * tabIndex indexes TAB_NAMES, tabDescriptions, selectImages and the four colour arrays, which all
 * have four entries.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoulUpgradePanel extends Widget
{

	public SoulUpgradePanel()
	{
		super(GraphicsUtil.loadImage("/m_enforce.png"), GraphicsUtil.loadImage("/m_enforce_s.png"));
	}
	
	/**
	 * Makes the bottom strip 55 px tall and fits infoBox into it, 9 px in from the left and 18 px
	 * narrower than the panel. For a 200 px tall panel the box starts at y 136 and is 58 px tall.
	 */
	public final void update()
	{
		this.statusExtraHeight = 55;
		this.infoBox.x = 9;
		// The box sits statusExtraHeight above the bottom edge. Its place relies on width and
		// height being set before update() runs.
		this.infoBox.y = this.height - this.statusExtraHeight - 9;
		this.infoBox.width = this.width - 6 - 12;
		this.infoBox.height = this.statusExtraHeight + 3;
		this.addChild(this.infoBox);
		this.refreshInfo();
	}
	
	/**
	 * Draws the member figure with bobbing switch arrows, the tab column, the active tab's images,
	 * its level number and progress bar, then the bottom strip and the children. Returns early,
	 * drawing nothing, when the party slot at selectedIndex is empty.
	 */
	public final void paint(Graphics canvas, int offsetX, int offsetY)
	{
		Hero currentPartymember = GameScreen.instance.party[this.selectedIndex];
		if (currentPartymember == null) {
			return;
		}
		int windowX = offsetX + 5;
		if (this.selectedMember != null) {
			this.memberSprite.draw(canvas, windowX + 37, offsetY + 90);
			if (GameScreen.instance.party.length > 1) {
				// animFrame cycles 0..19 once per paint. For the first 10 frames both arrows sit 5
				// px further inward, which makes them bob.
				this.animFrame = (this.animFrame + 1) % 20;
				int dx = (this.animFrame < 10 ? 5 : 0);
				int arrowY = offsetY + 67;
				canvas.drawImage(GameResources.arrowImage, windowX + 3 + dx, arrowY, 36);
				GraphicsUtil.drawImage(canvas, GameResources.arrowImage, 2, windowX + 90 + 3 - dx - 26, arrowY, 40);
			}
		}
		// The tab column starts to the right of the member's body width; cellPadding << 2 adds 48
		// px with the default padding of 12.
		int startX = offsetX - 8 + currentPartymember.bodyWidth + (this.cellPadding << 2);
		int startY = offsetY + 12;
		int tabWidth = GraphicsUtil.smallFont.stringWidth(TAB_NAMES[0]) + 5;
		int cellHeight = GraphicsUtil.fontHeight;
		// Inactive tabs are painted bottom-up and the active tab last, so each slanted lower edge
		// lies over the tab below it and the active tab ends up on top.
		for (int index = TAB_COUNT - 1; index >= 0; -- index) {
			if (this.tabIndex != index) {
				SoulUpgradePanel.drawTabButton(canvas, 4915221, 9664939, startX, startY + cellHeight * index, tabWidth, cellHeight);
				Sprite.drawOutlinedText(canvas, 7997457, 12894621, TAB_NAMES[index], startX + 3, startY + cellHeight * index + 2, 20);
			}
		}
		SoulUpgradePanel.drawTabButton(canvas, 7089727, 16570814, startX, startY + this.tabIndex * cellHeight, tabWidth, cellHeight);
		int labelY = startY + this.tabIndex * cellHeight + 2;
		int labelX = startX + 3;
		int color = 0;
		int colorBak = 0;
		// The label's text and outline colours come from entries 0 and 2 of the tab's colour
		// array; the same array is also passed to the stat bar.
		switch (this.tabIndex) {
		case 0:
			color = SoulUpgradePanel.color1[0];
			colorBak = SoulUpgradePanel.color1[2];
			break;
		case 1:
			color = SoulUpgradePanel.color2[0];
			colorBak = SoulUpgradePanel.color2[2];
			break;
		case 2:
			color = SoulUpgradePanel.color3[0];
			colorBak = SoulUpgradePanel.color3[2];
			break;
		case 3:
			color = SoulUpgradePanel.color4[0];
			colorBak = SoulUpgradePanel.color4[2];
			break;
		}
		Sprite.drawOutlinedText(canvas, color, colorBak, TAB_NAMES[this.tabIndex], labelX, labelY, 20);
		int baguaX = startX + GraphicsUtil.smallFont.stringWidth(TAB_NAMES[0]) + 5;
		canvas.drawImage(this.baguaImage, baguaX, startY, 20);
		int statusX = baguaX + (this.baguaImage.getWidth() >> 3);
		int selectY = startY + this.selectImages[0].getHeight();
		int statusHeight = this.baguaImage.getHeight();
		int levelValue;
		// The bar shows progress within the current 50-point level and is full once the cap is
		// reached. For example, a stat of 123 shows level 123 / 50 = 2 and a bar of 23 out of 50.
		if (currentPartymember.getStatAt(this.tabIndex) >= Hero.statCap) {
			levelValue = 50;
		} else {
			levelValue = currentPartymember.getStatAt(this.tabIndex) % 50;
		}
		GraphicsUtil.drawImage(canvas, this.levelImage, 0, statusX + 33, offsetY + statusHeight - 26, 24);
		// The cases differ only in the selection image and its offset; each case uses its own
		// selectImages entry and colour array.
		switch (this.tabIndex) {
		case 0:
			GraphicsUtil.drawImageRegion(canvas, this.selectImages[0], 0, 0, this.selectImages[0].getWidth(), this.selectImages[0].getHeight(), 0, statusX + 14, selectY + 12, 36);
			GraphicsUtil.drawNumber(canvas, GameResources.bigDigitsImage, currentPartymember.getStatAt(0) / 50, statusX + 45, offsetY + statusHeight - 26, 24);
			StatusPanel.drawStatBar(canvas, GameResources.digitsImage, statusX, offsetY + statusHeight - 12, 45, color1, levelValue, 50);
			break;
		case 1:
			GraphicsUtil.drawImageRegion(canvas, this.selectImages[1], 0, 0, this.selectImages[1].getWidth(), this.selectImages[1].getHeight(), 0, statusX + 14, selectY + 33, 36);
			GraphicsUtil.drawNumber(canvas, GameResources.bigDigitsImage, currentPartymember.getStatAt(1) / 50, statusX + 45, offsetY + statusHeight - 26, 24);
			StatusPanel.drawStatBar(canvas, GameResources.digitsImage, statusX, offsetY + statusHeight - 12, 45, color2, levelValue, 50);
			break;
		case 2:
			GraphicsUtil.drawImageRegion(canvas, this.selectImages[2], 0, 0, this.selectImages[2].getWidth(), this.selectImages[2].getHeight(), 0, statusX + 6, selectY + 25, 36);
			GraphicsUtil.drawNumber(canvas, GameResources.bigDigitsImage, currentPartymember.getStatAt(2) / 50, statusX + 45, offsetY + statusHeight - 26, 24);
			StatusPanel.drawStatBar(canvas, GameResources.digitsImage, statusX, offsetY + statusHeight - 12, 45, color3, levelValue, 50);
			break;
		case 3:
			GraphicsUtil.drawImageRegion(canvas, this.selectImages[3], 0, 0, this.selectImages[3].getWidth(), this.selectImages[3].getHeight(), 0, statusX + 27, selectY + 25, 36);
			GraphicsUtil.drawNumber(canvas, GameResources.bigDigitsImage, currentPartymember.getStatAt(3) / 50, statusX + 45, offsetY + statusHeight - 26, 24);
			StatusPanel.drawStatBar(canvas, GameResources.digitsImage, statusX, offsetY + statusHeight - 12, 45, color4, levelValue, 50);
			break;
		}
		// The strip frame is drawn before the children so that infoBox paints over it.
		GraphicsUtil.drawTabBar(canvas, offsetX + 3 + 1, offsetY + this.height - this.statusExtraHeight - 10, this.width - 6 - 2, this.statusExtraHeight + 6);
		this.paintChildren(canvas, offsetX, offsetY);
	}
	
	/**
	 * Draws a tab whose bottom edge slopes down by fontHeight/2 from left to right: top and left
	 * borders, two parallel sloping lines, the filled body, then one horizontal line per row to
	 * fill the wedge. Row i starts at x + 2i*width/fontHeight + 1, so with width 20 and fontHeight
	 * 12 the five rows start at x+1, x+4, x+7, x+11 and x+14.
	 */
	private static void drawTabButton(Graphics canvas, int borderColor, int backgroundColor, int x, int y, int width, int height)
	{
		canvas.setColor(borderColor);
		canvas.fillRect(x, y, width, 1);
		canvas.fillRect(x, y, 1, height);
		canvas.drawLine(x, y + height, x + width - 1, y + height + GraphicsUtil.fontHeight / 2 - 1);
		canvas.drawLine(x, y + height + 1, x + width - 1, y + height + GraphicsUtil.fontHeight / 2);
		canvas.setColor(backgroundColor);
		canvas.fillRect(x + 1, y + 1, width - 1, height - 1);
		for (int index = 0; index < GraphicsUtil.fontHeight / 2 - 1; ++ index) {
			canvas.drawLine(x + (index * 2) * width / GraphicsUtil.fontHeight + 1, y + height + index, x + width - 1, y + height + index);
		}
	}
	
	/**
	 * Every key event first advances the description scroll and the member animation, so show()
	 * must have set memberSprite before any key arrives. Keys 4 and 6 change the member, keys 2
	 * and 8 change the tab, and key 5 opens the upgrade menu; the method always returns false.
	 */
	public final boolean handleKey(int key, int heldKey)
	{
		this.infoBox.scroll();
		this.memberSprite.advance();
		switch (key) {
			case Canvas.KEY_NUM4:
				if (GameScreen.instance.party.length > 1) {
					// Adding the party length before the modulo keeps the index non-negative: with
					// 3 members, index 0 steps back to (0 - 1 + 3) % 3 = 2.
					this.selectedIndex = (this.selectedIndex - 1 + GameScreen.instance.party.length) % GameScreen.instance.party.length;
					this.selectMember(this.selectedIndex);
					this.refreshInfo();
				}
				break;
			// The upgrade path runs only when the dialog returns 0 and the first option was
			// chosen; each break below leaves the whole switch.
			case Canvas.KEY_NUM5:
			{
				final ChoiceDialog choiceDialog;
				(choiceDialog = new ChoiceDialog(SoulUpgradePanel.UPGRADE_OPTIONS, 4, 1, true)).run();
				if (choiceDialog.getResult() == 0) {
					final String choiceText;
					if ((choiceText = choiceDialog.getSelectedText()).equals(TipTexts.passThrough("升级"))) {
						final Hero member = this.selectedMember;
						final int tab = this.tabIndex;
						if (member == null) {
							break;
						}
						if (tab < 0) {
							break;
						}
						// At the cap a toast is shown and nothing is spent.
						if (member.getStatAt(tab) >= Hero.statCap) {
							new Toast(TipTexts.passThrough("已经达到最高等级!"), -1L).run();
							break;
						}
						Vector gems;
						// With no type-10 items in the bag, the gem shop (goods 51 to 55) opens in
						// its own window. The search is repeated afterwards, and the flow stops if
						// the bag still holds none.
						if ((gems = GameScreen.instance.findItemsOfType(10)).size() == 0) {
							new Toast(TipTexts.passThrough("背包内无修炼宝石!可购买宝石修炼属性!"), -1L).run();
							//转到物品界面
							final TradeScreen gemShop = new TradeScreen(new int[]{51, 52, 53, 54, 55});
							final WidgetWindow shopWindow = new WidgetWindow(gemShop, game.GameScreen.offsetX, game.GameScreen.offsetY + 20, game.GameScreen.logicalWidth, game.GameScreen.logicalHeight - 20 - 3);
							shopWindow.setBackgroundOffset(18);
							shopWindow.background = this.window.background;
							shopWindow.run();
							if ((gems = GameScreen.instance.findItemsOfType(10)).size() == 0) {
								break;
							}
						}
						// TrainingPanel picks one of the gems. The gem's byte value is added to
						// the stat, one of that item is removed and the member's look is
						// refreshed; closing without a choice changes nothing.
						final TrainingPanel trainingPanel = new TrainingPanel(this, member, tab, gems);
						final WidgetWindow trainingWindow = new WidgetWindow(trainingPanel, game.GameScreen.offsetX, game.GameScreen.offsetY + 20, game.GameScreen.logicalWidth, game.GameScreen.logicalHeight - 20 - 3);
						trainingWindow.setBackgroundOffset(18);
						trainingWindow.background = this.window.background;
						trainingWindow.run();
						final ByteItem chosen;
						if ((chosen = trainingPanel.getChosen()) != null) {
							member.addStat(tab, chosen.getValue());
							GameScreen.instance.removeItem(chosen, 1);
							member.refreshAppearance();
						}
						break;
					}
					if (choiceText.equals(TipTexts.passThrough("详细"))) {}
				}
				break;
			}
			case Canvas.KEY_NUM6:
				if (GameScreen.instance.party.length > 1) {
					// Same wrap rule as key 4, stepping forward instead.
					this.selectedIndex = (this.selectedIndex + 1 + GameScreen.instance.party.length) % GameScreen.instance.party.length;
					this.selectMember(this.selectedIndex);
					this.refreshInfo();
				}
				break;
			case Canvas.KEY_NUM8:
				// Tabs wrap around: key 8 takes tab 3 to 0, and key 2 takes tab 0 to 3.
				this.tabIndex = (this.tabIndex + 1 + SoulUpgradePanel.TAB_COUNT) % SoulUpgradePanel.TAB_COUNT;
				this.refreshInfo();
				break;
			case Canvas.KEY_NUM2:
			{
				this.tabIndex = (this.tabIndex - 1 + SoulUpgradePanel.TAB_COUNT) % SoulUpgradePanel.TAB_COUNT;
				this.refreshInfo();
				break;
			}
		}
		return false;
	}
	
	/**
	 * Out-of-range indexes are ignored and the previous member and sprite are kept. Otherwise a
	 * fresh walking sprite, facing direction 0, is built from the member's frames.
	 */
	private void selectMember(int index)
	{
		if (index < 0 || index >= GameScreen.instance.party.length) {
			return;
		}
		(this.memberSprite = new SkillSprite(GameScreen.instance.party[index].getFrameSet())).setFacing(0);
		this.memberSprite.setWalking(true);
		this.selectedMember = GameScreen.instance.party[index];
	}
	
	/**
	 * Must run before paint, since it sets selectedMember and memberSprite and loads the tab
	 * images from /i.pak.
	 */
	public final void show()
	{
		this.selectMember(this.selectedIndex);
		final ResourceArchive archive = ResourceArchive.get("/i.pak");
		this.baguaImage = archive.getImage("bagua.png");
		this.levelImage = archive.getImage("level.png");
		this.selectImages[0] = archive.getImage("selectup.png");
		this.selectImages[1] = archive.getImage("selectdown.png");
		this.selectImages[2] = archive.getImage("selectleft.png");
		this.selectImages[3] = archive.getImage("selectright.png");
	}
	
	/**
	 * While these are null, paint skips the member figure and arrows until show() runs again.
	 */
	public final void hide()
	{
		this.selectedMember = null;
		this.memberSprite = null;
	}
	
	/**
	 * Shows the current tab's description; it is called after every tab or member change.
	 */
	private void refreshInfo()
	{
		this.infoBox.setText(this.tabDescriptions[this.tabIndex]);
	}
	
	/**
	 * Returns the shared array itself, so any change made by a caller alters this panel's labels.
	 */
	static String[] getTabNames()
	{
		return TAB_NAMES;
	}
	
	private Hero selectedMember = null;
	private SkillSprite memberSprite = null;
	/**
	 * Height of the bottom description strip; stays 0 until update() sets it to 55.
	 */
	private int statusExtraHeight = 0;
	private int selectedIndex = 0;
	private int tabIndex = 0;
	private AutoScrollText infoBox = new AutoScrollText();
	private Image baguaImage = null;
	private Image levelImage = null;
	private Image[] selectImages = new Image[4];
	private int animFrame = 0;
	/**
	 * Multiplied by 4 to space the tab column away from the member figure.
	 */
	private int cellPadding = 12;
	private static final String[] TAB_NAMES = {TipTexts.passThrough("乾"), TipTexts.passThrough("坤"), TipTexts.passThrough("坎"), TipTexts.passThrough("离")};
	private final static int TAB_COUNT = SoulUpgradePanel.TAB_NAMES.length;
	/**
	 * Per-tab colour sets: paint uses entries 0 and 2 for the tab label and passes the whole array
	 * to the stat bar.
	 */
	private static int[] color1 = {12113358, 11665388, 1792340, 1792340};
	private static int[] color2 = {15704240, 16765147, 9830950, 9830950};
	private static int[] color3 = {16448923, 16767925, 10901250, 10901250};
	private static int[] color4 = {13864191, 15519231, 4915848, 4915848};
	/**
	 * handleKey compares the chosen text with the same first string, so the two must stay equal.
	 */
	private static String[] UPGRADE_OPTIONS = {TipTexts.passThrough("升级"), TipTexts.passThrough("返回")};
	/**
	 * One entry per tab, in TAB_NAMES order.
	 */
	private String[] tabDescriptions = {TipTexts.passThrough("乾魂->影响人物#ff0000攻击#和#ff0000反击#机率"),
			TipTexts.passThrough("坤魂->影响人物#ff0000防守#和#ff0000抗反击#机率"),
			TipTexts.passThrough("坎魂->影响人物#ff0000生命#,#ff0000精神#和#ff0000先制反击#机率"),
			TipTexts.passThrough("离魂->影响人物#ff0000攻击#,#ff0000防守#,#ff0000敏捷#和#ff0000抗先制反击#")};
}
