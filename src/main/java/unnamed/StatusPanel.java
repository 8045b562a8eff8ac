/*
 * Character status screen for one party member at a time: a walking sprite with bobbing arrows, a
 * portrait, the level, EXP, HP and MP bars, and two columns of combat stats. show loads the icons
 * and builds the sprite, and paint reads the selected slot of GameScreen.instance.party on every
 * frame. handleKey cycles the slot with keys 4 and 6, and hide drops the images. show must run
 * before paint or handleKey, since both use the icons and sprite that it sets.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatusPanel extends Widget {
	private int selectedIndex;
	private Image atkIcon;
	private Image bbIcon;
	private Image defBbIcon;
	private Image beforeBbIcon;
	private Image defBeforeBbIcon;
	private Image strIcon;
	private Image vitIcon;
	private Image defIcon;
	private Image quickIcon;
	private Image speedIcon;
	private Image levelIcon;
	private Image hpIcon;
	private Image mpIcon;
	private Image expIcon;
	private int animFrame;
	/**
	 * paint and drawStatBar use the array length, 4, as the meter height when spacing the rows.
	 */
	public static final int[] hpBarColors = new int[]{16744584, 16744584, 14484556, 14484556};
	public static final int[] mpBarColors = new int[]{9699327, 9699327, 1166079, 1166079};
	public static final int[] expBarColors = new int[]{16700773, 16700773, 16743696, 16743696};
	private SkillSprite portraitAnim;
	private static int[] framecolors2;

	static {
		int[] frameColors = new int[]{9597583, 6954034, 16437556};
		framecolors2 = new int[]{16768512, 16768512, 16768512, 16768512};
	}

	/**
	 * The icons and the sprite stay null until show loads them.
	 */
	public StatusPanel() {
		super(GraphicsUtil.loadImage("/m_status.png"), GraphicsUtil.loadImage("/m_status_s.png"));
		this.selectedIndex = 0;
		this.atkIcon = null;
		this.bbIcon = null;
		this.defBbIcon = null;
		this.beforeBbIcon = null;
		this.defBeforeBbIcon = null;
		this.strIcon = null;
		this.vitIcon = null;
		this.defIcon = null;
		this.quickIcon = null;
		this.speedIcon = null;
		this.levelIcon = null;
		this.hpIcon = null;
		this.mpIcon = null;
		this.expIcon = null;
		this.animFrame = 0;
		this.portraitAnim = null;
	}

	public final void update() {
	}

	public final void paint(Graphics g, int x, int y) {
		Hero hero;
		// An empty party slot draws nothing.
		if((hero = GameScreen.instance.party[this.selectedIndex]) == null) {
			return;
		}
		else {
			int spriteY = y + 20;
			int spriteX = x + 15;
			if(hero != null) {
				this.portraitAnim.draw(g, spriteX + hero.bodyWidth - 10, spriteY + hero.bodyHeight - 10);
				if(GameScreen.instance.party.length > 1) {
					// animFrame runs from 0 to 19. During the first 10 frames both arrows shift 3
					// pixels inward, so they bob once every 20 paints.
					this.animFrame = (this.animFrame + 1) % 20;
					int arrowShift = this.animFrame < 10 ? 3 : 0;
					int arrowX = spriteX - 12;
					int arrowY = spriteY + hero.bodyHeight - 15;
					if(GameScreen.instance.party.length > 0) {
						g.drawImage(GameResources.arrowImage, arrowX + 9 + arrowShift, arrowY, 36);
						GraphicsUtil.drawImage(g, GameResources.arrowImage, 2, arrowX + (93 - arrowShift - 20), arrowY, 40);
					}
				}
			}

			// With width 176, centerX is 3 + 55 + 45 = 103 and infoX is 113.
			int centerX = x + 3 + (this.width - 65) / 2;
			centerX += 45;
			int infoTop = y + 5;
			int infoX = centerX + 10;
			if(hero != null) {
				int drawX = infoX - 22;
				int drawY = infoTop - 5;
				g.drawImage(hero.portrait, drawX, drawY, 17);
				drawX += 38;
				GraphicsUtil.drawNumber(g, GameResources.bigDigitsImage, hero.getLevel(), drawX, drawY, 17);
				drawX -= 18;
				// Only the right half of the level icon is drawn, right-aligned and vertically
				// centred on the big digits.
				GraphicsUtil.drawImageRegion(g, this.levelIcon, this.levelIcon.getWidth() / 2, 0, this.levelIcon.getWidth() / 2, this.levelIcon.getHeight(), 0, drawX + 45, drawY + GameResources.bigDigitsImage.getHeight() / 2, 10);
				drawX -= 8;
				Image digits;
				// The EXP, HP and MP rows share 60 pixels. With 7-pixel digits, rowHeight is 7 + 4
				// + 5 = 16 and rowGap is (60 - 48) / 4 = 3, so the rows start 19 pixels apart.
				int rowHeight = (digits = GameResources.digitsImage).getHeight() + hpBarColors.length + 5;
				int rowGap = (60 - rowHeight * 3) / 4;
				drawY += 20;
				g.drawImage(this.expIcon, drawX - 15, drawY, 17);
				drawStatBar(g, digits, drawX, drawY, 65, expBarColors, hero.expGained, hero.getExpNeeded());
				int hpY = drawY + (rowGap + rowHeight);
				g.drawImage(this.hpIcon, drawX - 15, hpY, 17);
				drawStatBar(g, digits, drawX, hpY, 65, hpBarColors, hero.hp, hero.maxHp);
				int mpY = hpY + (rowGap + rowHeight);
				g.drawImage(this.mpIcon, drawX - 15, mpY, 17);
				drawStatBar(g, digits, drawX, mpY, 65, mpBarColors, hero.mp, hero.maxMp);
			}

			int panelY = y + 85;
			// Stats come from the same slot as hero, which was checked for null above.
			Hero stats = GameScreen.instance.party[this.selectedIndex];
			// The tab bar height is the screen height less 109: the 85-pixel top offset plus 24
			// pixels at the bottom.
			GraphicsUtil.drawTabBar(g, x + 4, panelY, this.width - 8, game.GameScreen.screenHeight - 85 - 20 - 3 - 1);
			int leftX = x + 6 + 2;
			int leftY = panelY + 5;
			// Left column: five icons 17 pixels apart, each with its value drawn left-aligned 5
			// pixels past the icon and centred on the icon's height.
			g.drawImage(this.atkIcon, leftX, leftY, 20);
			GraphicsUtil.drawNumber(g, GameResources.digitsImage, stats.getAttackPower(), leftX + this.atkIcon.getWidth() + 5, leftY + this.atkIcon.getHeight() / 2, 6);
			leftY += 17;
			g.drawImage(this.defIcon, leftX, leftY, 20);
			GraphicsUtil.drawNumber(g, GameResources.digitsImage, stats.getDefensePower(), leftX + this.defIcon.getWidth() + 5, leftY + this.defIcon.getHeight() / 2, 6);
			leftY += 17;
			g.drawImage(this.strIcon, leftX, leftY, 20);
			GraphicsUtil.drawNumber(g, GameResources.digitsImage, stats.getTotalAttack(), leftX + this.strIcon.getWidth() + 5, leftY + this.strIcon.getHeight() / 2, 6);
			leftY += 17;
			g.drawImage(this.quickIcon, leftX, leftY, 20);
			GraphicsUtil.drawNumber(g, GameResources.digitsImage, stats.getPower(), leftX + this.atkIcon.getWidth() + 5, leftY + this.vitIcon.getHeight() / 2, 6);
			leftY += 17;
			g.drawImage(this.vitIcon, leftX, leftY, 20);
			GraphicsUtil.drawNumber(g, GameResources.digitsImage, stats.getTotalDefense(), leftX + this.atkIcon.getWidth() + 5, leftY + this.vitIcon.getHeight() / 2, 6);
			// The right column starts 73 pixels to the right, and every value is placed by the
			// width of the defbeforebb icon so the numbers line up.
			int rightX = x + 6 + 73;
			int rightY = panelY + 5;
			g.drawImage(this.speedIcon, rightX, rightY, 20);
			GraphicsUtil.drawNumber(g, GameResources.digitsImage, stats.getTotalSpeed(), rightX + this.defBeforeBbIcon.getWidth() + 5, rightY + this.speedIcon.getHeight() / 2, 6);
			rightY += 17;
			g.drawImage(this.bbIcon, rightX, rightY, 20);
			GraphicsUtil.drawNumber(g, GameResources.digitsImage, stats.getCounterChance(), rightX + this.defBeforeBbIcon.getWidth() + 5, rightY + this.bbIcon.getHeight() / 2, 6);
			rightY += 17;
			g.drawImage(this.defBbIcon, rightX, rightY, 20);
			GraphicsUtil.drawNumber(g, GameResources.digitsImage, stats.getCounterResist(), rightX + this.defBeforeBbIcon.getWidth() + 5, rightY + this.atkIcon.getHeight() / 2, 6);
			rightY += 17;
			g.drawImage(this.beforeBbIcon, rightX, rightY, 20);
			GraphicsUtil.drawNumber(g, GameResources.digitsImage, stats.getPreemptChance(), rightX + this.defBeforeBbIcon.getWidth() + 5, rightY + this.atkIcon.getHeight() / 2, 6);
			rightY += 17;
			g.drawImage(this.defBeforeBbIcon, rightX, rightY, 20);
			GraphicsUtil.drawNumber(g, GameResources.digitsImage, stats.getPreemptResist(), rightX + this.defBeforeBbIcon.getWidth() + 5, rightY + this.atkIcon.getHeight() / 2, 6);
		}
	}

	/**
	 * Draws a meter filled to current/maximum, then draws current, a badge image and maximum,
	 * centred at a quarter, half and three quarters of the bar width below it. For 45 of 60,
	 * percent is 4500 / 60 = 75; a maximum of 0 gives a full bar.
	 */
	public static void drawStatBar(Graphics g, Image digits, int x, int y, int barWidth, int[] colors, int current, int maximum) {
		++y;
		int percent = 0;
		if(maximum != 0) {
			percent = current * 100 / maximum;
		}
		else {
			percent = 100;
		}

		GraphicsUtil.drawMeter(g, barWidth, x, y, percent, colors);
		// The numbers sit 2 pixels below the meter, whose height is taken as the colour count.
		y += colors.length + 2;
		GraphicsUtil.drawNumber(g, digits, current, x + barWidth / 4, y, 17);
		GraphicsUtil.drawBadge(g, digits, x + barWidth / 2, y, 17);
		GraphicsUtil.drawNumber(g, digits, maximum, x + barWidth * 3 / 4, y, 17);
	}

	public final boolean handleKey(int key, int heldKey) {
		switch(key) {
			case Canvas.KEY_NUM4:
				if(GameScreen.instance.party.length > 1) {
					// Wraps both ways: with 3 members, left from 0 gives (0 - 1 + 3) % 3 = 2, and
					// right from 2 gives 0.
					this.selectedIndex = (this.selectedIndex - 1 + GameScreen.instance.party.length) % GameScreen.instance.party.length;
					this.selectMember(this.selectedIndex);
				}
				break;
			case Canvas.KEY_NUM6:
				if(GameScreen.instance.party.length > 1) {
					this.selectedIndex = (this.selectedIndex + 1) % GameScreen.instance.party.length;
					this.selectMember(this.selectedIndex);
				}
		}

		// The sprite animation advances on every key, and the key is never reported as handled.
		this.portraitAnim.advance();
		return false;
	}

	/**
	 * Reloads the portrait and rebuilds the walking sprite for the chosen slot; an index outside
	 * the party is ignored.
	 */
	private void selectMember(int index) {
		if(index >= 0 && index < GameScreen.instance.party.length) {
			Hero hero = GameScreen.instance.party[index];
			// Slot 0 uses a fixed portrait while game variable 110 is 0. Otherwise the file name
			// is built from the hero id, so id 2 loads /name2.png.
			if(GameScreen.instance.getVariable(110) == 0 && index == 0) {
				hero.portrait = GraphicsUtil.loadImage("/name4.png");
			}
			else {
				hero.portrait = GraphicsUtil.loadImage((new StringBuffer()).append("/name").append(hero.id).append(".png").toString());
			}

			this.portraitAnim = new SkillSprite(hero.getFrameSet());
			this.portraitAnim.setFacing(0);
			this.portraitAnim.setWalking(true);
		}
	}

	public final void show() {
		// selectMember replaces the sprite built here right after, and it also loads the portrait
		// that paint draws.
		this.portraitAnim = new SkillSprite(GameScreen.instance.party[this.selectedIndex].getFrameSet());
		this.portraitAnim.setFacing(0);
		this.portraitAnim.setWalking(true);
		this.selectMember(this.selectedIndex);
		// All icons come from the /i.pak archive.
		ResourceArchive archive = ResourceArchive.get("/i.pak");
		this.atkIcon = archive.getImage("/atk.png");
		this.strIcon = archive.getImage("/str.png");
		this.defIcon = archive.getImage("/def.png");
		this.quickIcon = archive.getImage("/quick.png");
		this.speedIcon = archive.getImage("/speed.png");
		this.vitIcon = archive.getImage("vit.png");
		this.bbIcon = archive.getImage("/bb.png");
		this.defBbIcon = archive.getImage("/defbb.png");
		this.beforeBbIcon = archive.getImage("/beforebb.png");
		this.defBeforeBbIcon = archive.getImage("/defbeforebb.png");
		this.levelIcon = archive.getImage("/level.png");
		this.hpIcon = archive.getImage("/hp.png");
		this.mpIcon = archive.getImage("/mp.png");
		this.expIcon = archive.getImage("/exp.png");
	}

	/**
	 * After the images and sprite are dropped, paint and handleKey need show to run again before
	 * use.
	 */
	public final void hide() {
		this.atkIcon = null;
		this.defIcon = null;
		this.strIcon = null;
		this.quickIcon = null;
		this.speedIcon = null;
		this.vitIcon = null;
		this.bbIcon = null;
		this.defBbIcon = null;
		this.beforeBbIcon = null;
		this.defBeforeBbIcon = null;
		this.portraitAnim = null;
		this.levelIcon = null;
		this.hpIcon = null;
		this.mpIcon = null;
		this.expIcon = null;
	}
}
