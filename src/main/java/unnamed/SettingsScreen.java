package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Settings page of the title menu, hosted in a WidgetWindow: one row with the music volume
 * (GameResources.volumeIndex, shown by getVolumeName). 52/54 step the level, as in
 * SplashScreen.runVolumeMenu, and apply it at once; the window closes on -7.
 */
public final class SettingsScreen extends Widget
{

	public SettingsScreen()
	{
		super(TipTexts.passThrough("设置"));
	}

	public final void update()
	{
		this.list.x = 3;
		this.list.y = 3;
		this.list.width = this.width - 6;
		this.list.height = this.height - 6;
		this.refresh();
		this.addChild(this.list);
	}

	private void refresh()
	{
		this.list.clear();
		this.list.addItem(TipTexts.passThrough("音乐"), GameResources.getVolumeName(GameResources.volumeIndex));
	}

	public final void show()
	{
		this.refresh();
	}

	public final void hide()
	{
	}

	public final void paint(Graphics g, int x, int y)
	{
		this.paintChildren(g, x, y);
	}

	public final boolean handleKey(int key, int heldKey)
	{
		int count = GameResources.volumeLevels.length;
		switch (key) {
		case 52:
			// Adding count keeps the index non-negative; for example with 4 levels, stepping down
			// from 0 gives 3.
			this.setVolume((GameResources.volumeIndex - 1 + count) % count);
			break;
		case 54:
		// 53 steps up the same as 54.
		case 53:
			this.setVolume((GameResources.volumeIndex + 1) % count);
			break;
		}
		return false;
	}

	private void setVolume(int index)
	{
		// The index is stored before setVolume so that refresh shows the new level's name.
		GameResources.volumeIndex = index;
		GameResources.setVolume(index);
		this.refresh();
	}

	private ListBox list = new ListBox();
}
