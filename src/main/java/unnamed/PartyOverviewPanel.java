/*
 * Shows up to three party members at a time, each with an animated sprite and its stat bars, plus
 * the party's money and bobbing scroll arrows when the party has four or more members. show takes
 * the party from GameScreen, builds one animator per member with facing 0 and walking off, and
 * loads the icons from /i.pak. hide drops the icons and animators again, so paint needs show to
 * have run since the last hide. handleKey moves firstIndex between 0 and 1, which shifts both the
 * sprite rows and the bar rows by one member.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PartyOverviewPanel extends Widget
{
	private Hero[] party = null;
	private SkillSprite[] animators = null;
	private Image levelIcon = null;
	private Image moneyIcon = null;
	private Image expIcon = null;
	private Image hpIcon = null;
	private Image mpIcon = null;
	/**
	 * Vertical inset of the first row; each later row sits 53 px lower.
	 */
	private int offsetY = 5;

	private int offsetX = 5;
	/**
	 * Index of the top visible member, 0 or 1; only handleKey changes it.
	 */
	private int firstIndex = 0;
	/**
	 * Counts 0 to 19, one step per paint, to time the arrow bob.
	 */
	private int blinkTick = 0;

	public PartyOverviewPanel()
	{
		super("");
	}

	/**
	 * Centres a 170 px column; a 240 px wide panel gives (240 - 170) / 2 = 35.
	 */
	public final void update() { this.offsetX = ((this.width - 170) / 2); }

	public final void show()
	{
		this.party = GameScreen.instance.party;
		for (int i = 0; i < GameScreen.instance.party.length; i++) {
			this.party[i] = GameScreen.instance.party[i];
		}

		this.animators = new SkillSprite[this.party.length];
		for (int i = 0; i < this.party.length; i++) {
			SkillSprite character = this.party[i];

			// During a pending cutscene the first member's frame set is swapped for "r0_0" first;
			// character is that same Hero, so the animator built below reads the frame set after
			// the swap.
			if ((GameScreen.pendingCutscene) && (i == 0)) {
				this.party[i].setFrameSet(SpriteSet.load("r0_0"));
				this.party[i].refreshAppearance();
				this.animators[i] = new SkillSprite(this.party[i].getFrameSet());
			}

			this.animators[i] = new SkillSprite(character.getFrameSet());
			this.animators[i].setFacing(0);
			this.animators[i].setWalking(false);
		}

		ResourceArchive pak = ResourceArchive.get("/i.pak");
		this.moneyIcon = pak.getImage("/money.png");
		this.levelIcon = pak.getImage("/level.png");
		this.hpIcon = pak.getImage("/hp.png");
		this.mpIcon = pak.getImage("/mp.png");
		this.expIcon = pak.getImage("/exp.png");
	}

	public final void hide()
	{
		this.levelIcon = null;
		this.moneyIcon = null;
		this.expIcon = null;
		this.hpIcon = null;
		this.mpIcon = null;
		this.animators = null;
	}

	public final void paint(Graphics graphics, int x, int y)
	{
		int baseX = x + this.offsetX;
		int rowY = y + this.offsetY;

		// Draws the animators of the members whose bars are drawn below, from firstIndex at a 53 px
		// row pitch.
		for (int i = this.firstIndex; i < Math.min(3, this.animators.length) + this.firstIndex; i++)
		{
			MapObject character = this.party[i];
			this.animators[i].advance();
			this.animators[i].draw(graphics, baseX + character.bodyWidth / 2 + 10, rowY + 20 + character.bodyHeight / 2 + (i - this.firstIndex) * 53);
		}

		int count = Math.min(3, GameScreen.instance.party.length);
		for (int i = this.firstIndex; i < count + this.firstIndex; i++) {
			GameScreen.instance.party[i].drawBars(graphics, baseX, rowY, this.expIcon, this.hpIcon, this.mpIcon, this.levelIcon);
			rowY += 53;
		}

		// The separator runs 3 px below lineY, 24 px above the bottom; the money row sits 12 px
		// above the bottom.
		int lineY = y + this.height - 12 - 12;

		graphics.setColor(7089727);
		graphics.drawLine(x + 22 + 6, lineY + 3, x + this.width - 22 - 12, lineY + 3);

		int moneyY = y + this.height - 12;
		GraphicsUtil.drawNumber(graphics, GameResources.digitsImage, GameScreen.instance.money, x + this.width / 2 + 2, moneyY, 6);
		// Anchor 10 is RIGHT | VCENTER, so the icon ends at the horizontal centre, just left of
		// where the number starts.
		graphics.drawImage(this.moneyIcon, x + this.width / 2, moneyY, 10);

		this.blinkTick = ((this.blinkTick + 1) % 20);
		// The arrows sit 5 px lower for ten paints, then back for ten.
		int arrowShift = this.blinkTick < 10 ? 5 : 0;

		// With four or more members and the view at index 0, member 3 is hidden below, so an arrow
		// goes under the rows; at index 1 member 0 is hidden, so it goes at the top instead.
		if ((GameScreen.instance.party.length >= 4) && (this.firstIndex == 0)) {
			int arrowY = y + this.offsetY + 150 + 6;
			GraphicsUtil.drawImage(graphics, GameResources.arrowImage, 7, x + 90 + 3, arrowY + arrowShift, 40);
		}

		if ((GameScreen.instance.party.length >= 4) && (this.firstIndex == 1))
			GraphicsUtil.drawImage(graphics, GameResources.arrowImage, 4, x + 90 + 3, y + 12 + arrowShift, 40);
	}

	/**
	 * Key 2 returns to the first member; key 8 moves down one only when a fourth member exists.
	 * Always returns false.
	 */
	public final boolean handleKey(int keyCode, int heldKey)
	{
		switch (keyCode) {
		case Canvas.KEY_NUM2:
			if (GameScreen.instance.party.length > 1) {
				this.firstIndex = 0;
			}
			break;
		case Canvas.KEY_NUM8:
			if ((GameScreen.instance.party.length > 1) && (GameScreen.instance.party.length >= 4)) {
				this.firstIndex = 1;
			}
			break;
		}

		return false;
	}
}
