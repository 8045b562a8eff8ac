/*
 * Shows one equipment set as a panel: a portrait frame on the left, the five slot names in two
 * columns, and a scrolling description box below. Each slot's name and description read "???"
 * until its bit in knownSlots is set. With all five bits set, a Hero model wearing the set is
 * built, animated and described in full. Keys 2 and 8 move the selection, which picks both the
 * model's animation and the description text. show loads the model's frames and equipment sprites,
 * and hide drops the model and the figure image, so show must run again after a hide before the
 * next paint.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HeroPanel extends Widget
{
	public HeroPanel(final String name, final SetBonus setBonus, final byte knownSlots)
	{
		super(name);
		this.setBonus = setBonus;
		// Each low bit of knownSlots marks one slot as known; 0x1f means all five are known, which
		// enables the live model and the full set description.
		this.knownSlots = knownSlots;

		// Slot order follows the SetBonus fields: 0 weapon, 1 head, 2 body, 3 hand, 4
		// feet; paint and refreshDescription index by this order.
		slots = new Skill[Hero.slotIndices.length];
		slots[0] = GameResources.findEntryById(setBonus.weaponId);
		slots[1] = GameResources.findEntryById(setBonus.headId);
		slots[2] = GameResources.findEntryById(setBonus.bodyId);
		slots[3] = GameResources.findEntryById(setBonus.handId);
		slots[4] = GameResources.findEntryById(setBonus.feetId);

		if (knownSlots == 0x1f)
		{
			model = new Hero();
			model.id = setBonus.heroId;
		}

		figureImage = GraphicsUtil.loadImage("/figure.png");
	}

	public final void paint(final Graphics renderTarget, final int startX, final int startY)
	{
		// Each column is half the panel less 12 pixels. Slot 0 sits in the left column under the
		// portrait, and slots 1 to 4 sit in the right column, one row apart. With fontHeight 12
		// the row pitch is 12 + 3 + 6 = 21, so slot 0's box starts at startY + 63 - 6 = startY +
		// 57, the fourth row.
		final int columnWidth = (super.width / 2) - 12;
		if (selected == 0)
			GraphicsUtil.drawPanel(renderTarget, startX + 6, startY + 3 * (GraphicsUtil.fontHeight + 3 + 6) - 6, columnWidth, GraphicsUtil.fontHeight + 4, true);
		else GraphicsUtil.drawPanel(renderTarget, startX + 6, startY + 3 * (GraphicsUtil.fontHeight + 3 + 6) - 6, columnWidth, GraphicsUtil.fontHeight + 4, false);

		// The loop starts at 1 because slot 0 is drawn in the left column above; the true flag
		// marks the selected box.
		for (int i = 1; i < Hero.slotIndices.length; ++i)
			if (i == selected)
				GraphicsUtil.drawPanel(renderTarget, startX + (super.width / 2), startY + (i - 1) * (GraphicsUtil.fontHeight + 3 + 6) - 6, columnWidth, GraphicsUtil.fontHeight + 4, true);
			else GraphicsUtil.drawPanel(renderTarget, startX + (super.width / 2), startY + (i - 1) * (GraphicsUtil.fontHeight + 3 + 6) - 6, columnWidth, GraphicsUtil.fontHeight + 4, false);

		// Bit i of knownSlots reveals slot i's name. Anchor 17 is Graphics.TOP | Graphics.HCENTER,
		// which centres the text in its column.
		if ((knownSlots & 1) == 1)
			renderTarget.drawString(slots[0].getName(), startX + 6 + columnWidth / 2, startY + 3 * (GraphicsUtil.fontHeight + 3 + 6) - 3, 17);
		else renderTarget.drawString("???", startX + 6 + columnWidth / 2, startY + 3 * (GraphicsUtil.fontHeight + 3 + 6) - 3, 17);

		for (int i = 1; i < slots.length; ++i)
			if ((knownSlots & (1 << i)) == (1 << i))
				renderTarget.drawString(slots[i].getName(), startX + (super.width / 2) + columnWidth / 2, startY + (i - 1) * (GraphicsUtil.fontHeight + 3 + 6) - 3, 17);
			else renderTarget.drawString("???", startX + (super.width / 2) + columnWidth / 2, startY + (i - 1) * (GraphicsUtil.fontHeight + 3 + 6) - 3, 17);

		// The portrait frame is filled, framed, bordered and cornered in that order, each drawn
		// over the last; with fontHeight 12 it is 3 * 18 + 3 = 57 pixels tall.
		GraphicsUtil.drawGradientButton(renderTarget, startX + 9, startY - 6, columnWidth - 6, ((GraphicsUtil.fontHeight + 6) * 3 + 3));
		GraphicsUtil.drawFrame(renderTarget, startX + 9, startY - 6, columnWidth - 6, ((GraphicsUtil.fontHeight + 6) * 3 + 3));
		drawFigureBorder(renderTarget, startX + 9, startY - 6, columnWidth - 6, ((GraphicsUtil.fontHeight + 6) * 3 + 3));
		GraphicsUtil.drawCorneredFrame(renderTarget, Actor.dialogCornerImage, startX + 9, startY - 6, (columnWidth - 6) + 1, ((GraphicsUtil.fontHeight + 6) * 3 + 3) + 1);

		if (knownSlots == 0x1f)
		{
			// Only a full set has a model. It draws into the screen's frame graphics rather than
			// renderTarget, at a quarter of the panel width.
			model.draw(game.GameScreen.frameGraphics, startX + (super.width / 4) + 3, startY + 25 + 20 + 12);
		}
		else
		{
			// Without a full set, placeholder text fills the portrait in place of a model.
			Sprite.drawText(renderTarget, 0, TipTexts.passThrough("未知"), startX + super.width / 4, startY + (12 + 20) - 3, 33);
			Sprite.drawText(renderTarget, 0, TipTexts.passThrough("外观"), startX + super.width / 4, startY + (12 + 20) - 3, 17);
		}

		// The description background is drawn before paintChildren so that descBox's text lands on
		// top of it.
		GraphicsUtil.drawTabBar(renderTarget, startX + 4, startY + descBox.y, super.width - 8, descBox.height + 2);

		super.paintChildren(renderTarget, startX, startY);
	}

	/**
	 * Tiles the figure image along the four sides of the portrait frame.
	 */
	private void drawFigureBorder(final Graphics renderTarget, final int left, final int top, final int frameWidth, final int frameHeight)
	{
		// Each side is tiled with a step of the image height plus one pixel and stops 6 pixels
		// plus the image width short of the far corner, so the corners stay clear. A frame too
		// small for one tile draws nothing on that side. The left and bottom sides run forward,
		// and the right and top sides run backward from the far end.
		for (int p = figureImage.getHeight() + 6; p <= frameHeight - 6 - figureImage.getWidth(); p += figureImage.getHeight() + 1)
			GraphicsUtil.drawImage(renderTarget, figureImage, 0, left + 6, top + p, 36);

		for (int p = 6; p + figureImage.getHeight() <= frameWidth - 6 - figureImage.getWidth(); p += figureImage.getHeight() + 1)
			GraphicsUtil.drawImage(renderTarget, figureImage, 5, left + p, top + frameHeight - 12, 20);

		for (int p = frameHeight - figureImage.getHeight() - 6; p >= 6 + figureImage.getWidth(); p -= figureImage.getHeight() + 1)
			GraphicsUtil.drawImage(renderTarget, figureImage, 0, left + frameWidth - 6, top + p, 24);

		for (int p = frameWidth - figureImage.getHeight() - 6; p >= 6 + figureImage.getWidth(); p -= figureImage.getHeight() + 1)
			GraphicsUtil.drawImage(renderTarget, figureImage, 5, left + p, top + 6, 20);
	}

	public final void update()
	{
		// Places descBox below the slot rows and registers it as a child, then fills its text. Its
		// height is the screen height less five row pitches and 26 pixels of margin.
		descBox.x = super.x + 3;
		descBox.y = super.y + GraphicsUtil.fontHeight * Hero.slotIndices.length - 15;
		descBox.width = super.width - 3 - 9;
		descBox.height = game.GameScreen.screenHeight - (GraphicsUtil.fontHeight + 3 + 6) * 5 - 20 - 6;
		super.addChild(descBox);
		refreshDescription();
	}

	public final boolean handleKey(final int keyCode, final int heldKey)
	{
		// Every key event, not only 2 and 8, steps the description scroll and the model's
		// animation, so both advance at the rate handleKey is called.
		descBox.scroll();
		if (knownSlots == 0x1f)
		{
			model.advance();
		}

		switch (keyCode)
		{
			case Canvas.KEY_NUM2:
				--selected;
				// With five slots, moving up from slot 0 wraps to slot 4: -1 + 5 = 4.
				if (selected < 0) selected += Hero.slotIndices.length;

				playSlotAnimation(selected);
				refreshDescription();
				break;

			case Canvas.KEY_NUM8:
				// (4 + 1) % 5 = 0 wraps down from the last slot to the first.
				selected = (selected + 1) % Hero.slotIndices.length;

				playSlotAnimation(selected);
				refreshDescription();
				break;
		}
		// Always returns false, so this panel never asks to close itself.
		return false;
	}

	private void playSlotAnimation(final int slot)
	{
		// Each slot plays one fixed animation number on the model; nothing plays without a full
		// set or for any other slot value.
		if (knownSlots == 0x1f)
		{
			switch (slot)
			{
				case 0:
					model.playWith(4, 0, -1, true);
					break;
				case 1:
					model.playWith(0, 0, -1, true);
					break;
				case 2:
					model.playWith(2, 0, -1, true);
					break;
				case 3:
					model.playWith(6, 0, -1, true);
					break;
				case 4:
					model.playWith(1, 0, -1, true);
					break;
			}
		}
	}

	public final void show()
	{
		if (knownSlots == 0x1f)
		{
			// hide throws the model away, so a show after it builds a new one; the model's frame
			// set is loaded here on each show.
			if (model == null)
			{
				model = new Hero();
				model.id = setBonus.heroId;
			}
			model.resName = "r0_" + setBonus.heroId;
			// The frame set is loaded first, then each slot's sprite is applied under its type, so
			// the model shows the set's equipment.
			model.loadFrameSet();
			for (int i = 0; i < slots.length; ++i)
			{
				model.updateSprite(slots[i].type, slots[i]);
			}
			model.setFacing(0);
			model.setWalking(false);
		}
		figureImage = GraphicsUtil.loadImage("/figure.png");
	}

	public final void hide()
	{
		// After hide, model is null until the next show builds it again.
		model = null;
		// Every party member refreshes its appearance once the panel's model is dropped.
		for (int i = 0; i < GameScreen.instance.party.length; ++i)
			GameScreen.instance.party[i].refreshAppearance();
		figureImage = null;
	}

	private void refreshDescription()
	{
		if (knownSlots == 0x1f)
		{
			// A full set lists all five parts, then a bonus line for each nonzero bonus only. For
			// example, attackBonus 5 with the other two at zero yields one bonus line, with 5
			// placed between the #24AB15 marker and a closing #.
			StringBuffer text = new StringBuffer();
			text.append(TipTexts.passThrough("组成"));
			text.append(":");
			text.append(GameResources.findEntryById(setBonus.weaponId).getName());
			text.append(",");
			text.append(GameResources.findEntryById(setBonus.headId).getName());
			text.append(",");
			text.append(GameResources.findEntryById(setBonus.bodyId).getName());
			text.append(",");
			text.append(GameResources.findEntryById(setBonus.handId).getName());
			text.append(",");
			text.append(GameResources.findEntryById(setBonus.feetId).getName());
			text.append("\n");
			text.append("\n");

			if (setBonus.attackBonus != 0
					|| setBonus.defenseBonus != 0
					|| setBonus.speedBonus != 0)
			{
				text.append(TipTexts.passThrough("特殊"));
				text.append(TipTexts.passThrough("效果"));
				text.append(":");

				if (setBonus.attackBonus != 0)
				{
					text.append(TipTexts.passThrough("攻击"));
					text.append("#24AB15");
					text.append("+");
					text.append(setBonus.attackBonus);
					text.append("#");
					text.append("\n");
				}

				if (setBonus.defenseBonus != 0)
				{
					text.append(TipTexts.passThrough("防御"));
					text.append("#24AB15");
					text.append("+");
					text.append(setBonus.defenseBonus);
					text.append("#");
					text.append("\n");
				}

				if (setBonus.speedBonus != 0)
				{
					text.append(TipTexts.passThrough("速度"));
					text.append("#24AB15");
					text.append("+");
					text.append(setBonus.speedBonus);
					text.append("#");
					text.append("\n");
				}
			}

			descBox.setText(text.toString());
		}
		else
		{
			// Otherwise only the selected slot's description shows, or ??? if that slot's bit is
			// clear.
			if ((knownSlots & (1 << selected)) == (1 << selected))
			{
				descBox.setText(slots[selected].getDescription());
			}
			else
			{
				descBox.setText("???");
			}
		}
	}

	/**
	 * Non-null only while all five slots are known, from construction or show until hide.
	 */
	private Hero model = null;
	private SetBonus setBonus = null;
	private byte knownSlots = 0;

	private AutoScrollText descBox = new AutoScrollText();
	/**
	 * The selection starts at 1, the top row of the right column.
	 */
	private int selected = 1;
	private Skill[] slots = new Skill[Hero.slotIndices.length];
	private Image figureImage = null;
}
