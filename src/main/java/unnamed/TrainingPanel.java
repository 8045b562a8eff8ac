/*
 * Lists the upgrade items passed in, previews how the selected one would change the target hero's
 * stats, and records the one the player confirms. update lays out the list and detail box, fills
 * the list from items and shows the first preview. Keys 2 and 8 move the selection and rebuild the
 * preview. Key 5 asks for confirmation and, on yes, stores the selection in chosenGem and returns
 * true so the caller can read it through getChosen. Each preview recomputes the stat formulas with
 * the item's value added and prints the old and new values side by side.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Upgrade branch selection panel.
 */
final class TrainingPanel extends Widget
{

	/**
	 * parent is not stored; gems holds InventoryEntry entries whose item is a ByteItem.
	 */
	public TrainingPanel(final SoulUpgradePanel parent, final Hero target, final int statIndex, final Vector gems)
	{
		super(TipTexts.passThrough("修炼"));

		this.items = gems;
		this.owner = target;
		this.statIndex = statIndex;
	}

	/**
	 * Stays null unless key 5 was confirmed.
	 */
	public final ByteItem getChosen()
	{
		return chosenGem;
	}

	public final void paint(final Graphics renderTarget, final int x, final int y)
	{
		// The detail text scrolls one step on each paint.
		detailBox.scroll();

		// This background strip sits behind detailBox, which paintChildren then draws over it.
		GraphicsUtil.drawTabBar(renderTarget, x + 4, y + scrollList.height - 5, super.width - 8, super.height - scrollList.height + 4);

		super.paintChildren(renderTarget, x, y);
	}

	/**
	 * Shows each stat's current value beside its value after the selected upgrade; statIndex picks
	 * which stats: 0 attack, 1 defense, 2 HP and MP, 3 attack, defense and agility.
	 */
	private void showDetails()
	{
		// With an empty list nothing is rebuilt, and detailBox keeps its text.
		if (items.size() > 0)
		{
			final InventoryEntry entry = (InventoryEntry) items.elementAt(scrollList.getSelected());
			final ByteItem gem = (ByteItem) entry.item;
			final StringBuffer buffer = new StringBuffer();
			SetBonus setBonus = null;
			// Set bonuses count only when the owner's whole equipment forms a set; the set's entry
			// id is firstSetId plus that set's index.
			if (GameScreen.formsSet(owner.getEquipment()[0], owner.getEquipment()))
			{
				setBonus = (SetBonus) GameResources.findEntryById(GameScreen.firstSetId + GameScreen.findSetIndex(owner.getEquipment()[0]));
			}

			switch (statIndex)
			{
				case 0: // attack
				{
					final Weapon weapon = (Weapon) owner.getEquipAt((byte) 0);
					int attackBase = weapon.attack;

					// Only the first held prop among 1004, 1003, 1002 and 1001 scales weapon
					// attack, by 2, 7/4, 3/2 and 5/4 respectively. Weapon attack 40 with 1003 held
					// gives 40 * 7 / 4 = 70.
					if (owner.hasInInventory(GameResources.findPropById(1004)))
					{
						attackBase <<= 1;
					}
					else if (owner.hasInInventory(GameResources.findPropById(1003)))
					{
						attackBase = attackBase * 7 / 4;
					}
					else if (owner.hasInInventory(GameResources.findPropById(1002)))
					{
						attackBase = attackBase * 3 / 2;
					}
					else if (owner.hasInInventory(GameResources.findPropById(1001)))
					{
						attackBase = attackBase * 5 / 4;
					}

					final int base = attackBase + owner.getTotalAttack();
					// The item value adds to modstr in full. For example, base 100, strength 20,
					// vitality 10, item 5 and level 10 give modstr 37, modlvl 200 and atk 370 +
					// 200 = 570.
					final int modstr = 10 + owner.strength + owner.vitality / 5 + gem.getValue();
					final int modlvl = base * owner.level / 5;
					// The short cast keeps the low 16 bits before the set bonus is added. Without
					// prop 1019 the result is capped at 9999.
					int atk = (short) (base * modstr / 10 + modlvl);

					if (setBonus != null)
					{
						atk += setBonus.attackBonus;
					}

					if (!owner.hasInInventory(GameResources.findPropById(1019)))
					{
						atk = (short) Math.min(atk, 9999);
					}

					buffer.append(TipTexts.passThrough("攻击"));
					buffer.append(": ");
					buffer.append(owner.getAttackPower());
					buffer.append("#24AB15");
					buffer.append(" -> ");
					buffer.append(atk);
					buffer.append("#\n");

					// Counts how many multiples of 5 the stat crosses. Stat 23 plus item 4 gives
					// 27 / 5 - 23 / 5 = 1, so the counter line shows one more point.
					final int chanceGain = (owner.getStatAt(statIndex) + gem.getValue()) / 5 - owner.getStatAt(statIndex) / 5;
					if (chanceGain > 0)
					{
						buffer.append(TipTexts.passThrough("反击"));
						buffer.append(": ");
						buffer.append(owner.getCounterChance());
						buffer.append("#24AB15");
						buffer.append(" -> ");
						buffer.append(owner.getCounterChance() + chanceGain);
						buffer.append("#\n");
					}
					break;
				}

				case 1: // defense
				{
					int baseDefense = owner.getArmorBonus();
					// Prop 1011 is checked first, so holding both 1011 and 1012 gives the 5/4
					// factor.
					if (owner.hasInInventory(GameResources.findPropById(1011)))
					{
						baseDefense = (short) (baseDefense * 5 / 4);
					}
					else if (owner.hasInInventory(GameResources.findPropById(1012)))
					{
						baseDefense = (short) (baseDefense * 3 / 2);
					}

					final int defenseSum = baseDefense + owner.getTotalDefense();
					final int modagi = 15 + owner.agility + owner.vitality / 5 + gem.getValue();
					// For example defenseSum 50 and modagi 30 give (80) * 30 / 15 = 160.
					final int rawDefense = (defenseSum + modagi) * modagi / 15;

					int defense = rawDefense;
					if (setBonus != null)
					{
						defense += setBonus.defenseBonus;
					}

					buffer.append(TipTexts.passThrough("防御"));
					buffer.append(": ");
					buffer.append(owner.getDefensePower());
					buffer.append("#24AB15");
					buffer.append(" -> ");
					buffer.append(defense);
					buffer.append("#\n");

					final int chanceGain = (owner.getStatAt(statIndex) + gem.getValue()) / 5 - owner.getStatAt(statIndex) / 5;
					if (chanceGain > 0)
					{
						buffer.append(TipTexts.passThrough("抗反击"));
						buffer.append(": ");
						buffer.append(owner.getCounterResist());
						buffer.append("#24AB15");
						buffer.append(" -> ");
						buffer.append(owner.getCounterResist() + chanceGain);
						buffer.append("#\n");
					}
					break;
				}

				case 2: // hp, mp
				{
					final int stamina = owner.getBaseMaxHp();
					// Four fifths of intellect plus item value, plus 10. Intellect 20 and item 5
					// give 30, and base HP 200 then gives 230 * 30 / 10 = 690, or 1035 with prop
					// 1013.
					final int modInt = 10 + (((owner.intellect + gem.getValue()) << 2) / 5);
					int hp = (stamina + modInt) * modInt / 10;
					if (owner.hasInInventory(GameResources.findPropById(1013)))
					{
						hp = hp * 3 / 2;
					}

					// Prop 1020 lifts the 9999 HP cap; MP below has no cap.
					if (!owner.hasInInventory(GameResources.findPropById(1020)))
					{
						hp = Math.min(hp, 9999);
					}
					buffer.append(TipTexts.passThrough("生命最大值"));
					buffer.append(": ");
					buffer.append(owner.getMaxHp());
					buffer.append("#24AB15");
					buffer.append(" -> ");
					buffer.append(hp);
					buffer.append("#\n");

					int mp = owner.getBaseMaxMp();
					// MP uses a quarter of intellect plus item value: intellect 20 and item 5 give
					// 10 + 6 = 16.
					final int defInt = 10 + ((owner.intellect + gem.getValue()) / 4);
					mp = (mp + defInt) * defInt / 10;

					buffer.append(TipTexts.passThrough("内力最大值"));
					buffer.append(": ");
					buffer.append(owner.getMaxMp());
					buffer.append("#24AB15");
					buffer.append(" -> ");
					buffer.append(mp);
					buffer.append("#\n");

					final int chanceGain = (owner.getStatAt(statIndex) + gem.getValue()) / 5 - owner.getStatAt(statIndex) / 5;
					if (chanceGain > 0)
					{
						buffer.append(TipTexts.passThrough("先制反击"));
						buffer.append(": ");
						buffer.append(owner.getPreemptChance());
						buffer.append("#24AB15");
						buffer.append(" -> ");
						buffer.append(owner.getPreemptChance() + chanceGain);
						buffer.append("#\n");
					}
					break;
				}

				case 3: // attack, defense, agility
				{
					final Weapon weapon = (Weapon) owner.getEquipAt((byte) 0);
					int attackBase = weapon.attack;

					if (owner.hasInInventory(GameResources.findPropById(1004)))
					{
						attackBase <<= 1;
					}
					else if (owner.hasInInventory(GameResources.findPropById(1003)))
					{
						attackBase = attackBase * 7 / 4;
					}
					else if (owner.hasInInventory(GameResources.findPropById(1002)))
					{
						attackBase = attackBase * 3 / 2;
					}
					else if (owner.hasInInventory(GameResources.findPropById(1001)))
					{
						attackBase = attackBase * 5 / 4;
					}

					final int base = attackBase + owner.getTotalAttack();
					// Here the upgrade adds to vitality before the divide by 5, unlike statIndex 0
					// where it adds to modstr in full.
					final int modstr = 10 + (owner.strength + ((owner.vitality + gem.getValue()) / 5));
					final int modlvl = base * owner.level / 5;
					int atk = (short) (base * modstr / 10 + modlvl);

					if (setBonus != null)
					{
						atk += setBonus.attackBonus;
					}

					if (!owner.hasInInventory(GameResources.findPropById(1019)))
					{
						atk = (short) Math.min(atk, 9999);
					}

					buffer.append(TipTexts.passThrough("攻击"));
					buffer.append(": ");
					buffer.append(owner.getAttackPower());
					buffer.append("#24AB15");
					buffer.append(" -> ");
					buffer.append(atk);
					buffer.append("#\n");

					int baseDefense = owner.getArmorBonus();
					if (owner.hasInInventory(GameResources.findPropById(1011)))
					{
						baseDefense = (short) (baseDefense * 5 / 4);
					}
					else if (owner.hasInInventory(GameResources.findPropById(1012)))
					{
						baseDefense = (short) (baseDefense * 3 / 2);
					}

					final int defenseSum = baseDefense + owner.getTotalDefense();
					// As with attack above, the item here adds to vitality before the divide by 5.
					final int modagi = 15 + owner.agility + ((owner.vitality + gem.getValue()) / 5);
					final int rawDefense = (defenseSum + modagi) * modagi / 15;

					int defense = rawDefense;
					if (setBonus != null)
					{
						defense += setBonus.defenseBonus;
					}

					buffer.append(TipTexts.passThrough("防御"));
					buffer.append(": ");
					buffer.append(owner.getDefensePower());
					buffer.append("#24AB15");
					buffer.append(" -> ");
					buffer.append(defense);
					buffer.append("#\n");

					buffer.append(TipTexts.passThrough("敏捷"));
					buffer.append(": ");
					buffer.append(owner.getLuck());
					buffer.append("#24AB15");
					buffer.append(" -> ");
					// This line adds the item value straight onto getLuck().
					buffer.append(owner.getLuck() + gem.getValue());
					buffer.append("#\n");

					final int chanceGain = (owner.getStatAt(statIndex) + gem.getValue()) / 5 - owner.getStatAt(statIndex) / 5;
					if (chanceGain > 0)
					{
						buffer.append(TipTexts.passThrough("抗先制反击"));
						buffer.append(": ");
						buffer.append(owner.getPreemptResist());
						buffer.append("#24AB15");
						buffer.append(" -> ");
						buffer.append(owner.getPreemptResist() + chanceGain);
						buffer.append("#\n");
					}
					break;
				}
			}

			// Every 50 stat points is one level. Stat 48 plus item 5 moves from level 0 to level 1
			// and adds a line named by the tab for statIndex.
			final int origPoint = owner.getStatAt(statIndex) / 50;
			final int newPoint = (owner.getStatAt(statIndex) + gem.getValue()) / 50;
			if (origPoint != newPoint)
			{
				buffer.append(SoulUpgradePanel.getTabNames()[statIndex]);
				buffer.append(": ");
				buffer.append(TipTexts.passThrough("等级") + origPoint);
				buffer.append("#24AB15");
				buffer.append(" -> ");
				buffer.append(TipTexts.passThrough("等级") + newPoint);
				buffer.append("#\n");
			}
			detailBox.setText(buffer.toString());
		}
	}

	public final void update()
	{
		// Two text lines plus 3 pixels, which is 27 with fontHeight 12. The list takes what
		// remains after margins, ColorBar.COLOR_COUNT and this height.
		final int detailTextHeight = (GraphicsUtil.fontHeight << 1) + 3;

		scrollList.x = 3;
		scrollList.y = 3;
		scrollList.width = super.width - 6;
		scrollList.height = super.height - 6 - ColorBar.COLOR_COUNT - detailTextHeight;

		for (int i = 0; i < items.size(); ++i)
		{
			final InventoryEntry req = (InventoryEntry) items.elementAt(i);
			// Each row shows the item's name and its count as text, in the same order as items, so
			// the list's selected index also indexes items.
			scrollList.addItem(req.item.getName(), "" + req.count);
		}
		super.addChild(scrollList);

		final int listBottom = 3 + scrollList.height;

		detailBox.x = 3;
		// The detail box starts 9 pixels above the list's bottom edge, and its height adds those 9
		// pixels back.
		detailBox.y = listBottom - 9;
		detailBox.width = super.width - 6;
		detailBox.height = ColorBar.COLOR_COUNT + detailTextHeight + 9;
		super.addChild(detailBox);
		// Fills the preview for the initial selection once the list exists.
		showDetails();
	}

	public final boolean handleKey(final int keyCode, final int heldKey)
	{
		switch (keyCode)
		{
			case Canvas.KEY_NUM2:
				scrollList.selectPrev();
				showDetails();
				break;

			case Canvas.KEY_NUM8:
				scrollList.selectNext();
				showDetails();
				break;

			// The right soft key closes the panel with chosenGem unchanged.
			case -7: // right soft key
				return true;

			case Canvas.KEY_NUM5:
				if (items.size() > 0)
				{
					// Declining keeps the panel open. With an empty list the key falls out of the
					// switch and also returns false.
					if (ChoiceDialog.confirmUse(true))
					{
						chosenGem = (ByteItem) ((InventoryEntry) items.elementAt(scrollList.getSelected())).item;
						return true;
					}
					return false;
				}
		}
		return false;
	}

	public final void show()
	{
	}

	public final void hide()
	{
	}

	/**
	 * This is the caller's Vector itself, not a copy; its order matches the list rows.
	 */
	private Vector items = null;

	private ListBox scrollList = new ListBox();
	private AutoScrollText detailBox = new AutoScrollText();

	private ByteItem chosenGem = null;
	private Hero owner;
	private int statIndex;
}
