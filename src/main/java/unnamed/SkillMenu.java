/*
 * Battle menu that lists a hero's skills with their MP costs and shows the selected skill's
 * description in a scrolling box below. The constructor drops type 8 entries, and update lays out
 * the list and detail box and fills them. handleKey moves the selection, or on key 5 checks MP and
 * party members before storing the chosen skill for getSelectedSkill. update must run before
 * handleKey or paint, since it adds the children and fills the list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class SkillMenu extends Widget {
	private ItemListBox skillList;
	private AutoScrollText skillDetail;
	private Vector skills = null;
	private Skill selectedSkill = null;
	private Hero unit = null;
	public SkillMenu(BattleScene scene, Hero hero) {
		super(TipTexts.passThrough("技能"));
		this.skillList = new ItemListBox();
		this.skillDetail = new AutoScrollText();
		this.selectedSkill = null;
		this.unit = null;
		this.unit = hero;
		if(this.unit != null) {
			this.skills = this.unit.getInventory();
			// Type 8 entries are filtered out; an empty inventory is kept as it is.
			if(this.skills != null && this.skills.size() != 0) {
				Vector filtered = new Vector();
				for(int index = 0; index < this.skills.size(); ++index) {
					Skill skill;
					if((skill = (Skill)this.skills.elementAt(index)).type != 8) {
						filtered.addElement(skill);
					}
				}
				this.skills = filtered;
			}
		}

	}

	public final Skill getSelectedSkill() {
		return this.selectedSkill;
	}

	public final void paint(Graphics g, int x, int y) {
		// The detail frame is drawn first, so paintChildren draws the list and text over it; its
		// top sits the detail height plus 5 pixels above the panel bottom.
		int barY = y + this.height - this.skillDetail.height - 5;
		GraphicsUtil.drawTabBar(g, x + 3 + 1, barY, this.skillDetail.width + 2, this.skillDetail.height + 1);
		super.paintChildren(g, x, y);
	}

	private void refreshDetail() {
		int selected;
		// Leaves the old text in place if the selection is out of range or there are no skills.
		if((selected = this.skillList.getSelected()) < this.skills.size() && this.skills.size() > 0) {
			Skill skill = (Skill)this.skills.elementAt(selected);
			this.skillDetail.setText(skill.getDescription());
		}

	}

	public final void update() {
		this.skillList.x = 3;
		this.skillList.y = 3;
		this.skillList.width = this.width - 6;
		// Leaves room under the list for a ColorBar.COLOR_COUNT gap and the 40-pixel detail box,
		// plus 3-pixel margins.
		this.skillList.height = this.height - 6 - ColorBar.COLOR_COUNT - 40;

		for(int index = 0; index < this.skills.size(); ++index) {
			Skill skill;
			// Only types 6, 7 and 9 get a row with their MP cost here, though setItems below is
			// given the whole vector.
			if((skill = (Skill)this.skills.elementAt(index)).type == 6 || skill.type == 7) {
				this.skillList.addItem(skill.getName(), "" + skill.getMpCost());
			}

			if(skill.type == 9) {
				this.skillList.addItem(skill.getName(), "" + skill.getMpCost());
			}
		}

		this.addChild(this.skillList);
		int listBottom = 3 + this.skillList.height;
		this.skillDetail.x = 3;
		this.skillDetail.y = listBottom + ColorBar.COLOR_COUNT;
		this.skillDetail.width = this.width - 6 - 4;
		this.skillDetail.height = 40;
		this.addChild(this.skillDetail);
		this.skillList.setItems(this.skills);
		this.skillList.setPlayerLevel(this.unit.level);
		this.skillList.reset();
		this.refreshDetail();
	}

	public final boolean handleKey(int key, int keyAction) {
		// Every key press also advances the scroll of the detail text.
		this.skillDetail.scroll();
		Skill skill;
		switch(key) {
			case -7:
				return true;
			case Canvas.KEY_NUM5: {
				int selected = this.skillList.getSelected();
				if(this.skills.size() > selected && this.skills.size() > 0) {
					skill = (Skill)this.skills.elementAt(selected);
					int cost = 0;
					// Types 6 and 9 are checked against this hero's MP. Type 7 keeps cost 0 here,
					// so it passes this check and is then checked below against both linked
					// members.
					if(skill.type == 6) {
						cost = skill.getMpCost();
					}
					else if(skill.type == 9) {
						cost = skill.getMpCost();
					}

					if(cost > this.unit.getMp()) {
						new Toast(TipTexts.passThrough("内力不足!"), 2000L).run();
						return false;
					}

					if(skill.type == 7) {
						cost = skill.getMpCost();
						// fromIndex and toIndex are party slots. A null slot means that member is
						// out of the party, so the message takes the name from the reserve list
						// instead.
						Hero fromHero = GameScreen.instance.getPartyUnit(((SkillEffect)skill).fromIndex);
						Hero toHero = GameScreen.instance.getPartyUnit(((SkillEffect)skill).toIndex);
						if(fromHero == null) {
							new Toast((new StringBuffer()).append(GameScreen.instance.getReserveUnit(((SkillEffect)skill).fromIndex).name).append(TipTexts.passThrough("不在队伍中!")).toString(), 2000L).run();
							return false;
						}

						if(fromHero.handleDeath()) {
							new Toast((new StringBuffer()).append(fromHero.name).append(TipTexts.passThrough("已死亡!")).toString(), 2000L).run();
							return false;
						}

						if(cost > fromHero.getMp()) {
							new Toast((new StringBuffer()).append(fromHero.name).append(TipTexts.passThrough("内力不足!")).toString(), 2000L).run();
							return false;
						}

						if(toHero == null) {
							new Toast((new StringBuffer()).append(GameScreen.instance.getReserveUnit(((SkillEffect)skill).toIndex).name).append(TipTexts.passThrough("不在队伍中!")).toString(), 2000L).run();
							return false;
						}

						if(toHero.handleDeath()) {
							new Toast((new StringBuffer()).append(toHero.name).append(TipTexts.passThrough("已死亡!")).toString(), 2000L).run();
							return false;
						}

						if(cost > toHero.getMp()) {
							new Toast((new StringBuffer()).append(toHero.name).append(TipTexts.passThrough("内力不足!")).toString(), 2000L).run();
							return false;
						}
					}

					this.selectedSkill = skill;
					return true;
				}
				// There is no skill at the selection, so the key is ignored and false is returned.
				break;
			}
			case Canvas.KEY_NUM2:
				this.skillList.selectPrev();
				this.refreshDetail();
				break;
			case Canvas.KEY_NUM8:
				this.skillList.selectNext();
				this.refreshDetail();
		}

		return false;
	}

	public final void show() {
	}

	public final void hide() {
	}
}
