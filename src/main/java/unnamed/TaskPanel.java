/*
 * Shows three tabs of task information: a main tab with a single entry whose key 5 plays the quest
 * hint dialogs, a side-task tab listing unnamed.GameScreen's tasks with a completion rate, and an
 * exploration tab listing pendingTasks padded to twelve rows. update builds the list and sums the
 * label widths; refreshTasks refills the list on each tab change and points tasks at the vector
 * whose elements match the rows. Key 5 opens the detail for the selected row, and paint draws the
 * tab bar, the highlight and the rate line.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import game.GameScreen;

public final class TaskPanel extends Widget
{
	private RowListBox taskList = null;
	private Vector tasks = new Vector();
	/**
	 * Sum of each tab label's width plus 3 px; paint uses it to spread the labels over the panel
	 * width.
	 */
	private int tabWidth = 0;
	private int tabIndex = 0;
	/**
	 * Number of side tasks whose trimmed body reads 已完成, counted in refreshTasks.
	 */
	private int doneCount = 0;

	private static final String[] tabNames = {
			TipTexts.passThrough("主线"),
			TipTexts.passThrough("支线"),
			TipTexts.passThrough("探索进度") };

	public TaskPanel()
	{
		super(GraphicsUtil.loadImage("/m_task.png"),
				GraphicsUtil.loadImage("/m_task_s.png"));
	}

	public final void update()
	{
		taskList = new RowListBox();
		taskList.x = 6;
		taskList.y = GraphicsUtil.fontHeight + 6;
		taskList.width = width - 12;
		// Height comes from game.GameScreen's logical screen height, less two text lines and 35
		// px.
		taskList.height = GameScreen.logicalHeight - 20 - 2 * GraphicsUtil.fontHeight - 15;

		// Three labels 24, 24 and 48 px wide give 27 + 27 + 51 = 105.
		for (int i = 0; i < tabNames.length; i++) {
			tabWidth += GraphicsUtil.measureText(tabNames[i]) + 3;
		}
		refreshTasks();

		addChild(taskList);
	}

	public final void paint(Graphics graphics, int x, int y)
	{
		GraphicsUtil.fillClipBand(graphics, 12893847, 9856877, x + 1, y - 3, width - 4, GraphicsUtil.fontHeight + 4);

		// Start offset of the selected label: 3 plus each earlier label's width and 3 px gap. For
		// tab 1 with the widths above that is 3 + 27 = 30, and on a 210 px panel 30 * 210 / 105 +
		// 3 = 63.
		int offset = 3;
		for (int before = 0; before < tabIndex; before++) {
			offset += GraphicsUtil.measureText(tabNames[before]) + 3;
		}
		// Maps the label's start offset by the full width, as the labels below are scaled.
		int indicatorX = offset * width / tabWidth + 3;
		graphics.setColor(4925464);
		graphics.drawRect(x + 3 + indicatorX - 2, y - 1, GraphicsUtil.measureText(tabNames[tabIndex]) + 4, GraphicsUtil.fontHeight + 1);
		graphics.setColor(16118217);
		graphics.fillRect(x + 3 + indicatorX - 1, y, GraphicsUtil.measureText(tabNames[tabIndex]) + 3, GraphicsUtil.fontHeight);
		graphics.setColor(7089727);

		// Each label gets the same scaled offset as the highlight, so the box lands under its
		// text.
		for (int tab = 0; tab < tabNames.length; tab++) {
			int tabOffset = 3;
			for (int before = 0; before < tab; before++) {
				tabOffset += GraphicsUtil.measureText(tabNames[before]) + 3;
			}
			int tabX = tabOffset * width / tabWidth + 3;
			graphics.drawString(tabNames[tab], x + tabX + 1, y, 20);
		}

		if (tabNames[tabIndex].equals(TipTexts.passThrough("支线"))) {
			// The side-task rate is out of nine: 4 done give 4 * 100 / 9 = 44 %. Children are
			// painted one text line lower to clear the rate line.
			Sprite.drawOutlinedText(graphics, 6639483, 16774873, TipTexts.passThrough("完成率：") + doneCount * 100 / 9 + " %", x + width - 6, y + GraphicsUtil.fontHeight + 6, 24);
			super.paintChildren(graphics, x, y + GraphicsUtil.fontHeight);
		} else if (tabNames[tabIndex].equals(TipTexts.passThrough("探索进度"))) {
			// The exploration rate counts found entries out of twelve, so 3 give 25 %.
			Sprite.drawOutlinedText(graphics, 6639483, 16774873, TipTexts.passThrough("完成率：") + unnamed.GameScreen.instance.pendingTasks.size() * 100 / 12 + " %", x + width - 6, y + GraphicsUtil.fontHeight + 6, 24);
			super.paintChildren(graphics, x, y + GraphicsUtil.fontHeight);
		} else {
			super.paintChildren(graphics, x, y);
		}
	}

	public final boolean handleKey(int key, int heldKey)
	{
		switch (key) {
		// Keys 4 and 6 step through the tabs with wrap-around and rebuild the list for the new
		// tab.
		case Canvas.KEY_NUM4:
			tabIndex--;
			if (tabIndex < 0) {
				tabIndex = tabNames.length - 1;
			}
			refreshTasks();
			break;

		case Canvas.KEY_NUM6:
			tabIndex++;
			if (tabIndex >= tabNames.length) {
				tabIndex = 0;
			}
			refreshTasks();
			break;

		case Canvas.KEY_NUM2:
			taskList.selectPrev();
			break;

		case Canvas.KEY_NUM8:
			taskList.selectNext();
			break;

		case Canvas.KEY_NUM5:
			String tab;
			if ((tab = tabNames[this.tabIndex]) != null)
				if (tab.equals(TipTexts.passThrough("主线"))) {
					// Each hint with opcode 1 becomes a MessageBox, shown one after another; other
					// opcodes are skipped.
					ActionNode[] npcs;
					if (((npcs = unnamed.GameScreen.instance.questHints) != null) && (npcs.length != 0)) {
						for (int j = 0; j < npcs.length; j++) {
							ActionNode npc;
							if ((npc = npcs[j]).opcode == 1) {
								Hero unit = unnamed.GameScreen.instance.scene.findActor(npc.index);

								// Bit 0x1 of targetId keeps the hint's own label and bit 0x2 its
								// own mode; otherwise they come from the actor found by index, or
								// "" and -1 when no actor is found.
								if ((npc.targetId & 0x1) == 0) {
									npc.label = (unit == null ? "" : unit.name);
								}
								if ((npc.targetId & 0x2) == 0) {
									npc.mode = (unit == null ? -1 : unit.originId);
								}

								// The sprite set is picked by mode; bit 0x8 of subMode picks the
								// flag passed to getAnimation, and the result gets loop count -1.
								SpriteSet animations = SpriteSet.load("h_r" + npc.mode);
								Animation animPlayer = null;
								if (animations != null) {
									if ((npc.subMode & 0x8) != 0)
										animPlayer = animations.getAnimation(npc.extra, true);
									else {
										animPlayer = animations.getAnimation(npc.extra, false);
									}
									animPlayer.setLoopCount(-1);
								}
								new MessageBox(npc.label, npc.name, animPlayer, npc.subMode).run();
							}
						}
					}
				}
				else if (tab.equals(TipTexts.passThrough("支线"))) {
					TaskEntry task;
					// Side-task detail stays up for 3000 ms, exploration detail for 2000 ms.
					if ((task = this.selectedTask()) != null) {
						String text;
						if ((text = task.getIndentedBody().trim()) != null)
							new PanelWindow(text, 3000L).run();
					}
				}
				else {
					TaskEntry task;
					if (tab.equals(TipTexts.passThrough("探索进度")) && (task = this.selectedTask()) != null) {
						String text;
						if ((text = task.getIndentedBody().trim()) != null) {
							new PanelWindow(text, 2000L).run();
						}
					}
				}
			break;
		}

		return false;
	}

	/**
	 * tasks is set to GameScreen's own vector, not a copy, so selectedTask reads the same entries
	 * the rows were built from; the main tab leaves tasks unchanged.
	 */
	private void refreshTasks()
	{
		taskList.clear();

		if (tabNames[tabIndex].equals(TipTexts.passThrough("主线"))) {
			taskList.addItem(TipTexts.passThrough("任务信息"), null);
		} else if (tabNames[tabIndex].equals(TipTexts.passThrough("支线"))) {
			tasks = unnamed.GameScreen.instance.tasks;
			// Reset before counting, so returning to this tab does not add to the old count.
			doneCount = 0;
			for (int i = 0; i < unnamed.GameScreen.instance.tasks.size(); i++) {
				TaskEntry task = (TaskEntry)unnamed.GameScreen.instance.tasks.elementAt(i);
				taskList.addItem(task.title, null);
				if (TipTexts.passThrough("已完成").equals(task.getIndentedBody().trim())) {
					doneCount++;
				}
			}
		} else if (tabNames[tabIndex].equals(TipTexts.passThrough("探索进度"))) {
			tasks = unnamed.GameScreen.instance.pendingTasks;
			for (int i = 0; i < unnamed.GameScreen.instance.pendingTasks.size(); i++) {
				TaskEntry task = (TaskEntry)unnamed.GameScreen.instance.pendingTasks.elementAt(i);
				taskList.addItem(task.title, null);
			}
			// Pad the list with placeholders for entries not yet discovered
			for (int i = 0; i < 12 - unnamed.GameScreen.instance.pendingTasks.size(); i++)
				taskList.addItem("???", null);
		}
		taskList.reset();
	}

	private TaskEntry selectedTask()
	{
		if ((tasks == null) || (tasks.size() == 0))
			return null;
		int index;
		// Indices past the vector, such as the ??? rows on the exploration tab, return null, so
		// key 5 does nothing there.
		if ((index = taskList.getSelected()) >= tasks.size())
			return null;
		return (TaskEntry)tasks.elementAt(index);
	}

	/**
	 * No resources to load; update builds the list and refreshTasks refills it.
	 */
	public final void show()
	{
	}

	public final void hide()
	{
	}
}
