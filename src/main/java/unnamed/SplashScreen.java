/*
 * Startup screen whose update() does all its work in one blocking call. It shows each splash image
 * for 2 s, then loads shared images and data tables while advancing a progress animation, and
 * sleeps out whatever remains of 2 s since loading began. Finally it clears the screen and runs
 * the volume picker until the player confirms. Drawing goes straight to
 * game.GameScreen.frameGraphics and is pushed with flushGraphics, so draw() has nothing to do.
 */
package unnamed;

import game.MainMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Screen
{

	public SplashScreen()
	{
		super(4);
	}
	
	public final void draw(Graphics canvas, int offsetX, int offsetY)
	{
		
	}
	
	public final boolean update()
	{
		// Frame source for the progress bar that drawProgress draws.
		SpriteSet spriteSet = SpriteSet.load("r92");
		Animation progressAnimation = spriteSet.getAnimation(0, false);
		// Images that fail to load are skipped with no delay.
		for (int index = 0; index < splashNames.length; index ++) {
			Image image = GraphicsUtil.loadImage("/" + splashNames[index] + ".png");
			if (image != null) {
				game.GameScreen.frameGraphics.setColor(0xFFFFFF);
				game.GameScreen.frameGraphics.fillRect(0, 0, game.GameScreen.screenWidth, game.GameScreen.screenHeight);
				game.GameScreen.frameGraphics.drawImage(image, game.GameScreen.centerX, game.GameScreen.centerY, Graphics.HCENTER | Graphics.VCENTER);
				// The share icon is drawn only under the first splash image, anchored at that
				// image's bottom-left corner.
				if (index == 0 && ScreenshotEditor.isJumpEnabled(MainMIDlet.instance)) {
					game.GameScreen.frameGraphics.drawImage(GameResources.shareIcon, game.GameScreen.centerX - image.getWidth() / 2, game.GameScreen.centerY + image.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
				}
				game.GameScreen.instance.flushGraphics();
				GraphicsUtil.sleep(2000L);
			}
		}
		// Loading time is measured from here for the padding further down.
		long startTime = System.currentTimeMillis();
		game.GameScreen.loadTip();
		// Progress moves through 10, 20, 30, 40, 60, 80 and 100 between loading steps, so the bar
		// advances only between calls, not during them.
		game.GameScreen.drawProgress(progressAnimation, 10);
		game.GameScreen.drawProgress(progressAnimation, 20);
		ResourceArchive archive;
		// Actor.dialogCornerImage is used later as the frame image of dialogs and panels, so it must
		// load before any of them open.
		Actor.dialogCornerImage = (archive = ResourceArchive.get("/c.pak")).getImage("/dialogcor.png");
		GameResources.digitsImage = archive.getImage("/num.png");
		GameResources.yellowDigitsImage = archive.getImage("/yellownum.png");
		// The result is discarded; if digitsImage is null this line throws, and loading stops
		// before anything depends on it.
		GameResources.digitsImage.getWidth();
		GameResources.bigDigitsImage = archive.getImage("/num_big.png");
		GameResources.bigGreenDigitsImage = archive.getImage("/num_big_g.png");
		GameResources.bigDigitsImage.getWidth();
		GameResources.arrowImage = archive.getImage("/arrow.png");
		GameResources.menuKeyImage = archive.getImage("/me.png");
		GameResources.serviceKeyImage = archive.getImage("/in.png");
		GameResources.backKeyImage = archive.getImage("/r.png");
		GameResources.okKeyImage = archive.getImage("/o.png");
		GameResources.panelCornerImage = archive.getImage("/tbgcor.png");
		GameResources.listCornerImage = archive.getImage("/listcor.png");
		GameResources.menuCornerImage = archive.getImage("/m_corner.png");
		game.GameScreen.drawProgress(progressAnimation, 30);
		GameResources.loadIndex();
		GameResources.loadShortTable("/stu.dat");
		GameResources.loadShortTable("/w.dat");
		game.GameScreen.drawProgress(progressAnimation, 40);
		GameResources.loadProps();
		game.GameScreen.drawProgress(progressAnimation, 60);
		GameResources.loadSpecialSkills();
		game.GameScreen.drawProgress(progressAnimation, 80);
		TipTexts.loadText();
		game.GameScreen.drawProgress(progressAnimation, 100);
		GraphicsUtil.sleep(1000L);
		// The speaker marker loads after the bar reaches 100, so its time also counts toward the 2
		// s below.
		GameResources.speakerMarker = new SkillSprite("rb");
		GameResources.speakerMarker.loadFrameSet();
		System.gc();
		GraphicsUtil.sleep(200L);
		long now = System.currentTimeMillis();
		// This is whatever remains of 2 s after startTime. If loading took 1500 ms the delay is
		// 500 ms; it turns negative once loading passes 2 s.
		long delay = startTime + 2000L - now;
		GraphicsUtil.sleep(delay);
		// Drops the loading tip and clears the frame so that the volume dialog opens on a blank
		// screen.
		game.GameScreen.tip = null;
		game.GameScreen.clearBackground(game.GameScreen.frameGraphics);
		game.GameScreen.instance.flushGraphics();
		//开机显示音乐窗口
		runVolumeMenu();
		return true;
	}
	
	//开机显示音乐窗口
	public static void runVolumeMenu() {
		// With fontHeight 12 this gives 14 * 2 + 6 = 34 px, and the window centres a box 100 px
		// wide.
		final int dialogHeight = (GraphicsUtil.fontHeight + 2) * 2 + 6;  // 计算对话框高度
		final int windowX = (game.GameScreen.screenWidth - 100) / 2;  // 窗口水平位置
		final int windowY = (game.GameScreen.screenHeight - dialogHeight) / 2;  // 窗口垂直位置
		int animationFrame = 0;  // 动画帧计数
		int currentChoice = GameResources.volumeIndex;  // 当前菜单选项
		String descriptionText = GameResources.getVolumeName(currentChoice);  // 选项描述文本
		final Graphics gfx = game.GameScreen.frameGraphics;  // 游戏屏幕图形上下文
		while (true) {
			animationFrame = (animationFrame + 1) % 20;  // 更新动画帧，保持在0-19之间
			final long frameStartTime = System.currentTimeMillis();  // 帧开始时间
			final int inputAction = game.GameScreen.consumeKey();  // 输入动作
			switch (inputAction) {
			case 52:  // 数字键4
				currentChoice = (currentChoice - 1 + GameResources.volumeLevels.length) % GameResources.volumeLevels.length;  // 选择上一个音量等级
				descriptionText = GameResources.getVolumeName(currentChoice);  // 更新描述文本
				break;
			case 53:  // 数字键5（确定）
				GameResources.volumeIndex = currentChoice;  // 保存当前音量选择
				GameResources.setVolume(currentChoice);  // 设置音量
				return;
			case 54:  // 数字键6
				currentChoice = (currentChoice + 1 + GameResources.volumeLevels.length) % GameResources.volumeLevels.length;  // 选择下一个音量等级
				descriptionText = GameResources.getVolumeName(currentChoice);  // 更新描述文本
				break;
			default:
				break;
			}
			int rowY = windowY + 3;  // 对话框内部Y坐标
			// Background, outline and cornered frame all start 15 px above the title row and are
			// sized for two text rows plus 24 px.
			GraphicsUtil.drawGradientButton(gfx, windowX - 4, rowY - 15, 105, GraphicsUtil.fontHeight * 2 + 24);// 绘制菜单背景
			
			GraphicsUtil.drawFrame(gfx, windowX - 4, rowY - 15, 105, GraphicsUtil.fontHeight * 2 + 23);// 绘制菜单外框
			
			GraphicsUtil.drawCorneredFrame(gfx, Actor.dialogCornerImage, windowX - 4, rowY - 15, 106, GraphicsUtil.fontHeight * 2 + 24);// 绘制菜单边框
			
			gfx.setColor(0xAC7D95);  // 标题栏背景色
			gfx.fillRect(windowX + 1, rowY - 1, 94, GraphicsUtil.fontHeight + 2);  // 绘制标题栏
			gfx.setColor(0x7E619D);  // 标题栏阴影色
			gfx.fillRect(windowX + 100 - 5, rowY, 1, GraphicsUtil.fontHeight + 2);  // 绘制右侧阴影线
			gfx.fillRect(windowX + 2, rowY + GraphicsUtil.fontHeight + 1, 93, 1);  // 绘制底部阴影线
			// 标题
			Sprite.drawOutlinedText(gfx, 0, 0xFFFFFF, TipTexts.passThrough("音乐"), windowX + 50, rowY, Graphics.HCENTER | Graphics.TOP);  // 绘制带轮廓的文本
			rowY += GraphicsUtil.fontHeight + 2;  // 更新Y坐标
			// 第二行显示当前选项
			Sprite.drawOutlinedText(gfx, 0, 0xFDCA67, descriptionText, windowX + 50, rowY, Graphics.HCENTER | Graphics.TOP);  // 绘制带轮廓的文本
			final int arrowY = rowY + GraphicsUtil.fontHeight / 2 + 1;
			// dx runs 0..4 over the 20-frame cycle, so each arrow drifts outward by up to 4 px and
			// then jumps back.
			final int dx = animationFrame / 4;
			// 绘制左右箭头指示
			GraphicsUtil.drawImage(gfx, GameResources.arrowImage, 0, windowX + 3 + 5 - dx, arrowY, Graphics.VCENTER | Graphics.LEFT);  // 左箭头
			GraphicsUtil.drawImage(gfx, GameResources.arrowImage, 2, windowX + 100 - 3 - 5 + dx, arrowY, Graphics.VCENTER | Graphics.RIGHT);  // 右箭头
			game.GameScreen.instance.flushGraphics();  // 刷新图形
			final long elapsedTime = System.currentTimeMillis() - frameStartTime;  // 计算帧耗时
			// If a frame took 40 ms, sleepTime is -7 and the max() still sleeps 5 ms.
			final long sleepTime = 33L - elapsedTime;  // 计算需要休眠的时间
			GraphicsUtil.sleep(Math.max(5L, sleepTime));  // 休眠以控制帧率
		}
	}
	
	
	/**
	 * Loaded as /startup.png and /logo1.png and shown in this order.
	 */
	private static String[] splashNames = new String[]{"startup", "logo1"};
}
