/*
 * Shows the party inventory as a paged grid split into four category tabs, with a scrolling
 * description strip below it. update lays out the grid and strip from the widget's size, and
 * reloadItems fetches the current tab's list from GameScreen; paint relies on the step sizes that
 * update computes. Keys move focus between the tab row (selectMode 0) and the grid (selectMode 1).
 * tabIndex, selectedIndex and scrollRow are shared state that handleKey changes and paint reads.
 * Confirming an item opens a ChoiceDialog, and the chosen label decides whether a medicine is used
 * on party members or an entry is discarded from both the panel list and the inventory.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class BagPanel extends Widget // Bag screen with tabs for medicine, equipment, cultivation and special items.
{
	private Vector items=new Vector(); // Current category's items.
	private AutoScrollText infoPanel=new AutoScrollText(); // Description of the selected item.
	/**
	 * Height of the description strip: two text lines plus 10 pixels of padding. update subtracts
	 * it from the widget height before sizing the grid rows.
	 */
	private static int cellSize=GraphicsUtil.fontHeight*2+10;
	private int tabIndex=0;
	private int selectMode=0; // 0. choose tab; 1. choose item
	private int tabWidth=0;
	private int gridOffsetX=0;
	private int gridOffsetY=0;
	private int rows=4;
	private int columns=5;
	/**
	 * Distance between the origins of neighbouring cells, set by update.
	 */
	private int cellStepX=0;
	private int cellStepY=0;
	private int iconSize=25;
	/**
	 * Index of the first list row on screen; item i appears on visible row i/columns - scrollRow.
	 */
	private int scrollRow=0;
	/**
	 * Index into items of the focused cell, or -1 while focus is on the tab row; selectedItem
	 * bounds-checks it before use.
	 */
	private int selectedIndex=-1;
	private static final String[] tabNames={TipTexts.passThrough("\u836f"),TipTexts.passThrough("\u88c5\u5907"),TipTexts.passThrough("\u4fee\u70bc"),TipTexts.passThrough("\u7279\u6b8a")}; // Category labels: Medicine, Equipment, Cultivation, Special.
	private static String[] useOptions={TipTexts.passThrough("\u4f7f\u7528"),TipTexts.passThrough("\u4e22\u5f03"),TipTexts.passThrough("\u8fd4\u56de")}; // Item actions: Use, Discard, Back.
	private static String[] discardOptions={TipTexts.passThrough("\u8fd4\u56de"),TipTexts.passThrough("\u4e22\u5f03")}; // Item actions: Back, Discard.
	public BagPanel() // Loads the bag menu icons.
	{
		super(GraphicsUtil.loadImage("/m_bag.png"),GraphicsUtil.loadImage("/m_bag_s.png"));
	}
	
	public final void update() // Rebuilds grid cell positions and the info panel's text rectangle.
	{
		// The grid starts below the tab row: one text line plus ColorBar.COLOR_COUNT plus 3.
		int gridTop=GraphicsUtil.fontHeight+ColorBar.COLOR_COUNT+3;
		reloadItems();
		gridOffsetX=3;
		gridOffsetY=gridTop;
		// Splits the width minus its margins evenly over the columns, e.g. width 176 gives
		// (176-7)/5 = 33 per cell.
		cellStepX=(width-6-1)/columns;
		// Rows share the height left after the description strip, the tab row and
		// ColorBar.COLOR_COUNT.
		cellStepY=(height-cellSize-ColorBar.COLOR_COUNT-GraphicsUtil.fontHeight-1)/rows;
		// Moves gridTop past the grid, so the strip's top lies height-cellSize-fontHeight-1 below
		// the grid top.
		gridTop+=height-cellSize-GraphicsUtil.fontHeight-1;
		infoPanel.x=8;
		infoPanel.y=gridTop;
		infoPanel.width=width-6-11;
		infoPanel.height=cellSize-8;
		addChild(infoPanel);
		updateInfo();
		// The four tabs share the width minus 21; width 176 gives 38 each, and paint steps by
		// tabWidth+3 per tab.
		tabWidth=(width-21)/tabNames.length;
	}
	
	private void reloadItems() // Reloads the visible item/list state.
	{
		items.removeAllElements();
		// The source is chosen by comparing the current tab label with each category text, so the
		// labels here and in tabNames must stay identical; a tab that matches none keeps the
		// emptied list.
		if(tabNames[tabIndex].equals(TipTexts.passThrough("\u836f"))) // Medicine.
		{
			items=GameScreen.instance.getStatusItems();
		}
		else if(tabNames[tabIndex].equals(TipTexts.passThrough("\u88c5\u5907"))) // Equipment.
		{
			items=GameScreen.instance.getEquipmentItems();
			// Only the equipment list is sorted, via GraphicsUtil.sortByKey.
			GraphicsUtil.sortByKey(items);
		}
		else if(tabNames[tabIndex].equals(TipTexts.passThrough("\u4fee\u70bc"))) // Cultivation.
		{
			items=GameScreen.instance.getBattleItems();
		}
		else if(tabNames[tabIndex].equals(TipTexts.passThrough("\u7279\u6b8a"))) // Special.
		{
			items=GameScreen.instance.findItemsOfType(12);
		}
		// Keeps the description in step with the new list; while selectedIndex is -1 it is
		// cleared.
		updateInfo();
	}
	
	/**
	 * Draws the background, the tab row, the visible grid rows, a name tooltip for the selection,
	 * a scroll bar when needed and the description strip, then the child widgets.
	 */
	public final void paint(Graphics g,int sx,int sy)
	{
		g.setColor(0xe5e1b9);
		g.fillRect(sx+3+2,sy-6,width-9-1,height);
		GraphicsUtil.fillClipBand(g,0xe0bea5,0xbe9a8a,sx+1,sy-3,width-3-1,GraphicsUtil.fontHeight+4);
		g.setColor(0x4b2818);
		// Outline of the current tab; tab i starts at sx+3*(i+1)+tabWidth*i+3, the same step used
		// for the labels below.
		g.drawRect(sx+3*(tabIndex+1)+tabWidth*tabIndex+3,sy-2,tabWidth,GraphicsUtil.fontHeight+1);
		// The current tab is filled lighter while focus is on the tab row.
		if(selectMode==0)
		{
			g.setColor(0xf5f1c9);
		}
		else
		{
			g.setColor(0xe5e1b9);
		}
		g.fillRect(sx+3*(tabIndex+1)+tabWidth*tabIndex+4,sy-1,tabWidth-1,GraphicsUtil.fontHeight);
		g.setColor(0x6c2e3f);
		for(int i=0;i<tabNames.length;i++)
		{
			g.drawString(tabNames[i],sx+3+3*(i+1)+i*tabWidth+tabWidth/2,sy,Graphics.TOP|Graphics.HCENTER);
		}
		int rx=2,ry=0;
		int row,column;
		for(row=0;row<rows;row++)
		{
			for(column=0;column<columns;column++)
			{
				GraphicsUtil.drawBevelBox(g,sx+rx+gridOffsetX+cellStepX*column,sy+ry+gridOffsetY+cellStepY*row-1,GraphicsUtil.palette,iconSize,iconSize);
				// Cells show items shifted by scrollRow whole rows: with scrollRow 1, row 0 column
				// 2 shows item 7.
				int itemIndex=row*columns+column+scrollRow*columns;
				// Highlights the cell whose on-screen index matches the selection once the
				// scrolled-off rows are removed.
				if(selectedIndex-scrollRow*columns==columns*row+column)
				{
					GraphicsUtil.drawInsetTile(g,sx+rx+gridOffsetX+cellStepX*column+1,sy+ry+gridOffsetY+cellStepY*row,iconSize);
				}
				// Cells past the end of the list stay empty frames.
				if(itemIndex>=0&&itemIndex<items.size())
				{
					InventoryEntry entry=(InventoryEntry)items.elementAt(itemIndex);
					int iconX,iconY;
					iconX=sx+rx+gridOffsetX+cellStepX*column+iconSize/2-GameResources.itemIconSize/2;
					iconY=sy+ry+gridOffsetY+cellStepY*row+iconSize/2-GameResources.itemIconSize/2;
					// Draws the entry's level value at the icon position centred in the cell, then
					// its count in yellow digits at the lower right.
					GraphicsUtil.drawCounter(g,entry.item.level,iconX,iconY);
					GraphicsUtil.drawNumber(g,GameResources.yellowDigitsImage,entry.count,iconX+iconSize-5,iconY+iconSize-3,40);
				}
			}
		}
		InventoryEntry selected;
		if((selected=selectedItem())!=null&&selectedIndex!=-1)
		{
			// Tooltip anchor: the focused cell's left edge and top, using its on-screen row.
			int px=sx+rx+gridOffsetX+cellStepX*(selectedIndex%columns),py=sy+ry+gridOffsetY+cellStepY*((selectedIndex-scrollRow*columns)/columns);
			int tipAlign;
			// Rows above the last visible row anchor at the cell's bottom edge with BOTTOM; the
			// last visible row anchors at its top with TOP.
			if((selectedIndex-scrollRow*columns)/columns<rows-1)
			{
				tipAlign=Graphics.BOTTOM;
				py+=iconSize;
			}
			else
			{
				tipAlign=Graphics.TOP;
			}
			// The first three columns anchor with RIGHT and the last two with LEFT.
			if((selectedIndex-scrollRow*columns)%columns<columns-2)
			{
				tipAlign|=Graphics.RIGHT;
			}
			else
			{
				tipAlign|=Graphics.LEFT;
			}
			GraphicsUtil.drawTooltip(g,selected.item.getName(),px+iconSize/2,py,tipAlign);
		}
		boolean scroll;
		int page;
		// page is the number of list rows, rounded up. For example, 23 items give (23+4)/5 = 5
		// rows, which is more than 4, so the bar is drawn with range 4 at the selection's row.
		if((scroll=(page=(items.size()+columns-1)/columns)>rows))
		{
			GraphicsUtil.drawProgressBar(g,page-1,selectedIndex/columns,sx+rx+width-4-8,sy+ry+gridOffsetY,cellStepY*rows-2);
		}
		
		GraphicsUtil.drawTabBar(g,sx+4,sy+height-infoPanel.height-4,width-8,infoPanel.height);
		// Draws infoPanel, which update adds as a child.
		super.paintChildren(g,sx,sy);
	}
	public final boolean handleKey(int keyCode,int heldKey) // Handles navigation keys and runs the chosen item action.
	{
		// Every key press advances the description's scrolling, whatever the key.
		infoPanel.scroll();
		switch(keyCode)
		{
		case Canvas.KEY_NUM4: // left
			if(selectMode==0) // choose tab
			{
				// Wraps left from the first tab to the last. Switching tabs clears the selection
				// and the scroll before reloading.
				tabIndex=(tabIndex-1+tabNames.length)%tabNames.length;
				selectedIndex=-1;
				scrollRow=0;
				reloadItems();
			}
			else
			{
				if(selectedIndex>0)
				{
					selectedIndex--;
					// Moving left past the first visible cell scrolls up one row.
					if(selectedIndex<columns*scrollRow)
					{
						scrollRow--;
					}
					updateInfo();
				}
			}
			break;
		case Canvas.KEY_NUM6: // right
			if(selectMode==0) // choose tab
			{
				tabIndex=(tabIndex+1+tabNames.length)%tabNames.length;
				selectedIndex=-1;
				scrollRow=0;
				reloadItems();
			}
			else
			{
				// Stops at the last item; moving past the bottom visible row scrolls down one row.
				if(selectedIndex<items.size()-1)
				{
					selectedIndex++;
					if(selectedIndex>=columns*(scrollRow+rows))
					{
						scrollRow++;
					}
					updateInfo();
				}
			}
			break;
		case Canvas.KEY_NUM8: // down
			if(selectMode==0) // choose tab
			{
				// An empty tab keeps focus on the tab row; otherwise focus lands on the first
				// visible cell.
				if(items.size()!=0)
				{
					selectMode=1;
					selectedIndex=scrollRow*columns;
					updateInfo();
				}
			}
			else
			{
				// Moves one row down, or to the last item when a full row step would pass the end:
				// with 23 items, 20 goes to 22.
				if(selectedIndex+columns<items.size())
				{
					selectedIndex+=columns;
				}
				else
				{
					selectedIndex=items.size()-1;
				}
				// selectedIndex/columns is the list row; the grid scrolls when that row falls
				// below the visible rows.
				if(selectedIndex/columns>=rows+scrollRow)
				{
					scrollRow++;
				}
				updateInfo();
			}
			break;
		case Canvas.KEY_NUM2: // up
			if(selectMode==1)
			{
				// From the top list row, up returns focus to the tabs and clears the selection.
				if(selectedIndex<columns)
				{
					selectMode=0;
					selectedIndex=-1;
					updateInfo();
				}
				else if(selectedIndex>=columns)
				{
					selectedIndex-=columns;
					// Scrolls up when the new row lies above the first visible row.
					if(scrollRow>selectedIndex/columns)
					{
						scrollRow--;
					}
					updateInfo();
				}
			}
			break;
		// Leaves the grid and returns true; in tab mode it falls through and returns false.
		case -7: // back
			if(selectMode==1)
			{
				selectMode=0;
				selectedIndex=-1;
				updateInfo();
				return true;
			}
			break;
		case Canvas.KEY_NUM5: // ok
			if(selectMode==1)
			{
				if(items.size()==0)
				{
					break;
				}
				ChoiceDialog dialog;
				// Medicine offers Use, Discard and Back; the special tab opens nothing; the other
				// tabs offer Back and Discard.
				if(tabNames[tabIndex].equals(TipTexts.passThrough("\u836f"))) // medicine
				{
					dialog=new ChoiceDialog(useOptions,4,1,true);
				}
				else if(tabNames[tabIndex].equals(TipTexts.passThrough("\u7279\u6b8a"))) // special items have no actions
				{
					break;
				}
				else
				{
					dialog=new ChoiceDialog(discardOptions,4,1,true);
				}
				dialog.run();
				int choiceIndex=dialog.getResult();
				// Acts only when getResult is 0; the action then follows the chosen label, so Back
				// matches neither branch and does nothing.
				if(choiceIndex==0)
				{
					String sel=dialog.getSelectedText();
					if(sel.equals(TipTexts.passThrough("\u4f7f\u7528"))) // use
					{
						InventoryEntry selectedEquip=selectedItem();
						if(selectedEquip==null)
						{
							break;
						}
						ChoiceDialog select;
						// A medicine that is not single-target gets a one-entry All dialog;
						// otherwise each party member is listed with name, HP and MP on three
						// lines.
						if(!((Medicine)selectedEquip.item).singleTarget)
						{
							select=new ChoiceDialog(new String[]{TipTexts.passThrough("\u5168\u90e8")},4,1,true); // all
						}
						else
						{						
							String[] names=new String[GameScreen.instance.party.length];		
							for(int i=0;i<names.length;i++)
							{
								Hero pc=GameScreen.instance.party[i];
								names[i]=pc.name+"\n";
								names[i]+=TipTexts.passThrough("\u547d")+":"+pc.getHp()+"/"+pc.getMaxHp()+"\n";
								names[i]+=TipTexts.passThrough("\u6cd5")+":"+pc.getMp()+"/"+pc.getMaxMp();
							}
							select=new ChoiceDialog(names,4,1,true,true);
						}
						select.run();
						int selResult=select.getResult();
						// One use takes one from the count, however many heroes it reaches. An
						// entry that reaches zero leaves both the panel list and the inventory
						// before the effect is applied.
						if(selResult==0)
						{
							selectedEquip.count--;
							if(selectedEquip.count<=0)
							{
								items.removeElement(selectedEquip);
								GameScreen.instance.removeInventoryEntry(selectedEquip);
								updateInfo();
							}
							// All applies the medicine to every party member; otherwise the
							// dialog's selected index picks the hero from party.
							if(select.getSelectedText().equals(TipTexts.passThrough("\u5168\u90e8"))) // all
							{
								for(int i=0;i<GameScreen.instance.party.length;i++)
								{
									Hero pc=GameScreen.instance.party[i];
									((Medicine)selectedEquip.item).apply(pc);
								}
							}
							else
							{
								Hero pc=GameScreen.instance.party[select.getSelectedIndex()];
								((Medicine)selectedEquip.item).apply(pc);
							}
						}
					}
					else if(sel.equals(TipTexts.passThrough("\u4e22\u5f03"))) // discard
					{
						// Discard removes the whole entry from the panel list and the inventory,
						// whatever its count.
						if(selectedIndex>=0&&selectedIndex<items.size())
						{
							InventoryEntry selectedEquip=selectedItem();
							items.removeElement(selectedEquip);
							GameScreen.instance.removeInventoryEntry(selectedEquip);
							updateInfo();
						}
					}
				}
			}
			else
			{
				// OK on the tab row acts like down: it enters the grid at the first visible cell
				// if the list is not empty.
				if(items.size()>0)
				{
					selectMode=1;
					selectedIndex=scrollRow*columns;
					updateInfo();
				}
			}
			break;
		}
		// Only the back key pressed from the grid reports the key as consumed.
		return false;
	}
	
	private InventoryEntry selectedItem() // Returns the currently selected item, or null.
	{
		if(selectedIndex<0||selectedIndex>=items.size())
		{
			return null;
		}
		InventoryEntry selectedEntry=(InventoryEntry)items.elementAt(selectedIndex);
		return selectedEntry;
	}
	
	private void updateInfo() // Shows the selected item's description.
	{
		InventoryEntry selectedEntry;
		if((selectedEntry=selectedItem())!=null)
		{
			infoPanel.setText(selectedEntry.item.getDescription());
		}
		else
		{
			infoPanel.setText("");
		}
	}

	public final void show() // Reloads the current tab's items.
	{
		reloadItems();
	}
	public final void hide()
	{
		
	}
}
