/*
 * Shows a six-entry list of system actions and runs the chosen one when OK is pressed. The actions
 * are saving when the current scene allows it, loading a save into GameScreen, returning to the
 * title, volume settings, a help text in a window, and a shop window. update creates the list, so
 * it must run before handleKey. Entries are identified by their label text, so the labels in
 * update and handleKey must match. Load and back-to-title set a flag on GameScreen and return
 * true; every other key path returns false.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SystemMenu extends Widget // System menu with shop, save, load, music, help and back-to-title entries.
{
	private ListBox menu=null;
	public SystemMenu() // Loads the system menu icons.
	{		
		super(GraphicsUtil.loadImage("/m_system.png"),GraphicsUtil.loadImage("/m_system_s.png"));
	}
	
	public final void update() // Builds the menu entries.
	{
		// Each call builds a fresh list box sized to the widget with a 3-pixel margin and adds it
		// as a child.
		menu=new ListBox(0xdbbd97,0x34225c,0x4a2a03,0xfff6d9);
		menu.x=3;
		menu.y=3;
		menu.width=width-6;
		menu.height=height-6;
		menu.addItem(TipTexts.passThrough("\u5546\u5e97"),null); // shop
		menu.addItem(TipTexts.passThrough("\u5b58\u6863"),null); // save
		menu.addItem(TipTexts.passThrough("\u8bfb\u6863"),null); // load
		menu.addItem(TipTexts.passThrough("\u97f3\u4e50"),null); // music
		menu.addItem(TipTexts.passThrough("\u5e7b\u795e\u5f55\u8be6\u89e3"),null); // spirit record help
		menu.addItem(TipTexts.passThrough("\u8fd4\u56de\u6807\u9898"),null); // back to title
		addChild(menu);
	}
	
	public final void paint(Graphics g,int sx,int sy)
	{
		super.paintChildren(g,sx,sy);
	}
	
	public final void show()
	{
		
	}
	
	public final boolean handleKey(int keyCode,int heldKey) // Handles navigation keys and opens the related screen for the key action.
	{
		switch(keyCode)
		{
		case Canvas.KEY_NUM2: // up
			menu.selectPrev();
			break;
		case Canvas.KEY_NUM8: // down
			menu.selectNext();
			break;
		case Canvas.KEY_NUM5: // ok
			String str;
			if((str=menu.getSelectedItem())!=null)
			{
				if(str.equals(TipTexts.passThrough("\u5b58\u6863"))) // save
				{
					// Save, load and back-to-title each ask ChoiceDialog.confirm first and do
					// nothing if it is declined.
					if(ChoiceDialog.confirm(true))
					{
						// Scenes with canSave false refuse to save and show a two-second toast
						// instead.
						if(!GameScreen.instance.scene.canSave)
						{
							new Toast(TipTexts.passThrough("\u672c\u5730\u56fe\u65e0\u6cd5\u5b58\u6863!"),2000L).run();
						}
						else
						{
							GameResources.saveGame(GameScreen.instance);
							new Toast(TipTexts.passThrough("\u5b58\u6863\u6210\u529f!"),2000L).run();
						}
					}
				}
				else if(str.equals(TipTexts.passThrough("\u8bfb\u6863"))) // load
				{	
					if(ChoiceDialog.confirm(true))
					{
						SaveData save=GameResources.loadGame();
						if(save!=null)
						{
							// Applies the loaded state and sets reloadPending for GameScreen to
							// act on; returning true reports the key as consumed.
							GameScreen.instance.loadSaveState(save);
							GameScreen.instance.reloadPending=true;
							return true;
						}
						else
						{
							// With no save data, a two-second toast is shown instead.
							new Toast(TipTexts.passThrough("\u65e0\u5b58\u6863!"),2000L).run();
						}
					}
				}
				else if(str.equals(TipTexts.passThrough("\u8fd4\u56de\u6807\u9898"))) // back to title
				{
					if(ChoiceDialog.confirm(true))
					{
						GameScreen.instance.abortRequested=true;
						return true;
					}
				}
				else if(str.equals(TipTexts.passThrough("\u97f3\u4e50"))) // music
				{
					SplashScreen.runVolumeMenu();
				}
				else if(str.equals(TipTexts.passThrough("\u5e7b\u795e\u5f55\u8be6\u89e3"))) // spirit record help
				{
					// The help text is read from the /help2.dat resource and shown in a window
					// inset 2 pixels from the screen sides, starting 17 below GameScreen.offsetY.
					String msg=GraphicsUtil.readStringResource("/help2.dat");
					MessageDialog dlg=new MessageDialog(TipTexts.passThrough("\u5e2e\u52a9"),msg);
					WidgetWindow box=new WidgetWindow(dlg,game.GameScreen.offsetX+2,game.GameScreen.offsetY+20-3,game.GameScreen.logicalWidth-4,game.GameScreen.logicalHeight-20+3);
					box.run();
				}
				else if(str.equals(TipTexts.passThrough("\u5546\u5e97"))) // shop
				{
					TradeScreen shop=new TradeScreen(ServiceMenu.itemCodes);
					WidgetWindow shopWindow=new WidgetWindow(shop,game.GameScreen.offsetX,game.GameScreen.offsetY+20,game.GameScreen.logicalWidth,game.GameScreen.logicalHeight-20-3);
					// The shop window reuses this widget's window background, with
					// setBackgroundOffset(18).
					shopWindow.background=window.background;
					shopWindow.setBackgroundOffset(18);
					shopWindow.run();
				}
				break;
			}
			break;
		}
		return false;
	}
	
	public final void hide()
	{
		
	}
}
