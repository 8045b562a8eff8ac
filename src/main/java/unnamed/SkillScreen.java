/*
 * Shows the skill list of one party member at a time and lets the player learn skills from it.
 * update lays out the list and the description panel as children. show must run before paint and
 * handleKey, because it fills roles and the per-member portrait sprites, and hide drops the
 * sprites again. loadSkills rebuilds the shared skills Vector from the member's inventory plus a
 * table read once from a resource, sorts it and refills the list labels. handleKey switches
 * members, moves the selection and runs the confirm, level and cost checks that spend the member's
 * getLuck value on a skill.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SkillScreen extends Widget {

    /**
     * Loaded on the first loadSkills and kept afterwards. Each row holds a leading value at index
     * 0 followed by skill ids.
     */
    private short[][] skillTable = null;

    /**
     * Rebuilt by loadSkills. Its order is the list's display order, so getSelectedSkill maps list
     * indices straight onto it.
     */
    private Vector skills = new Vector();
    /**
     * Index into GameScreen.instance.party of the member being shown. It also picks which portrait
     * sprite walks.
     */
    private int selectedIndex = 0;
    private ItemListBox skillList = new ItemListBox();
    private ColoredText detailPanel = new ColoredText();

    /**
     * Counts paints from 0 to 19 and wraps, driving the arrow bob in paint.
     */
    private int animTick = 0;

    private String[] tabTitles = new String[]{TipTexts.passThrough("主动") + TipTexts.passThrough("技能")
            , TipTexts.passThrough("被动") + TipTexts.passThrough("技能")};

    /**
     * The description panel is one font line tall, and update subtracts that height from the list
     * height.
     */
    private static int detailHeight = GraphicsUtil.fontHeight;
    private int columnWidth = 0;

    /**
     * Set in show to the party array. paint and hide read members through it.
     */
    private Hero[] roles = null;

    private SkillSprite[] memberSprites = null; // 头像

    public SkillScreen() {
        super(
                GraphicsUtil.loadImage("/m_skill.png") // 背景
                , GraphicsUtil.loadImage("/m_skill_s.png") // 前景
        );
    }

    /**
     * The list starts at 53 plus the color bar count and fills the height down to the description
     * panel, which sits just below it. columnWidth is a third of width less 3, so a width of 240
     * gives 79.
     */
    public final void update() {
        int top = 53 + ColorBar.COLOR_COUNT;
        skillList.x = 3;
        skillList.y = top;
        skillList.width = width - 6;
        skillList.height = game.GameScreen.logicalHeight - 20 - top - ColorBar.COLOR_COUNT - detailHeight;

        loadSkills();
        addChild(skillList);
        top += skillList.height - 3;

        detailPanel.x = 3;
        detailPanel.y = top + (ColorBar.COLOR_COUNT + 3);
        detailPanel.width = width - 6 - 4;
        detailPanel.height = detailHeight;
        addChild(detailPanel);

        columnWidth = (width - 3) / 3;

        updateDetail();
    }

    private void loadSkills() {
        skillList.clear();
        // Uses the currently selected member. skills starts as a copy of that member's inventory
        // elements, which later casts treat as Skill.
        Hero role = GameScreen.instance.party[selectedIndex];

        Vector items = role.getInventory();
        skills.removeAllElements();

        // 重新一条条添加进去skills
        for (int i = 0; i < items.size(); ++i) {
            skills.addElement(items.elementAt(i));
        }

        if (skillTable == null) {
            skillTable = readSkillTable();
        }

        // 按角色类型补充技能表中的技能
        if (skills != null && role != null) {
            short[] row;
            if (role.rank == 0) {
                row = skillTable[role.rank];
            } else {
                row = skillTable[role.rank + 4];
            }
            for (int i = 1; i < row.length; ++i) {
                Skill extra = GameResources.findEntryById(row[i]);
                if (extra != null && !skills.contains(extra)) {
                    skills.addElement(extra);
                }
            }
        }

        // A bubble sort in which each pass carries the smallest remaining entry toward index i,
        // ordering by required level and then by id. With levels 5 and 3 the level 3 skill moves
        // first, and equal levels put the lower id first.
        if (skills != null && skills.size() > 1) {
            for (int i = 1; i < skills.size(); ++i) {
                // 对技能进行排序 先所需等级 后ID
                for (int j = skills.size() - 1; j >= i; --j) {
                    Skill curr = (Skill) skills.elementAt(j);
                    Skill prev = (Skill) skills.elementAt(j - 1);

                    if (curr.getRequiredLevel() < prev.getRequiredLevel()) {
                        skills.setElementAt(curr, j - 1);
                        skills.setElementAt(prev, j);
                    } else if (curr.getRequiredLevel() == prev.getRequiredLevel()) {
                        if (curr.getId() < prev.getId()) {
                            skills.setElementAt(curr, j - 1);
                            skills.setElementAt(prev, j);
                        }
                    }
                }
            }
        }

        for (int i = 0; i < skills.size(); ++i) {
            Skill skill = (Skill) skills.elementAt(i);

            // A member holding prop 1015 pays half the cost; otherwise one holding prop 1014 pays
            // four fifths. A cost of 100 becomes 50 or 80. handleKey repeats the same rule so the
            // confirm message matches the list label.
            int consumption = skill.getLearnCost();
            if (role.hasInInventory(GameResources.getPropById(1015))) {
                consumption /= 2;
            } else if (role.hasInInventory(GameResources.getPropById(1014))) {
                consumption = (consumption << 2) / 5;
            }

            // The right-hand label is the learned marker for skills already in the member's
            // inventory and the discounted cost for the rest.
            skillList.addItem(
                    skill.getName(),
                    role.hasInInventory(skill) ? (TipTexts.passThrough("习得")) : (consumption + "")
            );
        }
    }

    /**
     * The resource holds a short row count, then per row a short leading value, a byte count and
     * that many shorts. A missing resource, a non-positive row count or an IOException gives null,
     * which leaves skillTable null so the next loadSkills reads it again.
     */
    private static short[][] readSkillTable() {
        byte[] bytes = GraphicsUtil.readResource("/l.dat");
        if (null == bytes)
            return null;

        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        DataInputStream dis = new DataInputStream(bais);

        try {
            short length = dis.readShort();
            if (length <= 0)
                return null;

            short[][] result = new short[length][];

            for (int i = 0; i < result.length; ++i) {
                short leadingValue = dis.readShort();
                // The count is a signed byte, so a count of 0 or any value read as negative gives
                // a row holding only the leading value.
                short count = dis.readByte();

                if (count <= 0) {
                    result[i] = new short[1];
                    result[i][0] = leadingValue;
                } else {
                    result[i] = new short[count + 1];
                    result[i][0] = leadingValue;

                    for (int j = 1; j < result[i].length; ++j)
                        result[i][j] = dis.readShort();
                }
            }

            return result;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            GraphicsUtil.closeStream(bais);
            GraphicsUtil.closeStream(dis);
        }

        return null;
    }

    /**
     * loadSkills must run first because setItems hands the list the freshly rebuilt skills Vector
     * along with the member's level. updateDetail runs last so the description matches the list
     * after reset.
     */
    private void refreshSkills() {
        loadSkills();

        skillList.setPlayerLevel(GameScreen.instance.party[selectedIndex].level);
        skillList.setItems(skills);
        skillList.reset();

        updateDetail();
    }

    public final void show() {

        refreshSkills();

        roles = GameScreen.instance.party;

        memberSprites = new SkillSprite[GameScreen.instance.party.length];

        // Creates one sprite per party member, all set to facing 0. Only the selected member's
        // sprite plays the walking animation, and handleKey moves that flag when the selection
        // changes.
        for (int i = 0; i < memberSprites.length; ++i) {
            memberSprites[i] = new SkillSprite(GameScreen.instance.party[i].getFrameSet());
            memberSprites[i].setFacing(0);

            if (selectedIndex == i) {
                memberSprites[i].setWalking(true);
            } else {
                memberSprites[i].setWalking(false);
            }
        }
    }

    public final void hide() {

        // Stops walking on the party members themselves rather than on the portrait sprites, then
        // drops the sprites so the next show rebuilds them.
        for (int i = 0; i < roles.length; i++) {
            roles[i].setWalking(false);
        }

        memberSprites = null;
    }

    public final void paint(Graphics g, int x, int y) {
        // animTick wraps at 20. The header text and portrait are drawn with x shifted right by 10,
        // and x is restored before the description backdrop.
        animTick = (animTick + 1) % 20;
        x += 10;
        // 功力
        Sprite.drawOutlinedText(
                g,
                6115451,
                12648439,
                TipTexts.passThrough("功力") + roles[selectedIndex].getLuck(),
                x - 2,
                y + 5,
                20);

        // 头像
        memberSprites[selectedIndex].draw(g, x + 3 + columnWidth + roles[selectedIndex].bodyWidth / 2, y + 50 + 4);

        /* 提示箭头 */
        int offX = animTick < 10 ? 5 : 0;

        // offX is 5 for the first ten ticks and 0 for the next ten, so both arrows shift 5 pixels
        // back and forth. The arrows appear only when there is another member to switch to.
        if (GameScreen.instance.party.length > 1) {
            // ←
            g.drawImage(
                    GameResources.arrowImage,
                    x + columnWidth + offX - 15,
                    y + 50,
                    Graphics.BOTTOM | Graphics.LEFT);

            // →
            GraphicsUtil.drawImage(
                    g,
                    GameResources.arrowImage,
                    2,
                    x + 6 + columnWidth + roles[selectedIndex].bodyWidth - offX + 15,
                    y  + 50,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }
        // Restores x so the description backdrop and the child widgets use the original origin.
        x -= 10;
        // 描述栏
        GraphicsUtil.drawGradientPanel(
                g,
                x + 3 + 2,
                y + height - 3 - detailPanel.height,
                detailPanel.width,
                detailPanel.height + 3);

        // The children, the list and the description panel, are painted last, over the backdrop.
        super.paintChildren(g, x, y);
    }

    private static String[] confirmLabels;

    static {
        String[] buttonLabels = new String[]{TipTexts.passThrough("升级"), TipTexts.passThrough("返回")};
        // Only confirmLabels is kept. handleKey compares the dialog's selected text with its first
        // label to confirm learning.
        confirmLabels = new String[]{TipTexts.passThrough("领悟"), TipTexts.passThrough("取消")};
        String[] QA = {TipTexts.passThrough("是"), TipTexts.passThrough("否")};
    }

    /**
     * Returns null when the list is empty or its selection lies past the end of skills.
     * updateDetail calls getDescription on the result, so it needs a selectable skill.
     */
    private Skill getSelectedSkill() {
        if (skillList.size() == 0)
            return null;

        int selected = skillList.getSelected();

        if (selected < skills.size()) {
            if (skills == null || skills.size() == 0)
                return null;
            else {
                Skill result = (Skill) skills.elementAt(selected);
                if (result == null)
                    return null;

                return result;
            }
        } else
            return null;
    }

    private void updateDetail() {
        detailPanel.setText(getSelectedSkill().getDescription());
    }

    public final boolean handleKey(int keyCode, int heldKey) {
        // Every key press advances every portrait sprite one step, so the walking animation moves
        // only while keys are handled.
        for (int i = 0; i < memberSprites.length; ++i)
            memberSprites[i].advance();

        switch (keyCode) {
            case Canvas.KEY_NUM2:
                skillList.selectPrev();

                updateDetail();
                break;

            case Canvas.KEY_NUM8:
                skillList.selectNext();

                updateDetail();
                break;

            case Canvas.KEY_NUM4:

                if (GameScreen.instance.party.length > 1) {

                    memberSprites[selectedIndex].setWalking(false);
                    // Wraps around the party. With 3 members, key 4 takes index 0 to (0 - 1 + 3) %
                    // 3 = 2, and key 6 takes index 2 to (2 + 1 + 3) % 3 = 0.
                    selectedIndex = (selectedIndex + -1 + GameScreen.instance.party.length)
                            % GameScreen.instance.party.length;

                    // Walking is switched off on the old sprite before the index changes and on
                    // for the new one after refreshSkills, so only the new selection's portrait
                    // walks.
                    refreshSkills();

                    memberSprites[selectedIndex].setWalking(true);
                }
                break;

            case Canvas.KEY_NUM6:

                if (GameScreen.instance.party.length > 1) {

                    memberSprites[selectedIndex].setWalking(false);
                    selectedIndex = (selectedIndex + 1 + GameScreen.instance.party.length)
                            % GameScreen.instance.party.length;

                    refreshSkills();

                    memberSprites[selectedIndex].setWalking(true);
                }
                break;

            case Canvas.KEY_NUM5:
                if (skillList.size() > 0) {
                    Hero role = GameScreen.instance.party[selectedIndex];
                    Skill skill = getSelectedSkill();
                    // Learned skills ignore the key. For any other skill, the message shows the
                    // member's getLuck value, the cost after the same discount loadSkills uses,
                    // and the required level, and then a dialog asks for confirmation.
                    if (!role.hasInInventory(skill)) {
                        int power = role.getLuck();
                        int cost = skill.getLearnCost();

                        int requiredLevel = skill.getRequiredLevel();

                        StringBuffer message = new StringBuffer();
                        message.append(TipTexts.passThrough("当前功力:")).append("#2D84E6").append(power).append("#\n");

                        if (role.hasInInventory(GameResources.getPropById(1015))) {
                            cost /= 2;
                        } else if (role.hasInInventory(GameResources.getPropById(1014))) {
                            cost = (cost << 2) / 5;
                        }

                        message.append(TipTexts.passThrough("领悟所需要功力:")).append("#2D84E6").append(cost).append("#\n");

                        message.append(TipTexts.passThrough("领悟所需要等级:")).append("#2D84E6").append(requiredLevel).append("#\n");

                        message.append("#ff0000").append(TipTexts.passThrough("是否领悟?")).append("#");
                        new Toast(message.toString(), -1L).run();

                        ChoiceDialog dialog = new ChoiceDialog(confirmLabels, 4, 1, true);
                        dialog.run();

                        // Learning proceeds only when the dialog returns 0 with the first confirm
                        // label selected. The level check comes before the cost check, so a member
                        // short on both sees only the level message.
                        if (dialog.getResult() == 0 && dialog.getSelectedText().equals(TipTexts.passThrough("领悟"))) {

                            if (skill.getRequiredLevel() > role.getLevel()) {
                                new Toast(TipTexts.passThrough("等级不足!"), -1L).run();
                                break;
                            } else if (cost > role.getLuck()) {

                                // When the bag already holds item 17, the player may use it on the
                                // member right away. Otherwise a trade screen limited to item 17
                                // opens, and the same use offer follows if one was bought. Neither
                                // path learns the skill, so the player must confirm again.
                                if (GameScreen.instance.countItemType(17) > 0) {
                                    new Toast(TipTexts.passThrough("功力点不足!") + TipTexts.passThrough("是否立即使用")
                                            + TipTexts.passThrough("背包") + TipTexts.passThrough("的")
                                            + GameResources.findEntryById(17).getName()
                                            + "?", -1L).run();

                                    if (ChoiceDialog.confirmUse(true)) {
                                        GameScreen.instance.useItemOn(role, 17);
                                        updateDetail();
                                    }
                                } else {

                                    new Toast(
                                            TipTexts.passThrough("功力点不足!") + TipTexts.passThrough("可购买功力丸增加功力!")
                                            ,
                                            -1L).run();

                                    TradeScreen tradeScreen = new TradeScreen(new int[]{17});
                                    WidgetWindow shell = new WidgetWindow(tradeScreen, game.GameScreen.offsetX,
                                            game.GameScreen.offsetY + 20, game.GameScreen.logicalWidth,
                                            game.GameScreen.logicalHeight - 20 - 3);
                                    shell.background = window.background;
                                    shell.setBackgroundOffset(18);
                                    shell.run();

                                    if (GameScreen.instance.countItemType(17) > 0) {
                                        new Toast(TipTexts.passThrough("是否立即使用")
                                                + GameResources.findEntryById(17).getName()
                                                + "?", -1L).run();

                                        if (ChoiceDialog.confirmUse(true)) {
                                            GameScreen.instance.useItemOn(role, 17);
                                            updateDetail();
                                        }
                                    }
                                }
                                // This break, like the one after the level message, leaves the
                                // switch without reaching loadSkills.
                                break;

                            } else {
                                // Spends the discounted cost. tryLinkPair may then return a
                                // combined skill, which is announced, and skills of type 8 are
                                // also passed to useItem.
                                role.addLuck(-cost);

                                Skill joinedSkill = role.tryLinkPair(skill);
                                if (skill.type == 8)
                                    role.useItem(skill);

                                if (joinedSkill != null)
                                    new Toast(TipTexts.passThrough("习得组合技能:") + joinedSkill.getName(),
                                            -1L).run();

                            }
                        }

                        // Rebuilds the list labels after any dialog path that did not break early,
                        // so a newly learned skill shows the learned marker instead of its cost.
                        loadSkills();
                    }

                }
                break;
            default:
                break;
        }

        // Always returns false, whatever key was handled.
        return false;
    }
}
