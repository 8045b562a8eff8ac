/*
 * Runs a turn-based battle between the party and a set of enemies, from setup to the result
 * screen. show() saves each member's map pose, frees the map, places both sides, seeds turn order
 * and rage, and loads the battle images. The caller then calls update() again and again: it
 * settles victory, defeat or a requested escape, or else lets the first living unit in turnOrder
 * with full rage act. Enemies act through their aiType and party members through a rotary menu and
 * a target cursor. Attacks, skills and items each run their own blocking frame loop that advances
 * every actor, redraws and paces frames to about 33 ms, and they wait for the floating badges in
 * effects and the sparks in hitActors to drain. hide() restores the party and rebuilds the map, so
 * this object must not run again after it.
 */
package unnamed;

import game.GameScreen;
import game.MainMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends Screen; drawAtPosition, posX and posY used below are inherited from it.
 */
public final class BattleScene extends Screen {
    /**
     * Party slots sit on the right of the field, enemies on the left. For a 240x320 screen:
     * partyBaseX = 168 + 16 = 184 and partySpacingY = (320 - 138 - 81) / 2 = 50, so the slots are
     * (184,138), (208,188) and (184,238). The 81 is the height of the bottom panel drawn by
     * drawPanel.
     */
    private static int partyBaseX = GameScreen.screenWidth * 7 / 10 + 16;
    /**
     * Both sides share this top row; enemyBaseY copies it.
     */
    private static int partyBaseY = 138;
    private static int partySpacingY = (GameScreen.screenHeight - partyBaseY - 81) / 2;
    /**
     * partySlots[1] doubles as the middle row: a lone party member takes its y (with slot 0's x),
     * and a lone enemy also stands at its y. The table has three entries, so show() places at most
     * three members by index.
     */
    private static int[][] partySlots = {{partyBaseX, partyBaseY}, {partyBaseX + GameScreen.screenWidth / 10, partyBaseY + partySpacingY},
            {partyBaseX, partyBaseY + 2 * partySpacingY}};
    /**
     * Hero slots alternate between two columns a fifth of the width apart. For a 240x320 screen:
     * enemyBaseX = 96 - 16 = 80 and enemySpacingY = 101 / 3 = 33, giving (32,138), (80,171),
     * (32,204) and (80,237).
     */
    private static int enemyBaseX = (GameScreen.screenWidth << 1) / 5 - 16;
    private static int enemyBaseY = partyBaseY;
    private static int enemySpacingY = (GameScreen.screenHeight - partyBaseY - 81) / 3;
    /**
     * Four entries: placeEnemies reads slots 1 and 2 for two enemies and slots 0 to 3 by index for
     * three or more, so the layout covers up to four enemies.
     */
    private static int[][] enemySlots = {{enemyBaseX - GameScreen.screenWidth / 5, enemyBaseY},
            {enemyBaseX, enemyBaseY + enemySpacingY},
            {enemyBaseX - GameScreen.screenWidth / 5, enemyBaseY + 2 * enemySpacingY},
            {enemyBaseX, enemyBaseY + 3 * enemySpacingY}};
    /**
     * Item ids offered by the TradeScreen opened from the menuLabels[2] entry; visiting it never
     * ends the turn.
     */
    private static int[] shopItems = {2, 4, 6, 8, 10, 12, 14, 15, 16, 19, 22, 24, 27, 28};
    /**
     * x and y of party[0] before the battle; hide() puts every member back on this single point.
     */
    private int[] savedPosition = new int[2];
    /**
     * Per-member resName, animation id, frame index and flip taken in show(), indexed like party,
     * so hide() can reload each member's map frame set and pose.
     */
    private String[] savedResNames = null;
    private int[] savedAnimationIds = null;
    private int[] savedFrameIndexes = null;
    private boolean[] savedFlips = null;
    /**
     * Facing of party[0] saved by show(); hide() applies it to every member.
     */
    private int savedFacing = 2;
    private Enemy[] enemies = null;
    private Hero[] party = null;
    /**
     * Small face images for the side slots of the bottom panel, one per party index; a missing
     * entry leaves the box empty.
     */
    private Image[] headImages = null;
    /**
     * Larger /player<id>.png images shown on the active member's card in drawActiveSlot; their
     * widths also size that card and the single-member layout.
     */
    private Image[] playerImages = null;
    /**
     * Portrait shown during a party turn; selectTargets saves it and puts it back on confirm or
     * cancel.
     */
    private Image currentPortrait = null;
    /**
     * Six element icons loaded in loadResources, index 0 being /none.png.
     */
    private Image[] elementIcons = null;
    /**
     * Index into elementIcons taken from an enemy's getRank() while it acts or is targeted; -1
     * means no icon in the top bar.
     */
    private int currentElement = -1;
    /**
     * Edge in pixels of a head box in the panel; rows there are spaced by slotSize / 2 + 2 = 14.
     */
    private int slotSize = 25;
    private Image critDigits = null;
    private Image pointer = null;
    /**
     * Every party member followed by every enemy, sorted by speed and then shuffled; nextReadyUnit
     * scans it front to back, so an earlier entry acts first when several have full rage.
     */
    private Hero[] turnOrder = null;
    /**
     * Slot of the unit last given an item. Enemy action 1 aims at it once and then resets it to -1.
     */
    private short lastTargetId = -1;
    /**
     * Selects /bg<bgNo>.png; a missing image falls back to /bg0.png.
     */
    private int bgNo = 0;
    private int battleMusic = 0;
    /**
     * Music id playing when the battle opened, restored by hide().
     */
    private int previousMusic = 0;
    /**
     * When false, the menuLabels[3] entry only shows a toast and the menu stays open.
     */
    private boolean canFlee = true;
    /**
     * When false, a defeat that is not rescued sets GameScreen.instance.abortRequested; when true
     * a notice is shown and the defeat ends the battle normally.
     */
    private boolean canLose = false;
    private Image menuBackground = null;
    private Image background = null;
    /**
     * Set by playSkill for the length of its animation; while true, draw fills the field black
     * instead of drawing the background.
     */
    private boolean fullScreenEffect = false;
    private SpriteSet hitSprites = null;
    private SpriteSet deathSprites = null;
    private SpriteSet counterSprites = null;
    /**
     * Set by the menuLabels[3] entry and cleared by the next update(), which rolls the escape
     * there.
     */
    private boolean fleeRequested = false;
    /**
     * 1 after a win, 2 after a defeat, 3 after a successful escape; public so the caller can read
     * the outcome.
     */
    public int battleResult = 1;
    /**
     * Counts key-frame hits in the current action; update() zeroes it each call, counters reset
     * it, and draw shows it only above 1.
     */
    private int comboCount = 0;
    /**
     * Floating StatBadge numbers and text; updateEffects removes each one once its bounce settles,
     * and waitForEffects blocks until the vector is empty.
     */
    private Vector effects = new Vector<>();
    /**
     * Short SkillSprite hit sparks; updateHitSprites drops each one when its animation goes idle.
     */
    private Vector hitActors = new Vector<>();
    /**
     * Top-bar text; when it equals a party member's name, drawTopBar shows that member's portrait
     * image instead of the text.
     */
    private String statusText = null;
    private RotaryMenu menu = null;
    /**
     * Seven status icons z0 to z6; a party sprite with statusType n in 1..7 shows statusIcons[n -
     * 1].
     */
    private Image[] statusIcons = null;
    /**
     * Party member drawn as the large card in the panel and marked by menuArrow while the menu is
     * visible; starts as party[0] and changes when a member's turn begins.
     */
    private Hero activeUnit = null;
    private Image menuArrow = null;
    /**
     * Shared animation tick from 0 to 14; divided by 5 it gives a 0 to 2 pixel bob for status
     * icons and the menu arrow.
     */
    private static int frameCounter;
    /**
     * Cleared while a strike runs so the acting unit's rage bar is hidden; other units keep
     * theirs.
     */
    private static boolean showRageBars;
    /**
     * drawPanel draws only while this is true; every assignment in this class sets it to true.
     */
    public static boolean panelDirty;
    /**
     * Bevel colours for the active member's card.
     */
    private static final int[] activeSlotColors;
    /**
     * Bevel colours for the head box of a member who is not active.
     */
    private static final int[] sideSlotColors;
    /**
     * Unit whose turn update() is running; waitForActors keeps every other unit's rage rising
     * around it, and draw hides its rage bar while showRageBars is false.
     */
    private Hero actingUnit = null;
    /**
     * Label of the extra menu entry; handleMenuSelection matches it to kill every living enemy
     * when ServiceMenu.buyItem(8) succeeds.
     */
    private static String breakLabel;
    /**
     * Six labels in menu order, passed to RotaryMenu together with icons i0 to i5;
     * handleMenuSelection dispatches by comparing the label text, not the index.
     */
    private static String[] menuLabels;
    /**
     * Units under the target cursor, or null; drawPanel puts corner marks on any party slot found
     * in it.
     */
    private static Hero[] targetsHighlight;
    /**
     * Pointer bob counter from 0 to 19; divided by 5 it moves the target pointer 0 to 3 pixels.
     */
    private int pointerTick = 0;
    /**
     * Width of each experience meter on the result screen; a logical width of 240 gives 240 / 3 -
     * 15 = 65.
     */
    private static int expBarWidth;
    /**
     * Head of the linked draw list built by refreshSpriteList.
     */
    private MapObject spriteHead = null;
    /**
     * While true, refreshSpriteList rebuilds the draw list on each draw; it starts true so the
     * first draw builds it, and update() clears it after each turn.
     */
    private boolean resortSprites = true;

    static {
        int[] slotColors = {8025733, 8025733, 8025733};
        frameCounter = 0;
        showRageBars = true;
        panelDirty = true;
        activeSlotColors = new int[]{5515553, 11573142, 16707004};
        sideSlotColors = new int[]{16443052, 5515553, 16511958};
        // The labels go through TipTexts.passThrough here and again at each comparison in
        // handleMenuSelection, so both sides of the match agree.
        breakLabel = TipTexts.passThrough("破");
        menuLabels = new String[]{TipTexts.passThrough("攻击"), TipTexts.passThrough("防御"), TipTexts.passThrough("商店"), TipTexts.passThrough("逃跑"), TipTexts.passThrough("物品"), TipTexts.passThrough("技能")};
        targetsHighlight = null;
        expBarWidth = GameScreen.logicalWidth / 3 - 15;
    }

    /**
     * enemies are the opposing side; the party comes from GameScreen.instance in show().
     */
    public BattleScene(Enemy[] enemies, int bgNo, int battleMusic, boolean canFlee, boolean canLose) {
        super(3);
        // Only the arguments are kept here; images, units and turn order are set up in show().
        this.enemies = enemies;
        this.bgNo = bgNo;
        this.battleMusic = battleMusic;
        this.canFlee = canFlee;
        this.canLose = canLose;
    }

    public final void show() {
        super.show();
        // Frame 0 of sprite set r92 is drawn as the loading bar at each drawProgress step from 10
        // to 100.
        Animation progress = SpriteSet.load("r92").getAnimation(0, false);
        unnamed.GameScreen.instance.inBattle = true;
        // With the sleep at the end, loading lasts at least 2000 ms: a load that took 700 ms
        // sleeps the remaining 1300 ms.
        long startMillis = System.currentTimeMillis();
        GameScreen.loadTip();
        GraphicsUtil.fadeOut(GameScreen.frameGraphics, GameScreen.instance);
        GameMap scene = unnamed.GameScreen.instance.scene;
        // The map must be saved before scene.release() changes it, since hide() reloads it through
        // mapId.
        unnamed.GameScreen.instance.saveCurrentMapData();
        GameScreen.drawProgress(progress, 10);
        // The map is freed while the battle runs; hide() rebuilds it from the saved data and calls
        // reloadImages().
        scene.release();
        scene.unloadImages();
        GameScreen.drawProgress(progress, 20);
        Hero[] party = unnamed.GameScreen.instance.party;
        // Only party[0]'s position and facing are saved, not each member's.
        this.savedPosition[0] = party[0].x;
        this.savedPosition[1] = party[0].y;
        this.savedFacing = party[0].getFacing();
        this.savedAnimationIds = new int[party.length];
        this.savedFrameIndexes = new int[party.length];
        this.savedFlips = new boolean[party.length];
        this.savedResNames = new String[party.length];
        // Each member's map pose and resource name are recorded before show() changes portraits,
        // frame sets and positions.
        for (int i = 0; i < party.length; i++) {
            SkillSprite actor = party[i];
            this.savedAnimationIds[i] = actor.currentAnimation;
            this.savedFrameIndexes[i] = actor.getFrameIndex();
            // A member without a player counts as not flipped.
            this.savedFlips[i] = actor.player == null ? false : actor.player.isFlipped();
            this.savedResNames[i] = actor.resName;
        }
        // this.party is the same array as GameScreen.instance.party, so every change made in
        // battle acts on the real party.
        this.party = unnamed.GameScreen.instance.party;
        this.activeUnit = this.party[0];
        this.headImages = new Image[this.party.length];
        this.playerImages = new Image[this.party.length];
        for (int i = 0; i < this.party.length; i++) {
            Hero unit = this.party[i];
            // While game variable 110 is 0, party[0] uses /name4.png as its portrait; every other
            // case loads /name<id>.png.
            if (unnamed.GameScreen.instance.getVariable(110) == 0 && i == 0) {
                unit.portrait = GraphicsUtil.loadImage("/name4.png");
            } else {
                unit.portrait = GraphicsUtil.loadImage("/name" + unit.id + ".png");
            }
            this.playerImages[i] = GraphicsUtil.loadImage("/player" + unit.id + ".png");
            this.headImages[i] = unit.loadHeadImage();
            // With pendingCutscene set, party[0] swaps to frame set r0_<id> for the battle; hide()
            // later gives it r87.
            if (unnamed.GameScreen.pendingCutscene && i == 0) {
                unit.setFrameSet(SpriteSet.load("r0_" + unit.id));
                unit.refreshAppearance();
            }
            // A lone member takes slot 0's x and slot 1's y, for 240x320 the point (184,188);
            // otherwise member i takes slot i.
            if (this.party.length == 1) {
                unit.x = partySlots[0][0];
                unit.y = partySlots[1][1];
            } else {
                unit.x = partySlots[i][0];
                unit.y = partySlots[i][1];
            }
            // Every unit starts with status 2 and facing 1 (towards the enemies) and with no status
            // effect.
            unit.playAnim(2, true);
            unit.setFacing(1);
            unit.clearStatusEffect();
        }
        GameScreen.drawProgress(progress, 30);
        // Enemies get frame sets and positions before refreshSpriteList links them into the draw
        // list.
        placeEnemies();
        GameScreen.drawProgress(progress, 40);
        refreshSpriteList();
        GameScreen.drawProgress(progress, 50);
        // Turn order must be built after the party and the enemies are placed, because it resets and then
        // seeds rage.
        buildTurnOrder();
        // Must follow buildTurnOrder, which overwrites every rage value; a member holding prop
        // 1005 then keeps rage 100 instead of its seeded value.
        applyStartBuffs(this.party);
        GameScreen.drawProgress(progress, 60);
        // Battle images, sprite sets and the RotaryMenu are created only after the units are
        // placed.
        loadResources();
        GameScreen.drawProgress(progress, 100);
        GraphicsUtil.sleep(startMillis + 2000L - System.currentTimeMillis());
        // Read before the battle music starts, so it still names the track that was playing.
        this.previousMusic = GameResources.currentMidi;
        GameResources.playMusic(this.battleMusic, -1, GameResources.volumeIndex);
        // Forces the first draw to paint the bottom panel.
        panelDirty = true;
        GameScreen.tip = null;
    }

    /**
     * Sets rage to 100 for each unit whose inventory holds prop 1005.
     */
    private static void applyStartBuffs(Hero[] units) {
        for (int i = 0; i < units.length; i++) {
            Hero unit = units[i];
            if (unit.hasInInventory(GameResources.findPropById(1005))) {
                unit.setRage(100);
            }
        }
    }

    /**
     * Builds turnOrder by speed-sorted insertion, then length / 2 random swaps, then rage seeded
     * by position. With six units there are 3 swaps (a swap may pick the same slot twice) and rage
     * goes 50, 45, 40, 35, 30, 25, so an earlier entry fills its rage sooner. An eleventh entry
     * would get 0 and a twelfth -5.
     */
    private void buildTurnOrder() {
        this.turnOrder = new Hero[this.party.length + this.enemies.length];
        int count = 0;
        for (int i = 0; i < this.party.length; i++) {
            // Rage is cleared here and set again below, so any rage held before the battle is
            // lost.
            this.party[i].clearRage();
            insertBySpeed(this.turnOrder, count, this.party[i]);
            count++;
        }
        for (int i = 0; i < this.enemies.length; i++) {
            this.enemies[i].clearRage();
            insertBySpeed(this.turnOrder, count, this.enemies[i]);
            count++;
        }
        for (int i = 0; i < this.turnOrder.length / 2; i++) {
            int first = GraphicsUtil.randomInt(this.turnOrder.length);
            int second = GraphicsUtil.randomInt(this.turnOrder.length);
            Hero unit = this.turnOrder[first];
            this.turnOrder[first] = this.turnOrder[second];
            this.turnOrder[second] = unit;
        }
        for (int i = 0; i < this.turnOrder.length; i++) {
            this.turnOrder[i].setRage(50 - i * 5);
        }
    }

    // Inserts the unit among the first count entries, faster units first.
    private static void insertBySpeed(Hero[] order, int count, Hero unit) {
        // A full array or a null unit is skipped, leaving that entry empty.
        if (count >= order.length || unit == null) {
            return;
        }
        if (count == 0) {
            order[0] = unit;
            return;
        }
        // The first slower entry is shifted right together with everything after it: [9, 5] with a
        // new speed of 7 becomes [9, 7, 5]. Equal speeds do not pass each other, so the unit
        // inserted earlier stays ahead.
        for (int i = 0; i < count; i++) {
            if (unit.getTotalSpeed() > order[i].getTotalSpeed()) {
                for (int j = count; j > i; j--) {
                    order[j] = order[j - 1];
                }
                order[i] = unit;
                return;
            }
        }
        // No slower entry was found, so the unit goes last.
        order[count] = unit;
    }

    /**
     * Loads the battle's images, sprite sets and rotary menu; show() calls it once all units are
     * placed.
     */
    private void loadResources() {
        this.critDigits = GraphicsUtil.loadImage("/bo.png");
        this.menuBackground = GraphicsUtil.loadImage("/bg.png");
        this.background = GraphicsUtil.loadImage("/bg" + this.bgNo + ".png");
        if (this.background == null) {
            this.background = GraphicsUtil.loadImage("/bg0.png");
        }
        // Hit sparks, the death overlay for enemies without animation 4, and the counter flash.
        this.hitSprites = SpriteSet.load("hit");
        this.deathSprites = SpriteSet.load("r_die");
        this.counterSprites = SpriteSet.load("counter");
        SpriteSet.load("return");
        GraphicsUtil.loadImage("/dialogbg.png");
        // The pointer, status icons, menu icons and menu label images come from the /battle.pak
        // archive.
        ResourceArchive file = ResourceArchive.get("/battle.pak");
        this.pointer = file.getImage("/pointer.png");
        this.statusIcons = new Image[7];
        for (int i = 0; i < this.statusIcons.length; i++) {
            this.statusIcons[i] = file.getImage("z" + i + ".png");
        }
        Image[] icons = new Image[6];
        Image[] selectedIcons = new Image[6];
        Image[] labelImages = new Image[7];
        // Icons i0 to i5, selected icons i0_s to i5_s and label images m0 to m5 share one index;
        // m6 is loaded on its own after the loop.
        for (int i = 0; i < icons.length; i++) {
            icons[i] = file.getImage("i" + i + ".png");
            selectedIcons[i] = file.getImage("i" + i + "_s.png");
            labelImages[i] = file.getImage("m" + i + ".png");
        }
        labelImages[6] = file.getImage("m6.png");
        Image menuImage = file.getImage("bm0.png");
        this.menuArrow = file.getImage("barrow.png");
        // The menu's radius is half of bm0's width minus two icon widths: a 120-pixel menu with
        // 24-pixel icons gives (120 - 48) / 2 = 36.
        this.menu = new RotaryMenu(GameScreen.centerX, GameScreen.centerY, (menuImage.getWidth() - 2 * icons[0].getWidth()) / 2, icons, selectedIcons, menuLabels, menuImage, breakLabel, labelImages, this.menuArrow);
        // Icons by element index from getRank(): 0 none, then gold, wood, water, fire and soil,
        // matching the file names.
        this.elementIcons = new Image[6];
        this.elementIcons[0] = GraphicsUtil.loadImage("/none.png");
        this.elementIcons[1] = GraphicsUtil.loadImage("/gold.png");
        this.elementIcons[2] = GraphicsUtil.loadImage("/wood.png");
        this.elementIcons[3] = GraphicsUtil.loadImage("/water.png");
        this.elementIcons[4] = GraphicsUtil.loadImage("/fire.png");
        this.elementIcons[5] = GraphicsUtil.loadImage("/soil.png");
    }

    /**
     * Places the enemies and gives later enemies that share a resName the equipment of an earlier
     * one.
     */
    private void placeEnemies() {
        for (int i = 0; i < this.enemies.length; i++) {
            Enemy enemy = this.enemies[i];
            // Any earlier enemy with the same resName lends its frame set, so one sprite set is
            // loaded per resName.
            for (int j = 0; j < i; j++) {
                if (this.enemies[j].resName.equals(enemy.resName)) {
                    enemy.setFrameSet(this.enemies[j].getFrameSet());
                }
            }
            // Only an enemy left without a shared frame set loads its own.
            if (enemy.getFrameSet() == null) {
                enemy.loadFrameSet();
            }
            enemy.setAnimation(0);
            // A single enemy stands midway between enemy slots 1 and 2 on x (+ binds before >>, so
            // with the example layout (80 + 32) >> 1 = 56), on the middle party row.
            if (this.enemies.length == 1) {
                enemy.x = enemySlots[1][0] + enemySlots[2][0] >> 1;
                enemy.y = partySlots[1][1];
            } else if (this.enemies.length <= 2) {
                enemy.x = enemySlots[i + 1][0];
                enemy.y = enemySlots[i + 1][1];
            } else {
                enemy.x = enemySlots[i][0];
                enemy.y = enemySlots[i][1];
            }
            // Enemies face 0 and the party faces 1, so the two sides face each other.
            enemy.setFacing(0);
        }
    }

    /**
     * Reverses show(): puts each member back in its map pose, frees the battle resources, rebuilds
     * the map from its saved data and brings back the earlier music. A member still counted dead
     * by handleDeath is left with 1 HP.
     */
    public final void hide() {
        long startMillis = System.currentTimeMillis();
        GameScreen.loadTip();
        GraphicsUtil.fadeOut(GameScreen.frameGraphics, GameScreen.instance);
        Animation progress = SpriteSet.load("r92").getAnimation(0, false);
        Screen.screenStack.removeElement(this);
        GameScreen.drawProgress(progress, 10);
        for (int i = 0; i < this.party.length; i++) {
            // Indexed through GameScreen.instance.party, which show() also stored in this.party. The two
            // must still be the same array.
            Hero unit = unnamed.GameScreen.instance.party[i];
            // Battle animations still queued would otherwise play on the map.
            unit.queue.removeAllElements();
            // The map resName goes back before loadFrameSet, which reloads the frame set by that
            // name.
            unit.resName = this.savedResNames[i];
            unit.loadFrameSet();
            unit.x = this.savedPosition[0];
            unit.y = this.savedPosition[1];
            // Frame index and flip restore the exact map pose saved by show().
            unit.changeAnimation(this.savedAnimationIds[i], this.savedFrameIndexes[i], -1, this.savedFlips[i], true);
            unit.setFacing(this.savedFacing);
            // Every member gets restoreFull() and loses its status effect, whatever the battle
            // result.
            unit.restoreFull();
            unit.clearStatusEffect();
            // prev and next link the battle draw list; clearing them unhooks the member from it.
            unit.prev = null;
            unit.next = null;
            // show() loads the portrait again at the next battle.
            unit.portrait = null;
            if (unit.handleDeath()) {
                unit.setHp(1);
            }
        }
        GameScreen.drawProgress(progress, 20);
        // After these are dropped, draw and update would read null party, enemies and effects, so
        // the object must not run again after hide().
        this.savedResNames = null;
        this.enemies = null;
        this.party = null;
        this.headImages = null;
        this.playerImages = null;
        this.currentPortrait = null;
        this.elementIcons = null;
        this.critDigits = null;
        this.pointer = null;
        this.turnOrder = null;
        this.menuBackground = null;
        this.background = null;
        this.hitSprites = null;
        this.deathSprites = null;
        this.counterSprites = null;
        this.effects = null;
        this.hitActors = null;
        this.statusText = null;
        this.menu = null;
        this.statusIcons = null;
        this.activeUnit = null;
        GameScreen.drawProgress(progress, 30);
        GameMap scene = unnamed.GameScreen.instance.scene;
        // The map saved in show() through saveCurrentMapData is parsed back by its mapId before
        // objects are placed and images reloaded.
        scene.parseMapData(unnamed.GameScreen.instance.findSavedData(scene.mapId));
        GameScreen.drawProgress(progress, 40);
        scene.placeObjects();
        GameScreen.drawProgress(progress, 50);
        scene.reloadImages();
        // Comes after the loop's loadFrameSet, so r87 replaces party[0]'s map frame set.
        if (unnamed.GameScreen.pendingCutscene) {
            unnamed.GameScreen.instance.party[0].setFrameSet(SpriteSet.load("r87"));
        }
        GameScreen.drawProgress(progress, 100);
        // Same 2000 ms minimum as in show().
        GraphicsUtil.sleep(startMillis + 2000L - System.currentTimeMillis());
        GameResources.playMusic(this.previousMusic, -1, GameResources.volumeIndex);
        GraphicsUtil.transitionOut(GameScreen.frameGraphics, unnamed.GameScreen.instance, GameScreen.instance);
        GameScreen.tip = null;
    }

    /**
     * Paints the battlefield, every unit with its status icon and rage bar, the floating badges
     * and hit sparks, the combo count, the top bar and the bottom panel, in that order.
     */
    public final void draw(Graphics graphics, int x, int y) {
        refreshSpriteList();
        if (this.background != null && !this.fullScreenEffect) {
            // Only the band between the 47-pixel top bar and the 81-pixel panel is drawn, placed
            // at y 47; for 240x320 that is at most 240x192 of the image.
            GraphicsUtil.drawImageRegion(graphics, this.background, 0, 0, Math.min(this.background.getWidth(), GameScreen.screenWidth),
                    Math.min(this.background.getHeight(), GameScreen.screenHeight - 47 - 81), 0, 0, 47, 20);
        } else {
            // Black field while a full-screen skill plays or when no background image loaded.
            GameScreen.fillRect(graphics, 0, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight - 81);
        }
        // The order of the draw list decides which unit covers which.
        for (MapObject sprite = this.spriteHead; sprite != null; sprite = sprite.next) {
            sprite.draw(graphics, sprite.x, sprite.y);
            // kind 2 marks the party side and kind 3 the enemies. Status icons are only
            // drawn for the party.
            if (sprite.kind == 2) {
                int status;
                // statusType 1 to 7 maps to statusIcons[0] to [6], drawn at the head and sinking 0
                // to 2 pixels with frameCounter.
                switch (status = ((Hero) sprite).statusType) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        GraphicsUtil.drawImage(graphics, this.statusIcons[status - 1], 0, sprite.x, sprite.y - sprite.bodyHeight + frameCounter / 5, 3);
                        break;
                    default:
                        break;
                }
            }
            // The arrow sits above the status icon's height and rises by the same 0 to 2 pixels.
            if (sprite.equals(this.activeUnit) && this.menu.visible) {
                GraphicsUtil.drawImage(graphics, this.menuArrow, 3, sprite.x, sprite.y - sprite.bodyHeight - this.statusIcons[0].getHeight() - frameCounter / 5, 3);
            }
            // Units counted dead get no rage bar.
            if (!((Hero) sprite).handleDeath()) {
                if (sprite.kind == 2) {
                    // The party's bars sit right of the sprite and the enemies' bars sit left, 8
                    // pixels higher.
                    if (!sprite.equals(this.actingUnit) || showRageBars) {
                        drawRageBar(graphics, sprite.x + sprite.bodyWidth / 3, sprite.y - sprite.bodyHeight / 3 - 12, 2, 25, ((Hero) sprite).getRagePercent());
                    }
                } else if (!sprite.equals(this.actingUnit) || showRageBars) {
                    drawRageBar(graphics, sprite.x - sprite.bodyWidth / 3, sprite.y - sprite.bodyHeight / 3 - 20, 2, 25, ((Hero) sprite).getRagePercent());
                }
            }
        }
        // Badges and sparks are drawn after the units so they sit on top.
        drawEffects(graphics);
        drawHitSprites(graphics);
        frameCounter = (frameCounter + 1) % 15;
        // Anchor 24 is TOP|RIGHT, so the combo text ends at the right edge just under the top bar.
        if (this.comboCount > 1) {
            Sprite.drawOutlinedText(graphics, 0, 16711680, this.comboCount + " " + TipTexts.passThrough("连击"), GameScreen.screenWidth, 47, 24);
        }
        // Top bar and panel come last and cover any sprite that reaches them.
        drawTopBar(graphics);
        drawPanel(graphics);
    }

    private void drawHitSprites(Graphics graphics) {
        for (int i = 0; i < this.hitActors.size(); i++) {
            MapObject sprite = (MapObject) this.hitActors.elementAt(i);
            sprite.draw(graphics, sprite.x, sprite.y);
        }
    }

    private void drawEffects(Graphics graphics) {
        for (int i = 0; i < this.effects.size(); i++) {
            MapObject sprite = (MapObject) this.effects.elementAt(i);
            sprite.draw(graphics, sprite.x, sprite.y);
        }
    }

    /**
     * Draws the 81-pixel bottom panel: the active member as a large card with HP and MP, and every
     * other member as a head box with small HP and MP meters, stacked upward.
     */
    private void drawPanel(Graphics graphics) {
        if (!panelDirty) {
            return;
        }
        // For a 320-pixel screen the panel starts at y 239.
        int top = GameScreen.screenHeight - 81;
        GraphicsUtil.drawGradientButton(graphics, 0, top, GameScreen.screenWidth, 81);
        GraphicsUtil.drawFrame(graphics, 0, top, GameScreen.screenWidth - 1, 80);
        GraphicsUtil.drawCorneredFrame(graphics, Actor.dialogCornerImage, 0, top, GameScreen.screenWidth, 81);
        // Right edge of the card when the party has one member: with a 40-pixel player image and
        // centerX 120 that is 120 + (40 + 79) / 2 = 179.
        int singleX = GameScreen.centerX + (this.playerImages[0].getWidth() + 75 + 4 >> 1);
        int activeX;
        int slotX;
        // Above 240 pixels the card sits right of centre and side slots start a quarter of the way
        // in; otherwise the card ends 12 pixels from the right edge and side slots start at x 12.
        if (GameScreen.screenWidth > 240) {
            activeX = GameScreen.centerX + (this.playerImages[0].getWidth() + 75);
            slotX = (GameScreen.screenWidth >> 2) - (this.slotSize + 45 >> 1);
        } else {
            activeX = GameScreen.screenWidth - (this.slotSize >> 1);
            slotX = this.slotSize >> 1;
        }
        // Side rows climb from the bottom: each takes rowY = slotY - 14 and the next slotY is 14
        // above that, so rows are 28 apart. For 320 pixels the first row is at 281 and the second
        // at 253.
        int slotY = GameScreen.screenHeight - this.slotSize;
        for (int i = 0; i < this.party.length; i++) {
            if (this.party[i] == this.activeUnit) {
                if (this.party.length == 1) {
                    // A lone member's card is anchored 18 pixels (25 * 3 / 4) above the bottom;
                    // with more members it is 14 (12 + 2).
                    drawActiveSlot(graphics, singleX, GameScreen.screenHeight - (this.slotSize * 3 >> 2), i, 75);
                } else {
                    drawActiveSlot(graphics, activeX, GameScreen.screenHeight - (this.slotSize >> 1) - 2, i, 75);
                }
            } else {
                int rowY = slotY - ((this.slotSize >> 1) + 2);
                if (i < this.party.length) {
                    Hero unit = this.party[i];
                    // The 45x16 bar box starts at the head box's right edge and is bottom-aligned
                    // with it.
                    int barX = slotX + this.slotSize;
                    int barY = rowY + this.slotSize - 16;
                    GraphicsUtil.drawGradientButton(graphics, barX - 1, barY, 45, 16);
                    GraphicsUtil.drawFrame(graphics, barX - 1, barY, 45, 16);
                    GraphicsUtil.drawMeter(graphics, 41, barX + 1, barY + 3, unit.getHpPercent(), StatusPanel.hpBarColors);
                    GraphicsUtil.drawMeter(graphics, 41, barX + 1, barY + StatusPanel.hpBarColors.length + 6, unit.getMpPercent(), StatusPanel.mpBarColors);
                    GraphicsUtil.drawImage(graphics, Actor.dialogCornerImage, 1, barX + 1, barY + 1, 36);
                    GraphicsUtil.drawBevelBox(graphics, slotX, rowY, sideSlotColors, this.slotSize, this.slotSize);
                    graphics.setColor(16735334);
                    graphics.drawLine(barX, barY + 1, barX, barY + 16 - 2);
                    graphics.drawLine(slotX + this.slotSize / 2, barY + 16, slotX + this.slotSize - 2, barY + 16);
                    graphics.setColor(16616060);
                    graphics.drawLine(barX, rowY + this.slotSize / 4, barX, barY);
                    graphics.drawLine(slotX + 2, rowY + this.slotSize, slotX + this.slotSize / 2 - 1, rowY + this.slotSize);
                    Image head;
                    // A missing head image, or an index past headImages, leaves the box empty.
                    if ((head = i >= this.headImages.length ? null : this.headImages[i]) != null) {
                        graphics.drawImage(head, slotX + 2, rowY + 2, 20);
                    }
                    // The corner marks cover head and bars, 25 + 2 + 45 = 72 pixels wide.
                    if (isHighlighted(unit)) {
                        GraphicsUtil.drawBorderCorners(graphics, slotX, rowY, this.slotSize + 2 + 45, this.slotSize + 2);
                    }
                }
                slotY = rowY - ((this.slotSize >> 1) + 2);
            }
        }
    }

    /**
     * True when unit equals any entry of targetsHighlight; false whenever no target cursor is
     * active.
     */
    private static boolean isHighlighted(Hero unit) {
        if (targetsHighlight != null) {
            for (int i = 0; i < targetsHighlight.length; i++) {
                if (unit.equals(targetsHighlight[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fills a 3x25 black bar and a 2-pixel gradient rising from its bottom: at 60 percent the
     * gradient starts 25 * 40 / 100 = 10 pixels down and is 60 * 25 / 100 = 15 high.
     */
    private static void drawRageBar(Graphics graphics, int x, int y, int width, int height, int percent) {
        graphics.setColor(0);
        graphics.fillRect(x, y, 3, 25);
        Sprite.drawGradient(graphics, 16729601, 16775680, x, y + 25 * (100 - percent) / 100, 2, percent * 25 / 100);
    }

    /**
     * Draws the active member: a 75-pixel stat box whose right edge is x and bottom is y, and left
     * of it a card with the player image above the portrait.
     */
    private void drawActiveSlot(Graphics graphics, int x, int y, int index, int width) {
        Hero unit = this.party[index];
        int boxX = x - 75;
        // Box height is slotSize * 4 / 3 + 1 = 34, so the box spans y - 34 to y.
        int boxY = y - (this.slotSize << 2) / 3 - 1;
        GraphicsUtil.drawBevelBox(graphics, boxX, boxY, GraphicsUtil.palette, 75, (this.slotSize << 2) / 3 + 1);
        // Wider screens get stat bars with current and maximum values; 208 pixels or less get
        // plain meters with the current value only.
        if (GameScreen.screenWidth > 208) {
            StatusPanel.drawStatBar(graphics, GameResources.digitsImage, boxX + 5, boxY + 3, 65, StatusPanel.hpBarColors, unit.hp, unit.maxHp);
            StatusPanel.drawStatBar(graphics, GameResources.digitsImage, boxX + 5, boxY + 17, 65, StatusPanel.mpBarColors, unit.mp, unit.maxMp);
        } else {
            GraphicsUtil.drawMeter(graphics, 65, boxX + 5, boxY + 4, unit.getHpPercent(), StatusPanel.hpBarColors);
            GraphicsUtil.drawNumber(graphics, GameResources.digitsImage, unit.getHp(), boxX + 37, boxY + 9, 17);
            GraphicsUtil.drawMeter(graphics, 65, boxX + 5, boxY + 18, unit.getMpPercent(), StatusPanel.mpBarColors);
            GraphicsUtil.drawNumber(graphics, GameResources.digitsImage, unit.getMp(), boxX + 37, boxY + 24, 17);
        }
        GraphicsUtil.drawImage(graphics, Actor.dialogCornerImage, 1, boxX, boxY + 1, 36);
        // The card is the player image plus 3 pixels wide and reaches from above the image down to
        // y, stacking the player image, a divider line and the portrait.
        int cardWidth = this.playerImages[index].getWidth() + 3;
        int imageHeight = this.playerImages[index].getHeight();
        int cardX = boxX - cardWidth;
        int cardY = y - unit.portrait.getHeight() - imageHeight - 6;
        GraphicsUtil.drawBevelBox(graphics, cardX, cardY, activeSlotColors, cardWidth, y - cardY);
        if (this.playerImages[index] != null) {
            graphics.drawImage(this.playerImages[index], cardX + 2, cardY + 2, 20);
        }
        int lineY = y - unit.portrait.getHeight() - 4;
        graphics.drawLine(cardX + 2, lineY, cardX + cardWidth - 2, lineY);
        if (unit.portrait != null) {
            graphics.drawImage(unit.portrait, cardX + cardWidth / 2, lineY + 2, 17);
        }
        // Corner images at the card's two bottom corners; anchors 36 and 40 are BOTTOM|LEFT and
        // BOTTOM|RIGHT.
        GraphicsUtil.drawImage(graphics, Actor.dialogCornerImage, 1, cardX, y + 1, 36);
        GraphicsUtil.drawImage(graphics, Actor.dialogCornerImage, 3, cardX + cardWidth + 1, y + 1, 40);
        if (isHighlighted(unit)) {
            // The corner marks span card and box together: player image width + 75 + 5.
            GraphicsUtil.drawBorderCorners(graphics, cardX, lineY - imageHeight - 2, this.playerImages[index].getWidth() + 75 + 5, unit.portrait.getHeight() + imageHeight + 8);
        }
    }

    /**
     * Draws the 47-pixel top bar with either a party portrait or statusText centred on y 23, plus
     * the element icon near the right edge.
     */
    private void drawTopBar(Graphics graphics) {
        GraphicsUtil.drawGradientButton(graphics, 0, 0, GameScreen.screenWidth, 47);
        String text = this.statusText;
        int index = -1;
        if (text != null) {
            // A statusText equal to a member's name means that member's turn, so the portrait
            // image is shown in place of the text.
            for (int i = 0; i < this.party.length; i++) {
                if (text.equals(this.party[i].name)) {
                    index = i;
                    break;
                }
            }
        }
        if (index >= 0) {
            graphics.drawImage(this.party[index].portrait, GameScreen.centerX, 23, 3);
        } else {
            Sprite.drawText(GameScreen.frameGraphics, 2049024, this.statusText, GameScreen.centerX - 7, 23 - GraphicsUtil.fontHeight / 2, 17);
        }
        // The icon is placed twice its width from the right edge and centred on y 23.
        if (this.currentElement != -1 && this.elementIcons[this.currentElement] != null) {
            graphics.drawImage(this.elementIcons[this.currentElement], GameScreen.screenWidth - (this.elementIcons[this.currentElement].getWidth() << 1), 23 - (this.elementIcons[this.currentElement].getHeight() >> 1), 17);
        }
        GraphicsUtil.drawFrame(graphics, 0, 0, GameScreen.screenWidth - 1, 46);
        GraphicsUtil.drawCorneredFrame(graphics, Actor.dialogCornerImage, this.posX, this.posY, GameScreen.screenWidth, 47);
    }

    /**
     * One step of the battle, called again and again until it returns true. It first settles
     * victory, defeat or a requested escape, then lets the first unit with full rage act (enemy AI
     * or party menu, each blocking until its animations end), or, when none is ready, raises rage
     * one tick and draws one frame.
     */
    public final boolean update() {
        // comboCount counts hits within one action only.
        this.comboCount = 0;
        panelDirty = true;
        boolean finished;
        // Victory is tested before defeat, so a battle in which both sides fall counts as won.
        if (allDead(this.enemies)) {
            // Every enemy in the battle adds to killCount.
            GameResources.killCount += this.enemies.length;
            this.statusText = TipTexts.passThrough("战斗胜利!");
            this.battleResult = 1;
            for (int i = 0; i < this.party.length; i++) {
                // Each member plays animation 2 once, and the result screen waits for all of them.
                this.party[i].play(2, 0);
            }
            waitForActors(this.party);
            refreshScreen();
            Vector messages = new Vector<>();
            boolean bagFull = false;
            // expGains is what each member earns, expSteps how much moves per frame, and expShown
            // the amount first counted up and then moved into the member.
            int[] expGains = new int[this.party.length];
            int[] expSteps = new int[this.party.length];
            int[] expShown = new int[this.party.length];
            // Bit i marks that member i levelled up; each bit is cleared when its message is
            // queued.
            byte levelUpFlags = 0;
            // Gold is computed against party[0]'s level only, while experience uses each member's
            // own level.
            int goldTotal = calcGoldReward(this.party[0]);
            int goldShown = 0;
            if (ServiceMenu.doubleMoney) {
                goldTotal <<= 1;
            }
            for (int i = 0; i < this.party.length; i++) {
                expGains[i] = calcExpReward(this.party[i]);
                if (ServiceMenu.doubleExp) {
                    expGains[i] <<= 1;
                }
                if (expGains[i] != 0) {
                    // Roughly 60 frames per count: a gain of 150 moves 2 per frame and takes 75
                    // frames, and any gain below 60 moves 1 per frame.
                    expSteps[i] = expGains[i] / 60;
                    if (expSteps[i] <= 0) {
                        expSteps[i] = 1;
                    }
                }
                expShown[i] = 0;
            }
            // Same pacing for gold; a gold total of 0 keeps the step at 0.
            int goldStep = goldTotal / 60;
            if (goldTotal > 0 && goldStep <= 0) {
                goldStep = 1;
            }
            String dropText = "";
            Skill[] drops = rollDrops();
            // When countFreeSlots() is below 100 and the inventory array holds 250 entries, drops
            // are listed but not added, and a bag-full message is queued.
            if (unnamed.GameScreen.instance.countFreeSlots() < 100 && unnamed.GameScreen.instance.inventory.length == 250) {
                bagFull = true;
            }
            if (drops != null) {
                for (int i = 0; i < drops.length; i++) {
                    dropText = dropText + " " + drops[i].getName();
                    int code;
                    // A negative code from addItemToInventory becomes an error message shown at
                    // the end.
                    if (!bagFull && (code = unnamed.GameScreen.instance.addItemToInventory(drops[i], 1)) < 0) {
                        messages.addElement(unnamed.GameScreen.getErrorMessage(code));
                    }
                }
            } else {
                dropText = TipTexts.passThrough("无");
            }
            Graphics g = GameScreen.frameGraphics;
            Image coin = ResourceArchive.get("/i.pak").getImage("/money.png");
            Image panelImage = GraphicsUtil.loadImage("/bg.png");
            int messageIndex = 0;
            // Each member gets a column of logicalWidth / party size and halfSpacing is half of
            // it, so three members in 240 pixels sit 80 apart, the first at drawX + 38.
            int halfSpacing = GameScreen.logicalWidth / this.party.length >> 1;
            for (int i = 0; i < this.party.length; i++) {
                this.party[i].playAnim(0, true);
            }
            long timer = 0L;
            // left and top centre the logical-size panel on the screen.
            int left = GameScreen.screenWidth - GameScreen.logicalWidth >> 1;
            int top = GameScreen.screenHeight - GameScreen.logicalHeight >> 1;
            // The drop list scrolls horizontally in a one-line box right of its label.
            ColoredText dropLine = new ColoredText();
            dropLine.x = 12 + GraphicsUtil.measureText(TipTexts.passThrough("物品") + ":") + 3;
            dropLine.y = GameScreen.logicalHeight - GraphicsUtil.fontHeight * 3;
            dropLine.width = GameScreen.logicalWidth - dropLine.x - 16;
            dropLine.height = GraphicsUtil.fontHeight;
            dropLine.setText(dropText);
            dropLine.setScrollX(GameScreen.logicalWidth >> 5);
            int itemOffset = GameScreen.logicalHeight - (GraphicsUtil.fontHeight * 17 >> 2) - this.party[0].bodyHeight - 61 >> 1;
            // first the gains count up, then they are moved into the party
            boolean counting = true;
            boolean done = false;
            resultLoop:
            while (true) {
                long frameStart = System.currentTimeMillis();
                int panelX = GameScreen.screenWidth - GameScreen.logicalWidth >> 1;
                int drawX = panelX + 2;
                int drawY = top;
                GraphicsUtil.drawImage(g, panelImage, 0, drawX, drawY, 20);
                GraphicsUtil.drawCorneredFrame(g, Actor.dialogCornerImage, drawX, drawY, GameScreen.logicalWidth - 4, GameScreen.logicalHeight);
                g.setColor(16121569);
                g.fillRect(panelX + 9, top + this.party[0].bodyHeight + 52, GameScreen.logicalWidth - 17, GraphicsUtil.fontHeight + 9);
                g.setColor(15649940);
                g.fillRect(panelX + 9, top + this.party[0].bodyHeight + GraphicsUtil.fontHeight + 61, GameScreen.logicalWidth - 17,
                        GameScreen.logicalHeight - this.party[0].bodyHeight - (GraphicsUtil.fontHeight << 1) - 64);
                int unitX = drawX + (halfSpacing - 2);
                // Per column: the member's sprite, portrait, experience needed, experience meter,
                // experience gained and the pending gain in yellow digits.
                for (int i = 0; i < this.party.length; i++) {
                    int rowY = top + this.party[0].bodyHeight + 5;
                    this.party[i].advance();
                    this.party[i].draw(g, unitX, rowY);
                    rowY += 4;
                    g.drawImage(this.party[i].portrait, unitX, rowY, 17);
                    rowY += 16;
                    GraphicsUtil.drawNumber(g, GameResources.digitsImage, this.party[i].expNeeded, unitX + (expBarWidth >> 1), rowY, 24);
                    rowY += 10;
                    GraphicsUtil.drawMeter(g, expBarWidth, unitX - (expBarWidth >> 1), rowY, this.party[i].getExpPercent(), StatusPanel.expBarColors);
                    rowY += 6;
                    GraphicsUtil.drawNumber(g, GameResources.digitsImage, this.party[i].expGained, unitX - (expBarWidth >> 1), rowY, 20);
                    int gainY = rowY + (GraphicsUtil.fontHeight + 11);
                    GraphicsUtil.drawNumber(g, GameResources.yellowDigitsImage, expShown[i], unitX, gainY, 17);
                    unitX += halfSpacing << 1;
                }
                int bottomY = top + GameScreen.logicalHeight - GraphicsUtil.fontHeight - 4;
                g.setColor(7089727);
                g.drawLine(panelX + 5, top + this.party[0].bodyHeight + 51, panelX + GameScreen.logicalWidth - 10, top + this.party[0].bodyHeight + 51);
                g.drawLine(panelX + 8, top + this.party[0].bodyHeight + GraphicsUtil.fontHeight + 61, panelX + GameScreen.logicalWidth - 9, top + this.party[0].bodyHeight + GraphicsUtil.fontHeight + 61);
                g.drawLine(panelX + 8, top + this.party[0].bodyHeight + 51, panelX + 8, bottomY - 1);
                g.drawLine(panelX + GameScreen.logicalWidth - 9, top + this.party[0].bodyHeight + 52, panelX + GameScreen.logicalWidth - 9, bottomY);
                g.drawLine(panelX + 9, bottomY, panelX + GameScreen.logicalWidth - 5, bottomY);
                GraphicsUtil.drawImage(g, GameResources.panelCornerImage, 3, panelX + GameScreen.logicalWidth - 8, top + this.party[0].bodyHeight + 51, 24);
                GraphicsUtil.drawImage(g, GameResources.panelCornerImage, 0, panelX + 8, bottomY + 1, 36);
                g.drawString(TipTexts.passThrough("经验值"), panelX + 9, top + this.party[0].bodyHeight + 52, 20);
                g.drawString(TipTexts.passThrough("物品") + ":", panelX + 9,
                        top + GameScreen.logicalHeight - (GraphicsUtil.fontHeight * 13 >> 2) - itemOffset, 20);
                dropLine.draw(g, panelX + dropLine.x, top + GameScreen.logicalHeight - (GraphicsUtil.fontHeight * 13 >> 2) - itemOffset);
                // Text that fits resets its scroll, so only a long drop list scrolls.
                if (dropLine.getTextWidth() < dropLine.width - (GameScreen.logicalWidth >> 5)) {
                    dropLine.setScrollX(GameScreen.logicalWidth >> 5);
                }
                g.setColor(7089727);
                g.drawString("得到金钱", panelX + (GameScreen.logicalWidth * 3 >> 2),
                        top + GameScreen.logicalHeight - (GraphicsUtil.fontHeight * 5 >> 2) - 1, 40);
                GraphicsUtil.drawNumber(g, GameResources.yellowDigitsImage, goldShown, left + GameScreen.logicalWidth - 12, top + GameScreen.logicalHeight - (GraphicsUtil.fontHeight * 5 >> 2) - 3, 40);
                g.drawImage(coin, panelX + (GameScreen.logicalWidth << 1) / 3, bottomY + 2, 24);
                GraphicsUtil.drawNumber(g, GameResources.yellowDigitsImage, unnamed.GameScreen.instance.money, left + GameScreen.logicalWidth - 12, bottomY + 3, 24);
                GameScreen.instance.flushGraphics();
                // Counting ends once every expShown has reached its gain and all gold is shown;
                // timer then runs 1200 ms before the transfer phase starts. A timer of 0 means not
                // yet started.
                if (counting) {
                    int pending;
                    for (pending = 0; pending < expGains.length && expGains[pending] <= expShown[pending]; pending++) {
                    }
                    if (pending >= expGains.length && goldTotal - goldShown <= 0) {
                        if (timer == 0L) {
                            timer = System.currentTimeMillis();
                        } else if (System.currentTimeMillis() - timer > 1200L) {
                            timer = 0L;
                            counting = false;
                        }
                    }
                } else if (!done) {
                    int pending;
                    for (pending = 0; pending < expShown.length && expShown[pending] == 0; pending++) {
                    }
                    if (pending >= expShown.length && goldShown == 0) {
                        if (timer == 0L) {
                            timer = System.currentTimeMillis();
                        } else if (System.currentTimeMillis() - timer > 500L) {
                            GameScreen.resetKeys();
                            timer = System.currentTimeMillis();
                            done = true;
                        }
                    }
                }
                // XOR clears each bit as its level-up message is queued, and bagFull is cleared,
                // so each message is added once even though this block runs again after every
                // message.
                if (done) {
                    for (int i = 0; i < this.party.length; i++) {
                        if ((levelUpFlags >> i & 1) != 0) {
                            messages.addElement(this.party[i].name + TipTexts.passThrough("升至了")
                                    + this.party[i].getLevel() + TipTexts.passThrough("等级"));
                            levelUpFlags ^= 1 << i;
                        }
                    }
                    if (bagFull) {
                        messages.addElement(TipTexts.passThrough("背包已满"));
                        bagFull = false;
                    }
                    // Shows the message at messageIndex until a key is pressed or 2000 ms pass,
                    // then advances and restarts the outer loop to redraw the panel; after the
                    // last message it waits 1 s and ends.
                    if (messages.size() != 0 && messages.size() > messageIndex) {
                        String message = (String) messages.elementAt(messageIndex);
                        while (true) {
                            int messageX = this.posX + GameScreen.screenWidth / 2;
                            int messageY = this.posY + GameScreen.screenHeight / 2;
                            if (message != null) {
                                int boxWidth = GraphicsUtil.smallFont.stringWidth(message) + 20;
                                int lineHeight = GraphicsUtil.fontHeight;
                                GraphicsUtil.drawGradientButton(g, messageX - boxWidth / 2 - 1, messageY - 4, boxWidth + 1, lineHeight + 8);
                                g.setColor(0);
                                g.drawString(message, messageX, messageY, 17);
                                GraphicsUtil.drawFrame(g, messageX - boxWidth / 2, messageY - 4, boxWidth - 1, lineHeight + 8);
                                GraphicsUtil.drawCorneredFrame(g, Actor.dialogCornerImage, messageX - boxWidth / 2, messageY - 4, boxWidth, lineHeight + 9);
                            }
                            GameScreen.instance.flushGraphics();
                            if (GameScreen.consumeKey() != 0) {
                                messageIndex++;
                                timer = System.currentTimeMillis();
                                continue resultLoop;
                            }
                            if (System.currentTimeMillis() - timer > 2000L) {
                                messageIndex++;
                                timer = System.currentTimeMillis();
                                continue resultLoop;
                            }
                            GraphicsUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - frameStart)));
                        }
                    }
                    GraphicsUtil.sleep(1000L);
                    finished = true;
                    break;
                }
                // Counting: a key press shows every full amount at once; otherwise each counter
                // adds its step and snaps to the total once less than a step is left, so a gain of
                // 151 with step 2 goes 148, 150, 151.
                if (counting) {
                    int key = GameScreen.consumeKey();
                    for (int i = 0; i < this.party.length; i++) {
                        if (expGains[i] > expShown[i]) {
                            if (key == 0 && expGains[i] - expShown[i] >= expSteps[i]) {
                                expShown[i] += expSteps[i];
                            } else {
                                expShown[i] = expGains[i];
                            }
                        }
                    }
                    if (key == 0 && goldTotal - goldShown >= goldStep) {
                        goldShown += goldStep;
                    } else {
                        goldShown = goldTotal;
                    }
                    GraphicsUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - frameStart)));
                    continue;
                }
                // Transfer: each frame moves one step from expShown into addExp (everything on a
                // key press), then levels the member up while expGained reaches expNeeded below
                // maxLevelCap, so a large gain can give several levels in one frame.
                int key = GameScreen.consumeKey();
                for (int i = 0; i < this.party.length; i++) {
                    if (expShown[i] > 0) {
                        if (key == 0 && expShown[i] >= expSteps[i]) {
                            expShown[i] -= expSteps[i];
                            this.party[i].addExp(expSteps[i]);
                        } else {
                            this.party[i].addExp(expShown[i]);
                            expShown[i] = 0;
                        }
                        while (this.party[i].expGained >= this.party[i].expNeeded && this.party[i].getLevel() < GameLimits.maxLevelCap) {
                            this.party[i].expGained -= this.party[i].expNeeded;
                            this.party[i].levelUp();
                            levelUpFlags |= 1 << i;
                        }
                    }
                }
                // Gold moves into addMoney the same way.
                if (key == 0 && goldShown >= goldStep) {
                    goldShown -= goldStep;
                    unnamed.GameScreen.instance.addMoney(goldStep);
                } else {
                    unnamed.GameScreen.instance.addMoney(goldShown);
                    goldShown = 0;
                }
                GraphicsUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - frameStart)));
            }
        } else if (allDead(this.party)) {
            // onDefeat returns false when the party was restored and the battle goes on.
            finished = onDefeat();
        } else if (this.fleeRequested) {
            // A failed escape does not end this call: the code below still lets the next ready
            // unit act.
            this.fleeRequested = false;
            // Flee chance is 50 plus 5 per level the party's average is above the enemies'. Party
            // 10 against enemies 14 gives 30 percent, and a gap of 10 or more in the party's favour
            // always succeeds.
            int enemyLevel = Hero.averageLevel(this.enemies);
            int fleeChance = 50 + (Hero.averageLevel(this.party) - enemyLevel) * 5;
            if (GraphicsUtil.randomSignedInt(100) <= fleeChance) {
                this.battleResult = 3;
                new Toast(TipTexts.passThrough("逃跑成功"), 2000L).run();
                finished = true;
            } else {
                new Toast(TipTexts.passThrough("逃跑失败"), 2000L).run();
                finished = false;
            }
        } else {
            finished = false;
        }
        // A finished battle clears inBattle and reports true to the caller.
        if (finished) {
            unnamed.GameScreen.instance.inBattle = false;
            return true;
        }
        Hero unit;
        // The acting unit's rage is cleared first, so it must fill again before its next turn.
        if ((unit = nextReadyUnit()) != null) {
            panelDirty = true;
            unit.clearRage();
            this.actingUnit = unit;
            if (unit.kind == 3) {
                Enemy enemy = (Enemy) unit;
                this.statusText = enemy.name;
                // The enemy's element icon shows in the top bar during its turn.
                this.currentElement = enemy.getRank();
                // If the status effect costs the enemy its turn, no action is chosen, but
                // end-of-turn handling below still runs.
                if (!applyTurnStatus(enemy)) {
                    // enemy.aiType selects the AI. Most cases try a skill half the time and
                    // otherwise fall back to a plain attack.
                    switch (enemy.aiType) {
                        case 0: {
                            // chooseSkill may return -1, and even a valid skill is only used on a
                            // 50 percent roll.
                            int skillIndex = enemy.chooseSkill();
                            if (GraphicsUtil.randomInt(100) < 50 && skillIndex != -1) {
                                MartialSkill skill = enemy.getSkill(skillIndex);
                                // randomSubset picks up to getTargets() distinct living members; 0
                                // targets gives an empty array, and castSkill then does nothing.
                                Hero[] targets = randomSubset(this.party, skill.getTargets());
                                this.resortSprites = true;
                                castSkill(enemy, targets, skill);
                                break;
                            }
                            this.resortSprites = true;
                            enemyAttack(enemy, chooseTarget(this.party, enemy), false);
                            break;
                        }
                        case 1: {
                            // Action 1 first goes after the unit that last received an item, then
                            // forgets it; a unit that has died since is forgotten at once.
                            if (this.lastTargetId != -1 && ((Hero) unnamed.GameScreen.findActorById(this.party, this.lastTargetId)).handleDeath()) {
                                this.lastTargetId = -1;
                            }
                            if (this.lastTargetId != -1) {
                                MapObject target = unnamed.GameScreen.findActorById(this.party, this.lastTargetId);
                                MartialSkill skill = enemy.getSkill(enemy.chooseSkill());
                                if (GraphicsUtil.randomInt(100) < 50 && skill != null) {
                                    // Skill targets start at the remembered member's slot and wrap
                                    // forward through living members.
                                    int start = indexOfSlot(this.party, (Hero) target);
                                    Hero[] targets = pickTargets(this.party, start, skill.getTargets(), false);
                                    this.resortSprites = true;
                                    castSkill(enemy, targets, skill);
                                } else {
                                    this.resortSprites = true;
                                    enemyAttack(enemy, (Hero) target, false);
                                }
                                this.lastTargetId = -1;
                                break;
                            }
                            MartialSkill skill = enemy.getSkill(enemy.chooseSkill());
                            if (GraphicsUtil.randomInt(100) < 50 && skill != null) {
                                Hero[] targets = randomSubset(this.party, skill.getTargets());
                                this.resortSprites = true;
                                castSkill(enemy, targets, skill);
                                break;
                            }
                            this.resortSprites = true;
                            enemyAttack(enemy, chooseTarget(this.party, enemy), false);
                            break;
                        }
                        case 2:
                        case 3:
                        case 4:
                        case 5: {
                            // each of these actions focuses on a fixed party slot
                            int slot;
                            if (enemy != null) {
                                switch (enemy.aiType) {
                                    case 2:
                                        slot = 0;
                                        break;
                                    case 3:
                                        slot = 1;
                                        break;
                                    case 4:
                                        slot = 2;
                                        break;
                                    case 5:
                                        slot = 3;
                                        break;
                                    default:
                                        slot = 0;
                                        break;
                                }
                            } else {
                                slot = 0;
                            }
                            MapObject target;
                            // If that slot's member is missing or counted dead, the action falls
                            // back to a random skill target or chooseTarget.
                            if ((target = unnamed.GameScreen.findActorById(this.party, slot)) != null && !((Hero) target).handleDeath()) {
                                MartialSkill skill = enemy.getSkill(enemy.chooseSkill());
                                if (GraphicsUtil.randomInt(100) < 50 && skill != null) {
                                    int start = indexOfSlot(this.party, (Hero) target);
                                    Hero[] targets = pickTargets(this.party, start, skill.getTargets(), false);
                                    this.resortSprites = true;
                                    castSkill(enemy, targets, skill);
                                    break;
                                }
                                this.resortSprites = true;
                                enemyAttack(enemy, (Hero) target, false);
                                break;
                            }
                            MartialSkill skill = enemy.getSkill(enemy.chooseSkill());
                            if (GraphicsUtil.randomInt(100) < 50 && skill != null) {
                                Hero[] targets = randomSubset(this.party, skill.getTargets());
                                this.resortSprites = true;
                                castSkill(enemy, targets, skill);
                                break;
                            }
                            this.resortSprites = true;
                            enemyAttack(enemy, chooseTarget(this.party, enemy), false);
                            break;
                        }
                        case 6: {
                            int step;
                            // getCycleIndex returns skill index + 1, 0 for a plain attack, or a
                            // negative value to do nothing this turn.
                            if ((step = enemy.getCycleIndex()) > 0) {
                                step--;
                                MartialSkill skill = enemy.getSkill(step);
                                Hero[] targets = randomSubset(this.party, skill.getTargets());
                                this.resortSprites = true;
                                castSkill(enemy, targets, skill);
                            } else if (step == 0) {
                                this.resortSprites = true;
                                enemyAttack(enemy, chooseTarget(this.party, enemy), false);
                            }
                            // The cycle advances on every turn, even a turn spent doing nothing.
                            enemy.advanceCycle();
                            break;
                        }
                        // Stays on the member in getTargetSlot() until it is counted dead, then
                        // chooseTarget (random for this aiType) picks and stores a new one.
                        case 7: {
                            Hero target;
                            if (enemy.getTargetSlot() == -1) {
                                target = chooseTarget(this.party, enemy);
                                enemy.setTargetSlot((byte) target.id);
                            } else {
                                target = (Hero) unnamed.GameScreen.findActorById(this.party, enemy.getTargetSlot());
                            }
                            if (target.handleDeath()) {
                                target = chooseTarget(this.party, enemy);
                                enemy.setTargetSlot((byte) target.id);
                            }
                            MartialSkill skill = enemy.getSkill(enemy.chooseSkill());
                            if (GraphicsUtil.randomInt(100) < 50 && skill != null) {
                                int start = indexOfSlot(this.party, target);
                                Hero[] targets = pickTargets(this.party, start, skill.getTargets(), false);
                                this.resortSprites = true;
                                castSkill(enemy, targets, skill);
                                break;
                            }
                            this.resortSprites = true;
                            enemyAttack(enemy, target, false);
                            break;
                        }
                        // Skill only: when the chosen skill is null the turn passes with no
                        // action.
                        case 8: {
                            MartialSkill skill;
                            if ((skill = enemy.getSkill(enemy.chooseSkill())) != null) {
                                Hero[] targets = randomSubset(this.party, skill.getTargets());
                                this.resortSprites = true;
                                castSkill(enemy, targets, skill);
                            }
                            break;
                        }
                        // Plain attack only; chooseTarget ranks the target by aiType.
                        case 9:
                        case 10:
                        case 11: {
                            GraphicsUtil.randomInt(100);
                            this.resortSprites = true;
                            enemyAttack(enemy, chooseTarget(this.party, enemy), false);
                            break;
                        }
                        // Prefers members whose statusType is not 6, drawn from this.party; when
                        // none qualifies it acts like case 0's fallback.
                        case 12: {
                            Hero target;
                            if ((target = randomAliveTarget(this.party, (byte) 6, false)) != null) {
                                MartialSkill skill = enemy.getSkill(enemy.chooseSkill());
                                if (GraphicsUtil.randomInt(100) < 50 && skill != null) {
                                    Hero[] candidates = aliveTargetsArray(this.party, (byte) 6, false);
                                    Hero[] targets = randomSubset(candidates, skill.getTargets());
                                    this.resortSprites = true;
                                    castSkill(enemy, targets, skill);
                                    break;
                                }
                                this.resortSprites = true;
                                enemyAttack(enemy, target, false);
                                break;
                            }
                            MartialSkill skill = enemy.getSkill(enemy.chooseSkill());
                            if (GraphicsUtil.randomInt(100) < 50 && skill != null) {
                                Hero[] targets = randomSubset(this.party, skill.getTargets());
                                this.resortSprites = true;
                                castSkill(enemy, targets, skill);
                                break;
                            }
                            this.resortSprites = true;
                            enemyAttack(enemy, chooseTarget(this.party, enemy), false);
                            break;
                        }
                        case 13: {
                            Enemy weak;
                            // Action 13 uses skill 0 on the first enemy below half HP.
                            if ((weak = (Enemy) findWeakUnit(this.enemies)) != null) {
                                MartialSkill skill = enemy.getSkill(0);
                                this.resortSprites = true;
                                castSkill(enemy, new Hero[]{weak}, skill);
                                break;
                            }
                            // No enemy below half HP, so a plain attack instead.
                            this.resortSprites = true;
                            enemyAttack(enemy, chooseTarget(this.party, enemy), false);
                            break;
                        }
                        // Any other aiType spends the turn doing nothing.
                        default:
                            break;
                    }
                }
                // Floating numbers and sparks finish before buffs and status tick down for the
                // turn.
                waitForEffects();
                enemy.tickBuffs();
                enemy.tickStatus();
                // An enemy killed during its own turn (by counters or status damage) is taken out of
                // drawing.
                if (enemy.handleDeath()) {
                    // setAnimation(-1) hides the enemy's sprite.
                    enemy.setAnimation(-1);
                }
                // The top bar goes blank until the next actor.
                this.currentElement = -1;
                this.statusText = null;
            } else {
                // The panel's large card switches to this member.
                this.activeUnit = unit;
                playerTurn(unit);
            }
            // Both are cleared after a turn so the next draw and wait see no acting unit.
            this.resortSprites = false;
            this.actingUnit = null;
        } else {
            // Nobody is ready: rage rises one tick and one frame is drawn, and the caller calls
            // update() again.
            tickAllRage();
            updateAll();
            drawAtPosition(GameScreen.frameGraphics);
            GameScreen.instance.flushGraphics();
        }
        this.resortSprites = false;
        this.actingUnit = null;
        return false;
    }

    /**
     * Raises the rage of each living unit by one gainRage step, but only while no living unit has
     * full rage, so rage freezes from the moment someone is ready until that unit acts.
     */
    private void tickAllRage() {
        if (this.turnOrder == null) {
            return;
        }
        if (anyReady()) {
            return;
        }
        panelDirty = true;
        for (int i = 0; i < this.turnOrder.length; i++) {
            if (!this.turnOrder[i].handleDeath()) {
                this.turnOrder[i].gainRage();
            }
        }
    }

    /**
     * As tickAllRage, but skips units whose id equals unit.id, so the actor does not refill during
     * its own action.
     */
    private void tickRageExcept(Hero unit) {
        if (unit == null) {
            return;
        }
        if (anyReady()) {
            return;
        }
        panelDirty = true;
        for (int i = 0; i < this.turnOrder.length; i++) {
            if (!this.turnOrder[i].handleDeath() && this.turnOrder[i].id != unit.id) {
                this.turnOrder[i].gainRage();
            }
        }
    }

    /**
     * True if any living unit has full rage.
     */
    private boolean anyReady() {
        for (int i = 0; i < this.turnOrder.length; i++) {
            if (!this.turnOrder[i].handleDeath() && this.turnOrder[i].isRageFull()) {
                return true;
            }
        }
        return false;
    }

    /**
     * First living unit in turnOrder with full rage, or null.
     */
    private Hero nextReadyUnit() {
        for (int i = 0; i < this.turnOrder.length; i++) {
            if (this.turnOrder[i].isRageFull() && !this.turnOrder[i].handleDeath()) {
                return this.turnOrder[i];
            }
        }
        return null;
    }

    // Applies the unit's status effect; returns true when the turn is lost.
    private boolean applyTurnStatus(Hero unit) {
        // Acts only when the unit has a status with turns left; otherwise the turn goes ahead.
        if (unit != null && unit.statusType != 0 && unit.statusTurns != 0) {
            // Read before applyStatusEffect runs, so the answer reflects the status at the start
            // of the turn.
            boolean disabled = unit.isDisabled();
            // results[0] is a status code to announce and results[1] an amount shown in big
            // digits.
            int[] results = unit.applyStatusEffect();
            StatBadge effect = null;
            if (results[1] > 0) {
                effect = createNumberEffect(results[1], GameResources.bigDigitsImage, unit.x, unit.y, unit.getFacing());
                this.effects.addElement(effect);
            }
            if (results[0] != 0) {
                // When the status has no name, createStatusEffect returns null and the method
                // returns at once, skipping the wait, the status-2 strike and the death check.
                if ((effect = createStatusEffect(results[0], unit.x, unit.y, unit.getFacing())) == null) {
                    return disabled;
                }
                this.effects.addElement(effect);
            }
            panelDirty = true;
            // Runs frames until the last badge created here has landed; earlier badges may still
            // be moving.
            if (effect != null && (this.effects.contains(effect) || this.hitActors.contains(effect))) {
                while (true) {
                    long currentTimeMillis = System.currentTimeMillis();
                    updateAll();
                    refreshScreen();
                    if (!this.effects.contains(effect) && !this.hitActors.contains(effect)) {
                        break;
                    }
                    GraphicsUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - currentTimeMillis)));
                }
            }
            // Status code 2 makes the unit strike a random living unit of either side, 50 percent
            // each, without walking over; rage bars stay hidden meanwhile.
            if (results[0] == 2) {
                showRageBars = false;
                if (unit.kind == 3) {
                    if (GraphicsUtil.randomSignedInt(100) < 50) {
                        enemyAttack((Enemy) unit, randomUnit(this.enemies), true);
                    } else {
                        enemyAttack((Enemy) unit, randomUnit(this.party), true);
                    }
                } else if (GraphicsUtil.randomSignedInt(100) < 50) {
                    attack(unit, randomUnit(this.party), true);
                } else {
                    attack(unit, randomUnit(this.enemies), true);
                }
                showRageBars = true;
            }
            // A unit that dies from its status plays its death and loses the turn: party animation
            // 8, an enemy's animation 4 if it has one, else the death overlay.
            if (unit.handleDeath()) {
                if (unit.kind == 2) {
                    unit.play(8, 0);
                } else if (unit.hasAnimation(4)) {
                    unit.enqueue(4, 0);
                } else {
                    unit.setAnimation(-1);
                    playAnimation(this.deathSprites.getAnimation(0, false), 0, unit.x, unit.y);
                }
                return true;
            }
            return disabled;
        }
        return false;
    }

    /**
     * Blocks, drawing frames, until every badge has landed and every spark has ended; rage keeps
     * ticking meanwhile unless someone is ready.
     */
    private void waitForEffects() {
        if (this.effects.isEmpty() && this.hitActors.isEmpty()) {
            return;
        }
        while (true) {
            long currentTimeMillis = System.currentTimeMillis();
            tickAllRage();
            updateAll();
            refreshScreen();
            if (this.effects.isEmpty() && this.hitActors.isEmpty()) {
                return;
            }
            GraphicsUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - currentTimeMillis)));
        }
    }

    /**
     * Runs a party member's turn: status first, then the rotary menu loop until an entry ends the
     * turn, then the end-of-turn ticks.
     */
    private void playerTurn(Hero unit) {
        this.statusText = unit.name;
        this.currentPortrait = unit.portrait;
        if (!applyTurnStatus(unit)) {
            this.menu.reset();
            this.statusText = this.menu.currentLabel();
            // Drops key presses made before the menu appeared.
            GameScreen.resetKeys();
            menuLoop:
            while (true) {
                long currentTimeMillis = System.currentTimeMillis();
                int keycode = GameScreen.consumeKey();
                this.menu.visible = true;
                // Keys: -7 resets the menu, 2 and 8 call expand and collapse, 4 and 6 rotate, and
                // 5 runs the current entry.
                switch (keycode) {
                    case -7:
                        this.menu.reset();
                        this.statusText = this.menu.currentLabel();
                        break;
                    case Canvas.KEY_NUM2:
                        this.menu.expand();
                        this.statusText = this.menu.currentLabel();
                        break;
                    case Canvas.KEY_NUM4:
                        this.menu.rotatePrev();
                        this.statusText = this.menu.currentLabel();
                        break;
                    case Canvas.KEY_NUM5:
                        // The loop ends only when handleMenuSelection reports the turn over;
                        // otherwise the menu shows again on the next frame.
                        if (handleMenuSelection(unit, this.menu.currentLabel())) {
                            targetsHighlight = null;
                            break menuLoop;
                        }
                        break;
                    case Canvas.KEY_NUM6:
                        this.menu.rotateNext();
                        this.statusText = this.menu.currentLabel();
                        break;
                    case Canvas.KEY_NUM8:
                        this.menu.collapse();
                        this.statusText = this.menu.currentLabel();
                        break;
                    default:
                        break;
                }
                this.menu.handleKey(0, 0);
                updateAll();
                drawAtPosition(GameScreen.frameGraphics);
                this.menu.drawAtPosition(GameScreen.frameGraphics);
                GameScreen.instance.flushGraphics();
                GraphicsUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - currentTimeMillis)));
            }
        }
        // Also reached when the status took the turn.
        waitForEffects();
        unit.tickBuffs();
        unit.tickStatus();
        this.statusText = null;
        this.currentPortrait = null;
    }

    // Runs the chosen menu entry; returns true when the turn is over.
    private boolean handleMenuSelection(Hero actor, String label) {
        // A null label ends the turn with no action.
        if (label == null) {
            return true;
        }
        // The menu is hidden during target selection or any window; playerTurn sets it visible
        // again each frame.
        this.menu.visible = false;
        if (label.equals(TipTexts.passThrough("攻击"))) {
            Hero[] picked;
            Enemy target;
            // menuLabels[0]: one living enemy; cancelling the cursor returns to the menu.
            if ((picked = selectTargets(this.enemies, false, 1)) != null && (target = (Enemy) picked[0]) != null) {
                this.resortSprites = true;
                showRageBars = false;
                attack(actor, target, false);
                showRageBars = true;
                return true;
            }
            return false;
        } else if (label.equals(TipTexts.passThrough("逃跑"))) {
            // menuLabels[3]: only sets the flag; the escape is rolled at the next update().
            if (this.canFlee) {
                this.fleeRequested = true;
                return true;
            }
            new Toast(TipTexts.passThrough("无法逃跑"), 2000L).run();
            return false;
        } else if (label.equals(TipTexts.passThrough("技能"))) {
            // statusType 5 blocks the skill entry.
            if (actor.statusType == 5) {
                new Toast(TipTexts.passThrough("沉默中,无法使用技能!"), 2000L).run();
                return false;
            }
            Skill skill;
            if (actor == null) {
                skill = null;
            } else {
                // After the 176x208 skill window's run() returns, the selected skill, or null, is
                // read from the SkillMenu.
                SkillMenu selector = new SkillMenu(this, actor);
                WidgetWindow panel = new WidgetWindow(selector, GameScreen.offsetX, GameScreen.offsetY, 176, 208);
                panel.background = this.menuBackground;
                panel.run();
                panelDirty = true;
                skill = selector.getSelectedSkill();
            }
            if (skill == null) {
                return false;
            }
            Hero[] targets = null;
            // Type 6 skills: an ally skill with 0 targets acts on the caster; otherwise the target
            // side, whether dead units count and the count come from the skill.
            if (skill.type == 6) {
                // An ally skill with 0 targets applies to the caster. Other skills choose from the
                // enemies when getDivisor() is 1, or from the party otherwise.
                if (((MartialSkill) skill).kind == MartialSkill.KIND_ALLY && ((MartialSkill) skill).getTargets() == 0) {
                    targets = new Hero[]{actor};
                } else {
                    targets = selectTargets(((MartialSkill) skill).getDivisor() == 1 ? this.enemies : this.party, ((MartialSkill) skill).canTargetDead(),
                            ((MartialSkill) skill).getTargets());
                }
            } else if (skill.type == 9) {
                if (skill.getId() == 1052) {
                    targets = new Hero[]{actor};
                } else if (skill.getId() == 1053) {
                    // Collects the dead members; with none, selectTargets gets null and returns
                    // null, which shows the toast.
                    Vector dead = new Vector<>();
                    for (int i = 0; i < party.length; i++) {
                        Hero member;
                        if ((member = party[i]).handleDeath()) {
                            dead.addElement(member);
                        }
                    }
                    Hero[] deadUnits;
                    if (dead.size() == 0) {
                        deadUnits = null;
                    } else {
                        Hero[] list = new Hero[dead.size()];
                        for (int i = 0; i < list.length; i++) {
                            list[i] = (Hero) dead.elementAt(i);
                        }
                        deadUnits = list;
                    }
                    if ((targets = selectTargets(deadUnits, true, 1)) == null) {
                        drawAtPosition(GameScreen.frameGraphics);
                        new Toast(TipTexts.passThrough("我方没有死亡角色!"), 2000L).run();
                        return false;
                    }
                } else if (skill.getId() == 1054) {
                    targets = new Hero[]{actor};
                } else if (skill.getId() == 1055) {
                    targets = new Hero[]{actor};
                } else if (skill.getId() == 1056) {
                    targets = selectTargets(this.enemies, false, 1);
                } else if (skill.getId() == 1058) {
                    targets = new Hero[]{actor};
                }
            } else if (skill.type == 7) {
                targets = selectTargets(((MartialSkill) skill).getDivisor() == 1 ? this.enemies : this.party, ((MartialSkill) skill).canTargetDead(),
                        ((MartialSkill) skill).getTargets());
            }
            if (targets == null) {
                return false;
            }
            // Types 6, 7 and 9 cost getMpCost(); any other type costs 0.
            short cost = 0;
            if (skill.type == 9) {
                cost = skill.getMpCost();
            }
            if (skill.type == 6 || skill.type == 7) {
                cost = skill.getMpCost();
            }
            // MP is paid only after targets are confirmed; a type 7 skill charges the full cost to
            // both partners named by fromIndex and toIndex.
            if (skill.type != 7) {
                actor.addMp(-cost);
            } else {
                unnamed.GameScreen.instance.getPartyUnit(((SkillEffect) skill).fromIndex).addMp(-cost);
                unnamed.GameScreen.instance.getPartyUnit(((SkillEffect) skill).toIndex).addMp(-cost);
            }
            this.resortSprites = true;
            if (actor != null && targets != null && targets.length != 0 && skill != null) {
                this.statusText = skill.getName();
                // A single caster plays animation 6; a type 7 pair both lose their rage and play
                // animation 6 together before the skill.
                if (skill.type != 7) {
                    actor.play(6, 0);
                    waitForUnit(actor);
                    actor.setAnimation(2);
                    refreshScreen();
                } else {
                    Hero first = unnamed.GameScreen.instance.getPartyUnit(((SkillEffect) skill).fromIndex);
                    Hero second = unnamed.GameScreen.instance.getPartyUnit(((SkillEffect) skill).toIndex);
                    if (first != null && second != null) {
                        first.clearRage();
                        second.clearRage();
                        first.play(6, 0);
                        second.play(6, 0);
                        waitForActors(new Hero[]{first, second});
                        first.setAnimation(2);
                        second.setAnimation(2);
                        refreshScreen();
                    }
                }
                playSkill(actor, skill, targets);
                refreshScreen();
                this.statusText = null;
            }
            // Once targets are confirmed, a skill always ends the turn.
            return true;
        } else if (label.equals(TipTexts.passThrough("物品"))) {
            ItemPickerForm picker = new ItemPickerForm(this);
            WidgetWindow panel = new WidgetWindow(picker, GameScreen.offsetX, GameScreen.offsetY, 176, 208);
            panel.background = this.menuBackground;
            panel.run();
            panelDirty = true;
            Medicine item;
            if ((item = picker.getSelectedItem()) == null) {
                return false;
            }
            Hero[] targets;
            // Item cure code -7 allows dead targets. Single-target items pick 1 unit; others
            // cover the whole party from the cursor.
            if ((targets = selectTargets(this.party, item.cureCode == -7, item.singleTarget ? 1 : this.party.length)) == null) {
                return false;
            }
            // The item is spent before its animation, and only after targets are confirmed.
            unnamed.GameScreen.instance.removeItem(item, 1);
            this.resortSprites = true;
            if (actor != null && targets != null && targets.length != 0 && item != null) {
                this.statusText = item.getName();
                actor.play(6, 0);
                waitForUnit(actor);
                actor.setAnimation(2);
                refreshScreen();
                playItem(actor, item, targets);
                refreshScreen();
                this.statusText = actor.name;
            }
            // An item whose endsTurn is false returns to the menu so the member can act again.
            return item.endsTurn;
        } else if (label.equals(TipTexts.passThrough("商店"))) {
            // menuLabels[2]: the shop window never ends the turn.
            TradeScreen shop = new TradeScreen(shopItems, true);
            WidgetWindow panel = new WidgetWindow(shop, GameScreen.offsetX, GameScreen.offsetY, GameScreen.logicalWidth, GameScreen.logicalHeight);
            panel.background = this.menuBackground;
            panel.run();
            panelDirty = true;
            return false;
        } else if (label.equals(TipTexts.passThrough("防御"))) {
            // menuLabels[1]: marks the member selected and ends the turn; a selected target takes
            // half damage from type 7 skills, and playSkill clears the mark after each skill key
            // frame.
            actor.setSelected(true);
            return true;
        } else if (label.equals(TipTexts.passThrough("破"))) {
            // Every living enemy drops to 0 HP and plays its death, and the turn ends; the next
            // update() then sees a victory.
            if (ServiceMenu.buyItem(8)) {
                for (int i = 0; i < this.enemies.length; i++) {
                    Enemy enemy;
                    if (!(enemy = this.enemies[i]).handleDeath()) {
                        enemy.setHp(0);
                        if (enemy.hasAnimation(4)) {
                            enemy.enqueue(4, 0);
                        } else {
                            enemy.setAnimation(-1);
                            playAnimation(this.deathSprites.getAnimation(0, false), 0, enemy.x, enemy.y);
                        }
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Position of unit in candidates, matched by id; 0 when it is missing or either argument is
     * null.
     */
    private static int indexOfSlot(Hero[] candidates, Hero unit) {
        if (candidates != null && unit != null) {
            for (int i = 0; i < candidates.length; i++) {
                if (candidates[i].id == unit.id) {
                    return i;
                }
            }
            return 0;
        }
        return 0;
    }

    /**
     * Runs a target cursor over candidates and returns the highlighted group on key 5, or null on
     * -7. The group is count units starting at the cursor (see pickTargets); keys 2 and 8 move the
     * cursor back and forward, skipping dead units unless includeDead.
     */
    private Hero[] selectTargets(Hero[] candidates, boolean includeDead, int count) {
        if (candidates == null) {
            return null;
        }
        int index;
        if ((index = nextTargetIndex(candidates, -1, includeDead)) == -1) {
            return null;
        }
        // The top bar is restored to these on confirm and on cancel, since showTargetInfo
        // overwrites it.
        Image savedPortrait = this.currentPortrait;
        String savedText = this.statusText;
        targetsHighlight = pickTargets(candidates, index, count, includeDead);
        showTargetInfo(targetsHighlight);
        while (true) {
            long currentTimeMillis = System.currentTimeMillis();
            switch (GameScreen.consumeKey()) {
                case -7:
                    this.currentPortrait = savedPortrait;
                    this.statusText = savedText;
                    this.currentElement = -1;
                    targetsHighlight = null;
                    return null;
                case Canvas.KEY_NUM2: {
                    int previous;
                    if (candidates != null) {
                        previous = index;
                        // Searches backwards with wrap-around for a selectable unit; if none
                        // qualifies the cursor stays where it was.
                        int probe = (index - 1 + candidates.length) % candidates.length;
                        for (int tries = 0; tries < candidates.length; tries++) {
                            Hero candidate;
                            if ((candidate = candidates[probe]) != null && (includeDead || !candidate.handleDeath())) {
                                previous = probe;
                                break;
                            }
                            probe = (probe - 1 + candidates.length) % candidates.length;
                        }
                    } else {
                        previous = -1;
                    }
                    index = previous;
                    targetsHighlight = pickTargets(candidates, index, count, includeDead);
                    showTargetInfo(targetsHighlight);
                    break;
                }
                case Canvas.KEY_NUM5:
                    this.currentPortrait = savedPortrait;
                    this.statusText = savedText;
                    this.currentElement = -1;
                    return targetsHighlight;
                case Canvas.KEY_NUM8:
                    index = nextTargetIndex(candidates, index, includeDead);
                    targetsHighlight = pickTargets(candidates, index, count, includeDead);
                    showTargetInfo(targetsHighlight);
                    break;
                default:
                    break;
            }
            updateAll();
            drawAtPosition(GameScreen.frameGraphics);
            if (targetsHighlight != null) {
                for (int i = 0; i < targetsHighlight.length; i++) {
                    Graphics graphics = GameScreen.frameGraphics;
                    Hero target = targetsHighlight[i];
                    // The tick advances once per highlighted target each frame, so the pointer
                    // bobs faster with more targets.
                    this.pointerTick = (this.pointerTick + 1) % 20;
                    if (this.pointer != null && target != null) {
                        switch (target.kind) {
                            case 2:
                                // Party targets get the pointer on their left, moving right;
                                // enemies get it on their right, moving left.
                                GraphicsUtil.drawImage(graphics, this.pointer, 2, target.x - target.bodyWidth / 2 + this.pointerTick / 5, target.y - target.bodyHeight / 2, 40);
                                break;
                            case 3:
                                graphics.drawImage(this.pointer, target.x + target.bodyWidth / 2 - this.pointerTick / 5, target.y - target.bodyHeight / 2, 36);
                                break;
                            default:
                                break;
                        }
                        // Enemies under the cursor also get a 40-pixel HP bar. At 50 percent HP the
                        // fill is 40 * 50 / 100 - 2 = 18 pixels.
                        if (target.kind == 3) {
                            int barX = target.x - 20;
                            int barY = target.y - 7;
                            graphics.setColor(65280);
                            graphics.fillRect(barX + 1, barY + 1, 40 * target.getHpPercent() / 100 - 2, 5);
                            graphics.setColor(0);
                            graphics.drawRect(barX, barY, 39, 6);
                        }
                    }
                }
            }
            GameScreen.instance.flushGraphics();
            GraphicsUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - currentTimeMillis)));
        }
    }

    // Shows the target's name and element when only one kind of unit is highlighted.
    private void showTargetInfo(Hero[] targets) {
        // Needs at least one target.
        short slot = targets[0].id;
        for (int i = 1; i < targets.length; i++) {
            if (targets[i].id != slot) {
                slot = -1;
                break;
            }
        }
        // One target, or several sharing one id, shows that unit's name and element; a mixed group
        // leaves the top bar as it was.
        if (targets.length == 1 || slot != -1) {
            this.currentPortrait = null;
            this.statusText = targets[0].name;
            this.currentElement = targets[0].getRank();
        }
    }

    /**
     * From start, walks forward with wrap-around for at most one lap, collecting up to count units
     * that are alive (or any, with includeDead). Candidates [A, dead B, C] from start 2 with count
     * 2 give [C, A]. Returns null when nothing qualifies or count is 0.
     */
    private static Hero[] pickTargets(Hero[] candidates, int start, int count, boolean includeDead) {
        if (candidates != null && count > 0) {
            Vector picked = new Vector<>();
            int found = 0;
            for (int tries = 0; tries < candidates.length; tries++) {
                Hero candidate = candidates[start];
                if (includeDead || !candidate.handleDeath()) {
                    picked.addElement(candidate);
                    if (++found == count) {
                        break;
                    }
                }
                start = (start + 1) % candidates.length;
            }
            if (picked.size() == 0) {
                return null;
            }
            Hero[] result = new Hero[picked.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = (Hero) picked.elementAt(i);
            }
            return result;
        }
        return null;
    }

    /**
     * One living unit chosen uniformly, or null when none is alive.
     */
    private static Hero randomUnit(Hero[] candidates) {
        Vector alive;
        if ((alive = aliveList(candidates)) != null && alive.size() != 0) {
            return (Hero) alive.elementAt(GraphicsUtil.randomInt(alive.size()));
        }
        return null;
    }

    /**
     * Up to size distinct living units. Asking for as many as are alive, or more, returns all of
     * them in aliveList's reverse order; otherwise each pick is removed so none repeats. A size of
     * 0 gives an empty array.
     */
    private static Hero[] randomSubset(Hero[] candidates, int size) {
        Vector alive;
        if ((alive = aliveList(candidates)) != null && alive.size() != 0) {
            if (size >= alive.size()) {
                Hero[] result = new Hero[alive.size()];
                for (int i = 0; i < result.length; i++) {
                    result[i] = (Hero) alive.elementAt(i);
                }
                return result;
            }
            Hero[] result = new Hero[size];
            for (int i = 0; i < result.length; i++) {
                int pick = GraphicsUtil.randomInt(alive.size());
                result[i] = (Hero) alive.elementAt(pick);
                alive.removeElementAt(pick);
            }
            return result;
        }
        return null;
    }

    /**
     * Indexes this.party by the position in candidates, so candidates must be this.party or lined
     * up with it. The status and includeDead arguments are not read; status 6 is always left out.
     */
    private Hero[] aliveTargetsArray(Hero[] candidates, byte status, boolean includeDead) {
        if (candidates == null) {
            return null;
        }
        Vector vector = new Vector<>();
        for (int i = candidates.length - 1; i >= 0; i--) {
            if (candidates[i] != null && !candidates[i].handleDeath() && candidates[i].statusType != 6) {
                vector.addElement(this.party[i]);
            }
        }
        if (vector.size() == 0) {
            return null;
        }
        Hero[] result = new Hero[vector.size()];
        vector.copyInto(result);
        return result;
    }

    /**
     * First living unit in array order whose HP is under half its maximum: 49 of 100 qualifies, 50
     * does not.
     */
    private static Hero findWeakUnit(Hero[] candidates) {
        for (int i = 0; i < candidates.length; i++) {
            Hero unit;
            if (!(unit = candidates[i]).handleDeath() && unit.getHp() < unit.getMaxHp() / 2) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Uniform pick from the same set aliveTargetsArray builds, or null when that set is empty.
     */
    private Hero randomAliveTarget(Hero[] candidates, byte status, boolean includeDead) {
        if (candidates == null) {
            return null;
        }
        Vector vector = new Vector<>();
        for (int i = candidates.length - 1; i >= 0; i--) {
            if (candidates[i] != null && !candidates[i].handleDeath() && candidates[i].statusType != 6) {
                vector.addElement(this.party[i]);
            }
        }
        if (vector.size() == 0) {
            return null;
        }
        return (Hero) vector.elementAt(GraphicsUtil.randomInt(vector.size()));
    }

    /**
     * Ranking by enemy action: 9 picks the fastest, 10 the lowest defence and 11 the lowest HP.
     * Ties keep the earlier entry, and since aliveList is built in reverse that is the higher
     * index.
     */
    private static Hero chooseTarget(Hero[] candidates, Enemy enemy) {
        Vector alive;
        if ((alive = aliveList(candidates)) != null && alive.size() != 0) {
            Hero[] list = new Hero[alive.size()];
            for (int i = 0; i < list.length; i++) {
                list[i] = (Hero) alive.elementAt(i);
            }
            if (list.length == 0) {
                return null;
            }
            if (list.length == 1) {
                return list[0];
            }
            Hero choice = list[0];
            switch (enemy.aiType) {
                // Actions 0 and 1, like any unlisted one, pick at random.
                case 0:
                case 1:
                    choice = list[GraphicsUtil.randomInt(list.length)];
                    break;
                case 9:
                    for (int i = 0; i < list.length; i++) {
                        if (list[i].getTotalSpeed() > choice.getTotalSpeed()) {
                            choice = list[i];
                        }
                    }
                    break;
                case 10:
                    for (int i = 0; i < list.length; i++) {
                        if (list[i].getDefensePower() < choice.getDefensePower()) {
                            choice = list[i];
                        }
                    }
                    break;
                case 11:
                    for (int i = 0; i < list.length; i++) {
                        if (list[i].getHp() < choice.getHp()) {
                            choice = list[i];
                        }
                    }
                    break;
                default:
                    choice = list[GraphicsUtil.randomInt(list.length)];
                    break;
            }
            return choice;
        }
        return null;
    }

    /**
     * Living, non-null units from last to first; null for a null or empty array, an empty vector
     * when all are dead.
     */
    private static Vector aliveList(Hero[] candidates) {
        if (candidates != null && candidates.length != 0) {
            Vector vector = new Vector<>();
            for (int i = candidates.length - 1; i >= 0; i--) {
                if (candidates[i] != null && !candidates[i].handleDeath()) {
                    vector.addElement(candidates[i]);
                }
            }
            return vector;
        }
        return null;
    }

    /**
     * Index of the next selectable unit after index, with wrap-around. When no unit qualifies the
     * search ends where it began, at index + 1, so -1 comes only from a null array.
     */
    private static int nextTargetIndex(Hero[] candidates, int index, boolean includeDead) {
        if (candidates == null) {
            return -1;
        }
        int next = (index + 1) % candidates.length;
        for (int tries = 0; tries < candidates.length; tries++) {
            Hero candidate = candidates[next];
            if (includeDead || !candidate.handleDeath()) {
                return next;
            }
            next = (next + 1) % candidates.length;
        }
        return next;
    }

    /**
     * A null array counts as all dead, as does an empty one.
     */
    private static boolean allDead(Hero[] candidates) {
        if (candidates == null) {
            return true;
        }
        for (int i = 0; i < candidates.length; i++) {
            if (!candidates[i].handleDeath()) {
                return false;
            }
        }
        return true;
    }

    /**
     * When store check 5 passes, the party is restored, every living enemy loses half its HP, and
     * the battle continues. Otherwise a loss is game over unless canLose is set.
     */
    private boolean onDefeat() {
        this.statusText = TipTexts.passThrough("战斗失败!");
        this.battleResult = 2;
        if (this.canLose) {
            new Toast(TipTexts.passThrough("提示:本场战斗允许失败!"), -1L).run();
        }
        // buyItem(5) decides whether the party gets another chance.
        if (ServiceMenu.buyItem(5)) {
            for (int i = 0; i < this.party.length; i++) {
                this.party[i].restoreFull();
                this.party[i].clearStatusEffect();
                this.party[i].setAnimation(2);
            }
            for (int i = 0; i < this.enemies.length; i++) {
                if (!this.enemies[i].handleDeath()) {
                    // Integer halving: an enemy with 75 HP loses 37 and keeps 38.
                    this.enemies[i].addHp(-this.enemies[i].getHp() / 2);
                }
            }
            // The battle continues, and the next update() tests both sides again.
            return false;
        }
        if (!this.canLose) {
            unnamed.GameScreen.instance.abortRequested = true;
        }
        return true;
    }

    /**
     * Nothing drops when the party's average level is 5 or more above the enemies'. Each enemy rolls
     * on its own.
     */
    private Skill[] rollDrops() {
        if (Hero.averageLevel(this.party) >= Hero.averageLevel(this.enemies) + 5) {
            return null;
        }
        short[][] table = null;
        Vector vector = new Vector<>();
        for (int i = 0; i < this.enemies.length; i++) {
            Enemy enemy = this.enemies[i];
            // Each doubling flag doubles the chance, so with both set a chance of 25 becomes 100.
            int chance = enemy.dropChance;
            if (ServiceMenu.doubleDrop) {
                chance <<= 1;
            }
            if (unnamed.GameScreen.instance.eventDoubleDrop) {
                chance <<= 1;
            }
            if (GraphicsUtil.randomInt(100) <= chance) {
                // The table is read from /d.dat only once the first enemy succeeds its roll.
                if (table == null) {
                    table = loadDropTable();
                }
                // An unreadable table discards every drop, including ones already rolled.
                if (table == null) {
                    return null;
                }
                Vector group;
                // Each successful enemy adds one random item from its dropGroup's row.
                if ((group = dropsForGroup(enemy.dropGroup, table)) != null && group.size() > 0) {
                    vector.addElement(group.elementAt(GraphicsUtil.randomInt(group.size())));
                }
            }
        }
        if (vector.size() == 0) {
            return null;
        }
        Skill[] drops = new Skill[vector.size()];
        for (int i = 0; i < drops.length; i++) {
            drops[i] = (Skill) vector.elementAt(i);
        }
        return drops;
    }

    /**
     * Items of the first row whose first short equals group, skipping unknown ids; null when no
     * row matches.
     */
    private static Vector dropsForGroup(int group, short[][] table) {
        if (table == null) {
            return null;
        }
        for (int i = 0; i < table.length; i++) {
            short[] row;
            if ((row = table[i]) != null && row.length != 0 && row[0] == group) {
                Vector vector = new Vector<>();
                for (int j = 1; j < row.length; j++) {
                    Skill item;
                    if ((item = GameResources.getItem(row[j])) != null) {
                        vector.addElement(item);
                    }
                }
                return vector;
            }
        }
        return null;
    }

    /**
     * Reads /d.dat as big-endian data: a short row count, then per row a short group, a signed
     * byte count and that many short item ids. A count of 0 or less, which includes any byte of
     * 128 or more, gives a row holding only the group.
     */
    private static short[][] loadDropTable() {
        byte[] data;
        if ((data = GraphicsUtil.readResource("/d.dat")) == null) {
            return null;
        }
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            short length;
            if ((length = dataInputStream.readShort()) <= 0) {
                return null;
            }
            short[][] table = new short[length][];
            for (int i = 0; i < table.length; i++) {
                short group = dataInputStream.readShort();
                short count;
                if ((count = dataInputStream.readByte()) <= 0) {
                    table[i] = new short[1];
                    table[i][0] = group;
                } else {
                    table[i] = new short[count + 1];
                    table[i][0] = group;
                    for (int j = 1; j < table[i].length; j++) {
                        table[i][j] = dataInputStream.readShort();
                    }
                }
            }
            return table;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Both streams are closed whether reading succeeds or fails.
            GraphicsUtil.closeStream(byteArrayInputStream);
            GraphicsUtil.closeStream(dataInputStream);
        }
    }

    /**
     * Per enemy: expReward plus 2 * expReward * levelDiff / 10 (the shift binds before the
     * division), floored at 0. expReward 30 at level 12 against a level-10 unit gives 30 + 120 /
     * 10 = 42. At level 4 it gives 30 - 360 / 10 = -6, which becomes 0.
     */
    private int calcExpReward(Hero unit) {
        if (unit == null) {
            return 0;
        }
        int total = 0;
        for (int i = 0; i < this.enemies.length; i++) {
            // Each enemy's share is floored at 0 on its own, so a low-level enemy cannot cancel a
            // stronger one's reward.
            total += Math.max(0, this.enemies[i].expReward + (this.enemies[i].expReward * (this.enemies[i].level - unit.level) << 1) / 10);
        }
        return Math.max(0, total);
    }

    /**
     * The same formula as calcExpReward, using goldReward.
     */
    private int calcGoldReward(Hero unit) {
        if (unit == null) {
            return 0;
        }
        int total = 0;
        for (int i = 0; i < this.enemies.length; i++) {
            // A goldReward of 20 at level 15 against a level-10 unit gives 20 + 200 / 10 = 40.
            total += Math.max(0, this.enemies[i].goldReward + (this.enemies[i].goldReward * (this.enemies[i].level - unit.level) << 1) / 10);
        }
        return Math.max(0, total);
    }

    /**
     * Melee strike by unit on target. Unless inPlace, the attacker walks over with animation 3,
     * strikes, and walks back with animation 5; a target that survives may counter once.
     */
    private void attack(Hero unit, Hero target, boolean inPlace) {
        if (unit == null) {
            return;
        }
        int homeX = unit.x;
        int homeY = unit.y;
        if (!inPlace) {
            unit.play(3, 0);
            waitForUnit(unit);
            // Party member id 3 stands 70 pixels right of the target, every other attacker 50.
            if (unit.kind == 2 && unit.id == 3) {
                unit.x = target.x + 70;
            } else {
                unit.x = target.x + 50;
            }
            unit.y = target.y;
        }
        // A critical always hits.
        boolean critical = unit.rollCritical();
        boolean hit = unit.rollHit(target);
        if (critical) {
            hit = true;
        }
        unit.playOnce(4, 0, true);
        playStrike(unit, target, critical, hit);
        // A counter needs a surviving target and an attacker that walked over; the counter strike
        // always hits and never crits.
        if (target.rollCounter(unit) && !target.handleDeath() && !inPlace) {
            this.comboCount = 0;
            this.currentPortrait = null;
            this.statusText = target.name + TipTexts.passThrough("的反击");
            playAnimation(this.counterSprites.getAnimation(0, false), 0, target.x, target.y - target.bodyHeight / 2);
            target.playOnce(target.kind == 3 ? 2 : 4, 0, true);
            playStrike(target, unit, false, true);
            waitForEffects();
            target.enqueue(0, -1);
            this.currentPortrait = unit.portrait;
            this.statusText = unit.name;
        }
        unit.handleDeath();
        if (!inPlace && !unit.handleDeath()) {
            unit.play(5, 0);
            waitForUnit(unit);
            unit.x = homeX;
            unit.y = homeY;
        }
        // A living attacker returns to animation 2; a dead one plays animation 8 and is moved back
        // home.
        if (!unit.handleDeath()) {
            unit.enqueue(2, -1);
        } else {
            unit.enqueue(8, 0);
            unit.x = homeX;
            unit.y = homeY;
        }
        // Waits for badges, sparks and the attacker's queue before the turn goes on.
        refreshScreen();
        waitForEffects();
        waitForUnit(unit);
    }

    /**
     * Draws the scene once and pushes it to the screen.
     */
    private void refreshScreen() {
        drawAtPosition(GameScreen.frameGraphics);
        GameScreen.instance.flushGraphics();
    }

    /**
     * An enemy's melee attack. The enemy stands 50 pixels left of the target. A preemptive counter
     * strikes first and can kill the enemy before it swings.
     */
    private void enemyAttack(Enemy enemy, Hero target, boolean inPlace) {
        // The element shown for the enemy is saved, since the counter messages blank it.
        int savedElement = this.currentElement;
        if (enemy == null) {
            return;
        }
        int homeX = enemy.x;
        int homeY = enemy.y;
        showRageBars = false;
        if (!inPlace) {
            // Enemies strike from the left, the side they stand on.
            enemy.x = target.x - 50;
            enemy.y = target.y;
            drawAtPosition(GameScreen.frameGraphics);
            GameScreen.instance.flushGraphics();
        }
        boolean hit = enemy.rollHit(target);
        boolean preemptive = target.rollPreempt(enemy);
        boolean critical;
        // Rolled by the target: a critical or a preemptive counter forces the enemy's hit, and the
        // critical applies only to the preemptive strike.
        if ((critical = target.rollCritical()) || preemptive) {
            hit = true;
        }
        if (preemptive && !inPlace) {
            this.currentElement = -1;
            this.statusText = target.name + TipTexts.passThrough("的先制反击");
            playAnimation(this.counterSprites.getAnimation(0, false), 0, target.x + (target.getFacing() == 0 ? target.bodyWidth / 2 : -target.bodyWidth / 2), target.y - target.bodyHeight / 2);
            target.playOnce(4, 0, true);
            playStrike(target, enemy, critical, hit);
            target.setAnimation(2);
            // If the preemptive strike killed the enemy, its own strike is skipped.
            if (enemy.handleDeath()) {
                showRageBars = true;
                return;
            }
            this.statusText = enemy.name;
            this.currentElement = savedElement;
        }
        // Enemy strike animation 2; the enemy's own strike never crits.
        enemy.playOnce(2, 0, true);
        playStrike(enemy, target, false, hit);
        boolean countered = target.rollCounter(enemy);
        // As with party attacks, a counter needs an attacker that walked over and a surviving
        // target.
        if (!inPlace && countered && !target.handleDeath()) {
            this.comboCount = 0;
            this.currentElement = -1;
            this.statusText = target.name + TipTexts.passThrough("的反击");
            playAnimation(this.counterSprites.getAnimation(0, false), 0, target.x, target.y - target.bodyHeight / 2);
            target.playOnce(target.kind == 3 ? 2 : 4, 0, true);
            playStrike(target, enemy, false, true);
            waitForEffects();
            target.setAnimation(2);
            refreshScreen();
            this.currentElement = savedElement;
            this.statusText = enemy.name;
        }
        if (!inPlace) {
            enemy.x = homeX;
            enemy.y = homeY;
        }
        if (!enemy.handleDeath()) {
            // Living enemies go back to animation 0.
            enemy.setAnimation(0);
        }
        showRageBars = true;
    }

    /**
     * An enemy's skill: animation 2 as the cast, back to 0, then playSkill; without targets
     * nothing happens.
     */
    private void castSkill(Hero unit, Hero[] targets, MartialSkill skill) {
        if (unit != null && targets != null && targets.length != 0 && skill != null) {
            this.statusText = skill.getName();
            unit.hasAnimation(2);
            unit.play(2, 0);
            waitForUnit(unit);
            unit.setAnimation(0);
            refreshScreen();
            playSkill(unit, skill, targets);
            refreshScreen();
            this.statusText = null;
        }
    }

    /**
     * A bouncing damage number: y and height both start at the ground line, offsetY -8 is the
     * upward speed, width 1 is the gravity step added each frame, and offsetX drifts one pixel per
     * frame, right for facing 1 and left otherwise.
     */
    private static StatBadge createNumberEffect(int value, Image digits, int x, int y, int facing) {
        StatBadge effect = new StatBadge(value, digits);
        effect.x = x;
        effect.y = y;
        effect.height = y;
        effect.offsetY = -8;
        effect.width = 1;
        if (facing == 1) {
            effect.offsetX = 1;
        } else {
            effect.offsetX = -1;
        }
        return effect;
    }

    /**
     * Same motion as createNumberEffect, with critImage handed to the badge.
     */
    private static StatBadge createCritEffect(int value, Image digits, Image critImage, int x, int y, int facing) {
        StatBadge effect = new StatBadge(value, digits, critImage);
        effect.x = x;
        effect.y = y;
        effect.height = y;
        effect.offsetY = -8;
        effect.width = 1;
        if (facing == 1) {
            effect.offsetX = 1;
        } else {
            effect.offsetX = -1;
        }
        return effect;
    }

    /**
     * Text badge naming the status code; null when the code has no name.
     */
    private static StatBadge createStatusEffect(int status, int x, int y, int facing) {
        return createTextEffect(MartialSkill.getStatusName(status), x, y);
    }

    /**
     * Red text (16711680 is 0xFF0000) with the same bounce as the number badges.
     */
    private static StatBadge createTextEffect(String text, int x, int y) {
        if (text == null) {
            return null;
        }
        StatBadge effect = new StatBadge(text, 16711680);
        effect.x = x;
        effect.y = y;
        effect.height = y;
        effect.offsetY = -8;
        effect.width = 1;
        return effect;
    }

    // Plays the attacker's strike animation and deals damage on each key frame.
    private void playStrike(Hero attacker, Hero target, boolean critical, boolean hit) {
        // Does nothing against a target already counted dead.
        if (attacker != null && target != null && !target.handleDeath()) {
            int lastFrame = -1;
            // The attack animation's hit count splits the damage across its key frames.
            int hits = attacker.player.getHitCount();
            while (!attacker.isIdle()) {
                long currentTimeMillis = System.currentTimeMillis();
                tickRageExcept(attacker);
                updateAll();
                // Damage lands once per new key frame, and only when the strike hits.
                if (attacker.isOnKeyFrame() && lastFrame != attacker.getFrameIndex() && hit) {
                    if (critical) {
                        MainMIDlet.display.vibrate(200);
                    }
                    this.comboCount++;
                    panelDirty = true;
                    if (target.kind == 3) {
                        target.play(3, 0);
                        target.enqueue(0, -1);
                    } else {
                        target.play(7, 0);
                        target.enqueue(2, -1);
                    }
                    lastFrame = attacker.getFrameIndex();
                    SkillSprite hitSprite = new SkillSprite(this.hitSprites);
                    hitSprite.play(0, 0);
                    hitSprite.x = target.x;
                    hitSprite.y = target.y - target.bodyHeight / 2;
                    this.hitActors.addElement(hitSprite);
                    int damage = attacker.calcFinalDamage(target);
                    // Per key frame: max(1, damage, doubled on a critical, / hits). Damage 90 with
                    // 3 hits and a critical gives 60 per hit; a guard halves it to 30, and buff 2
                    // on the target cuts that to max(1, 30 / 10) = 3.
                    int perHit = Math.max(1, (critical ? damage << 1 : damage) / hits);
                    boolean guarded = false;
                    Hero guard;
                    if ((guard = findGuard(target)) != null) {
                        guarded = true;
                        perHit /= 2;
                    }
                    if (target.getBuffTurns(2) > 0) {
                        perHit = Math.max(1, perHit / 10);
                    }
                    if (perHit > 0) {
                        if (critical) {
                            this.effects.addElement(createCritEffect(perHit, GameResources.bigDigitsImage, this.critDigits, target.x, target.y, target.getFacing()));
                        } else {
                            this.effects.addElement(createNumberEffect(perHit, GameResources.bigDigitsImage, target.x, target.y, target.getFacing()));
                        }
                    }
                    // Buff 2 turns the hit into MP loss and then ends, so later key frames of the
                    // same strike hit HP at full.
                    if (target.getBuffTurns(2) > 0) {
                        target.addMp(-perHit);
                        target.setBuffTurns(2, 0);
                    } else {
                        target.addHp(-perHit);
                    }
                    // The guard takes the same halved amount and loses its buff 3.
                    if (guarded && guard != null) {
                        if (perHit > 0) {
                            if (critical) {
                                this.effects.addElement(createCritEffect(perHit, GameResources.bigDigitsImage, this.critDigits, guard.x, guard.y, guard.getFacing()));
                            } else {
                                this.effects.addElement(createNumberEffect(perHit, GameResources.bigDigitsImage, guard.x, guard.y, guard.getFacing()));
                            }
                        }
                        guard.addHp(-perHit);
                        guard.setBuffTurns(3, 0);
                    }
                }
                if (attacker.isOnKeyFrame() && lastFrame == attacker.getFrameIndex() && !hit) {
                    this.effects.addElement(createTextEffect("失误 ", target.x, target.y));
                }
                Graphics graphics = GameScreen.frameGraphics;
                if (critical) {
                    // shake the screen on critical hits
                    graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                    graphics.translate(GraphicsUtil.randomSignedInt(8), GraphicsUtil.randomSignedInt(4));
                    GameScreen.clearBackground(graphics);
                    target.draw(graphics, target.x, target.y);
                    attacker.draw(graphics, attacker.x, attacker.y);
                    drawEffects(graphics);
                    drawHitSprites(graphics);
                    graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                    panelDirty = true;
                    drawPanel(graphics);
                } else {
                    drawAtPosition(graphics);
                }
                GameScreen.instance.flushGraphics();
                GraphicsUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - currentTimeMillis)));
            }
            // No key frame was met: the whole damage (doubled on a critical) lands once at the
            // end, without splitting, guard or buff 2.
            if (lastFrame == -1) {
                if (hit) {
                    int damage = attacker.calcFinalDamage(target);
                    int total = critical ? damage << 1 : damage;
                    this.effects.addElement(createNumberEffect(total, GameResources.bigDigitsImage, target.x, target.y, target.getFacing()));
                    target.addHp(-total);
                    panelDirty = true;
                } else {
                    this.effects.addElement(createTextEffect(TipTexts.passThrough("失误"), target.x, target.y));
                }
            }
            // Party members play animation 8 and are waited for; enemies play animation 4 or,
            // lacking it, vanish under the death overlay.
            if (target.handleDeath()) {
                if (target.kind == 2) {
                    target.enqueue(8, 0);
                    waitForUnit(target);
                } else if (target.hasAnimation(4)) {
                    target.enqueue(4, 0);
                } else {
                    target.setAnimation(-1);
                    playAnimation(this.deathSprites.getAnimation(0, false), 0, target.x, target.y);
                }
            }
            // A landed hit removes status 6.
            if (hit && target.statusType == 6) {
                target.clearStatusEffect();
            }
        }
    }

    // Returns a party member whose guard buff protects the target.
    private Hero findGuard(Hero target) {
        // Enemies are never guarded. The first member with buff 3 guards any other member who has
        // no buff 3 of its own.
        if (target != null && target.kind != 3) {
            for (int i = 0; i < this.party.length; i++) {
                if (this.party[i].getBuffTurns(3) > 0 && target.id != this.party[i].id && target.getBuffTurns(3) <= 0) {
                    return this.party[i];
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Plays the skill animation and applies its effect on each new key frame to every target.
     * isFullScreen() skills play once at screen centre; others play on each target.
     */
    private void playSkill(Hero caster, Skill skill, Hero[] targets) {
        // Set before the null checks and cleared at the end, so the field stays black while the
        // skill plays.
        this.fullScreenEffect = skill.isFullScreen();
        if (caster != null && skill != null && targets != null) {
            SpriteSet sprites;
            // A skill with both a range and a recolour image recolours the images "variant"
            // of its sprite set with the palette "variant_range".
            if (skill.getRange() != 0 && skill.getRecolourImage() != 0) {
                String name = "r" + skill.getAnimationId();
                short variant = skill.getRecolourImage();
                byte range = skill.getRange();
                (sprites = SpriteSet.load(name)).applyImage(variant + "", variant + "_" + range);
            } else {
                sprites = SpriteSet.load("r" + skill.getAnimationId());
            }
            Animation animation = null;
            if (sprites != null) {
                (animation = sprites.getAnimation(0, caster.getFacing() == 0)).setLoopCount(0);
            }
            int lastFrame = -1;
            boolean firstHit = true;
            // touched marks targets already hit; each target's first key frame passes firstHit
            // true to the effect code, and later ones pass false.
            boolean[] touched = new boolean[targets.length];
            while (animation != null && !animation.isFinished()) {
                long currentTimeMillis = System.currentTimeMillis();
                updateAll();
                animation.update();
                int[] result = null;
                boolean statusShown = false;
                if (animation.isKeyFrame() && lastFrame != animation.getFrameIndex()) {
                    this.comboCount++;
                    panelDirty = true;
                    for (int i = 0; i < targets.length; i++) {
                        Hero target = targets[i];
                        boolean guarded = false;
                        Hero guard = null;
                        // Guarding applies only to single-target skills.
                        if (targets.length == 1 && (guard = findGuard(target)) != null) {
                            guarded = true;
                        }
                        if (!touched[i]) {
                            statusShown = false;
                            touched[i] = true;
                            firstHit = true;
                        }
                        if (target.kind == 3) {
                            target.play(3, 0);
                            target.enqueue(0, -1);
                        } else {
                            // Ally type 6 skills and type 9 skills play no hurt animation and no
                            // spark.
                            if ((skill.type != 6 || ((MartialSkill) skill).kind != MartialSkill.KIND_ALLY) && skill.type != 9) {
                                target.play(7, 0);
                            }
                            target.enqueue(2, -1);
                        }
                        lastFrame = animation.getFrameIndex();
                        if ((skill.type != 6 || ((MartialSkill) skill).kind != MartialSkill.KIND_ALLY) && skill.type != 9) {
                            SkillSprite hitSprite = new SkillSprite(this.hitSprites);
                            hitSprite.playWith(0, 0, 0, target.getFacing() == 0);
                            hitSprite.x = target.x;
                            hitSprite.y = target.y - target.bodyHeight / 2;
                            this.hitActors.addElement(hitSprite);
                        }
                        if (skill.type == 6) {
                            // result[1] is the HP change, negative for damage. With buff 2 on the
                            // target and a non-ally skill, a tenth of it goes to MP instead: -100
                            // becomes -10 MP.
                            result = ((MartialSkill) skill).computeEffect(caster, target, firstHit);
                            if (target.getBuffTurns(2) > 0 && ((MartialSkill) skill).kind != MartialSkill.KIND_ALLY) {
                                result[1] /= 10;
                                target.addMp(result[1]);
                            } else {
                                // A guard halves the damage and takes the same half itself, losing
                                // buff 3.
                                if (guarded && guard != null && result[1] < 0) {
                                    result[1] /= 2;
                                    guard.addHp(result[1]);
                                    guard.setBuffTurns(3, 0);
                                }
                                target.addHp(result[1]);
                            }
                        } else if (skill.type == 7) {
                            Hero first = unnamed.GameScreen.instance.getPartyUnit(((SkillEffect) skill).fromIndex);
                            Hero second = unnamed.GameScreen.instance.getPartyUnit(((SkillEffect) skill).toIndex);
                            MartialSkill dual = (SkillEffect) skill;
                            int[] effect = {0, 0, 0, 0, 0};
                            if (target != null && first != null && second != null) {
                                if (dual.getDamagePercent() > 0) {
                                    // Combined attack 60 + 40 = 100 at 150 percent gives 150;
                                    // divisor 1 keeps 150, defence 30 leaves 120, a
                                    // damageReduction of 10 leaves 108, the floor 100 / 4 = 25
                                    // does not apply; then a 95 to 105 percent roll, the HP change
                                    // limits, and half for a selected target.
                                    int raw = (first.getAttackPower() + second.getAttackPower()) * dual.getDamagePercent() / 100;
                                    int split = raw / dual.divisor;
                                    int damage = split - target.getDefensePower();
                                    if (first.kind == 2) {
                                        // Applied when the first partner is a party member, with
                                        // the target read as an Enemy.
                                        damage -= damage * ((Enemy) target).damageReduction / 100;
                                    }
                                    if (damage < (first.getAttackPower() + second.getAttackPower()) / 4) {
                                        damage = (first.getAttackPower() + second.getAttackPower()) / 4;
                                    }
                                    int rolled = damage * GraphicsUtil.randomRange(95, 105) / 100;
                                    int capped = Math.min(GameLimits.maxHpChange, rolled);
                                    int dealt = Math.max(GameLimits.minHpChange, capped);
                                    if (target.isSelected()) {
                                        dealt /= 2;
                                    }
                                    target.addHp(-dealt);
                                    // The damage shown is the amount actually dealt, after the
                                    // selected-target halving above.
                                    effect[1] = -dealt;
                                }
                                if (dual.hasStatusEffect() && firstHit) {
                                    effect[0] = dual.applyStatus(target);
                                }
                                if (dual.getHealAmount() > 0) {
                                    int heal = dual.getHealAmount();
                                    // Prop 1017 on the target raises the heal by half and 1018
                                    // doubles it, 1017 being checked first: a heal of 40 becomes
                                    // 60 or 80.
                                    if (target.hasInInventory(GameResources.findPropById(1017))) {
                                        heal = heal * 3 / 2;
                                    } else if (target.hasInInventory(GameResources.findPropById(1018))) {
                                        heal <<= 1;
                                    }
                                    int capped = Math.min(GameLimits.maxHpChange, heal);
                                    int amount = Math.max(GameLimits.minHpChange, capped);
                                    // A heal replaces any damage amount in effect[1] for the
                                    // badge.
                                    effect[1] = amount;
                                    target.addHp(amount);
                                }
                            }
                            result = effect;
                        } else if (skill.type == 9) {
                            result = ((SpecialSkill) skill).applyEffect(caster, target);
                            // Skill 1053 gives the caster's HP to the target, so the caster is
                            // marked dead and plays its hurt and then its death animation.
                            if (skill.getId() == 1053) {
                                caster.handleDeath();
                                caster.play(7, 0);
                                caster.enqueue(8, 0);
                                waitForUnit(caster);
                            }
                        }
                        firstHit = false;
                        StatBadge numberEffect = null;
                        // Losses show in red digits and gains in green; the absolute value is
                        // written back into result[1].
                        if (result[1] != 0) {
                            if (result[1] < 0) {
                                result[1] = Math.abs(result[1]);
                                numberEffect = createNumberEffect(result[1], GameResources.bigDigitsImage, target.x, target.y, target.getFacing());
                            } else if (result[1] > 0) {
                                result[1] = Math.abs(result[1]);
                                numberEffect = createNumberEffect(result[1], GameResources.bigGreenDigitsImage, target.x, target.y, target.getFacing());
                            }
                            this.effects.addElement(numberEffect);
                        }
                        if (guarded && guard != null && result[1] < 0 && result[1] != 0) {
                            result[1] = Math.abs(result[1]);
                            StatBadge guardEffect = createNumberEffect(result[1], GameResources.bigDigitsImage, guard.x, guard.y, guard.getFacing());
                            this.effects.addElement(guardEffect);
                        }
                        // On each target's first key frame every target may show its status badge;
                        // on later key frames only the first target with a status does, and status
                        // 8 never shows.
                        if (result[0] != 0 && result[0] != 8 && !statusShown) {
                            StatBadge statusEffect = createStatusEffect(result[0], target.x, target.y, caster.getFacing());
                            this.effects.addElement(statusEffect);
                            statusShown = true;
                        }
                        // The mark from the menuLabels[1] entry lasts only until the target is
                        // reached by a skill key frame.
                        target.setSelected(false);
                    }
                }
                Graphics graphics = GameScreen.frameGraphics;
                drawAtPosition(graphics);
                if (skill.isFullScreen()) {
                    animation.paint(graphics, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2);
                } else {
                    for (int i = 0; i < targets.length; i++) {
                        animation.paint(graphics, targets[i].x, targets[i].y);
                    }
                }
                // Top bar and panel are redrawn after the animation so they stay above it.
                drawTopBar(graphics);
                drawPanel(graphics);
                GameScreen.instance.flushGraphics();
                GraphicsUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - currentTimeMillis)));
            }
            // No key frame: the effect is applied once per target at the end with firstHit true;
            // type 7 then goes through computeEffect rather than the dual formula, and neither
            // guard nor buff 2 applies.
            if (lastFrame == -1) {
                for (int i = 0; i < targets.length; i++) {
                    Hero target = targets[i];
                    int[] result = null;
                    if (skill.type == 6 || skill.type == 7) {
                        result = ((MartialSkill) skill).computeEffect(caster, target, true);
                        target.addHp(result[1]);
                    }
                    if (skill.type == 9) {
                        // applyEffect has already dealt the HP it answers.
                        result = ((SpecialSkill) skill).applyEffect(caster, target);
                    }
                    if (result[1] != 0) {
                        StatBadge numberEffect;
                        if (result[1] > 0) {
                            numberEffect = createNumberEffect(Math.abs(result[1]), GameResources.bigGreenDigitsImage, target.x, target.y, caster.getFacing());
                        } else {
                            numberEffect = createNumberEffect(Math.abs(result[1]), GameResources.bigDigitsImage, target.x, target.y, caster.getFacing());
                        }
                        this.effects.addElement(numberEffect);
                    }
                    if (result[0] != 0) {
                        StatBadge statusEffect = createStatusEffect(result[0], target.x, target.y, caster.getFacing());
                        this.effects.addElement(statusEffect);
                    }
                }
            }
            // Dead targets play their death; living party targets go back to animation 2 and
            // enemies to 0.
            for (int i = 0; i < targets.length; i++) {
                Hero target;
                if ((target = targets[i]).handleDeath()) {
                    if (target.kind == 2) {
                        target.enqueue(8, 0);
                        waitForUnit(target);
                    } else if (target.hasAnimation(4)) {
                        target.enqueue(4, 0);
                    } else {
                        target.setAnimation(-1);
                        playAnimation(this.deathSprites.getAnimation(0, false), 0, target.x, target.y);
                    }
                } else if (targets[i].kind == 2) {
                    targets[i].enqueue(2, -1);
                } else {
                    targets[i].enqueue(0, -1);
                }
            }
            // A category 0 type 6 skill ends buff 2 on every party target afterwards.
            if (skill.type == 6 && ((MartialSkill) skill).getCategory() == 0) {
                for (int i = 0; i < targets.length; i++) {
                    if (targets[i].kind == 2) {
                        targets[i].setBuffTurns(2, 0);
                    }
                }
            }
            this.fullScreenEffect = false;
        }
    }

    /**
     * Plays item animation r121 over each target, then applies the item to each target, showing at
     * most one number badge per target plus any status badge.
     */
    private void playItem(Hero user, Medicine item, Hero[] targets) {
        if (user != null && item != null && targets != null) {
            SpriteSet sprites = SpriteSet.load("r121");
            Animation animation = null;
            if (sprites != null) {
                (animation = sprites.getAnimation(0, false)).setLoopCount(0);
            }
            while (animation != null && !animation.isFinished()) {
                long currentTimeMillis = System.currentTimeMillis();
                updateAll();
                animation.update();
                Graphics graphics = GameScreen.frameGraphics;
                drawAtPosition(graphics);
                for (int i = 0; i < targets.length; i++) {
                    animation.paint(graphics, targets[i].x, targets[i].y);
                }
                GameScreen.instance.flushGraphics();
                GraphicsUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - currentTimeMillis)));
            }
            for (int i = 0; i < targets.length; i++) {
                Hero target = targets[i];
                int[] result = item.applyEffect(target);
                StatBadge effect = null;
                if (result[0] != 0) {
                    effect = createStatusEffect(result[0], target.x, target.y, user.getFacing());
                    this.effects.addElement(effect);
                }
                // With both result[1] and result[2] positive a single badge for status code 98 is
                // shown; otherwise result[2] overrides result[1], and result[3] overrides both.
                if (result[1] > 0 && result[2] > 0) {
                    effect = createStatusEffect(98, target.x, target.y, user.getFacing());
                } else {
                    if (result[1] > 0) {
                        effect = createNumberEffect(result[1], GameResources.bigDigitsImage, target.x, target.y, user.getFacing());
                    }
                    if (result[2] > 0) {
                        effect = createNumberEffect(result[2], GameResources.bigDigitsImage, target.x, target.y, user.getFacing());
                    }
                }
                if (result[3] > 0) {
                    effect = createNumberEffect(result[3], GameResources.bigDigitsImage, target.x, target.y, user.getFacing());
                }
                // A status alone is already added above; an item that changed nothing adds nothing.
                if (effect != null && !this.effects.contains(effect)) {
                    this.effects.addElement(effect);
                }
            }
            panelDirty = true;
            for (int i = 0; i < targets.length; i++) {
                if (!targets[i].handleDeath()) {
                    targets[i].enqueue(2, -1);
                    // The last living target is remembered for enemy action 1.
                    this.lastTargetId = targets[i].id;
                }
            }
            // The turn waits for these badges before going on.
            waitForEffects();
        }
    }

    /**
     * Plays an animation once at (x, y) over the scene; units are not advanced while it runs, so
     * they hold still.
     */
    private void playAnimation(Animation animation, int unused, int x, int y) {
        if (animation == null) {
            return;
        }
        animation.setLoopCount(0);
        while (!animation.isFinished()) {
            long currentTimeMillis = System.currentTimeMillis();
            animation.update();
            drawAtPosition(GameScreen.frameGraphics);
            animation.paint(GameScreen.frameGraphics, x, y);
            GameScreen.instance.flushGraphics();
            GraphicsUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - currentTimeMillis)));
        }
    }

    private void waitForUnit(Hero unit) {
        if (unit == null) {
            return;
        }
        waitForActors(new SkillSprite[]{unit});
    }

    // Keeps the scene running until every actor has finished its animation and queue.
    private void waitForActors(SkillSprite[] actors) {
        if (actors != null && actors.length != 0) {
            while (true) {
                boolean allDone = true;
                for (int i = actors.length - 1; i >= 0; i--) {
                    SkillSprite actor;
                    if ((actor = actors[i]) != null
                            && (!actor.isIdle() || actor.queue != null && !actor.queue.isEmpty())) {
                        allDone = false;
                        break;
                    }
                }
                if (allDone) {
                    return;
                }
                long currentTimeMillis = System.currentTimeMillis();
                // Other units' rage keeps rising while the scene waits, unless someone is already
                // ready.
                if (this.actingUnit != null) {
                    tickRageExcept(this.actingUnit);
                }
                updateAll();
                refreshScreen();
                GraphicsUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - currentTimeMillis)));
            }
        }
    }

    // Slow devices advance everything twice per frame.
    private void updateAll() {
        // Dead units are advanced too, so their death animations play out.
        for (int i = 0; i < this.party.length; i++) {
            this.party[i].advance();
            if (GameScreen.fps <= 15) {
                this.party[i].advance();
            }
        }
        for (int i = 0; i < this.enemies.length; i++) {
            this.enemies[i].advance();
            if (GameScreen.fps <= 15) {
                this.enemies[i].advance();
            }
        }
        updateEffects();
        if (GameScreen.fps <= 15) {
            updateEffects();
        }
        updateHitSprites();
        if (GameScreen.fps <= 15) {
            updateHitSprites();
        }
    }

    private void updateHitSprites() {
        // Finished sparks are collected first and removed afterwards, so removal does not shift
        // the indexes being read.
        Vector finished = new Vector<>();
        for (int i = 0; i < this.hitActors.size(); i++) {
            SkillSprite actor;
            (actor = (SkillSprite) this.hitActors.elementAt(i)).advance();
            if (actor.isIdle()) {
                finished.addElement(actor);
            }
        }
        for (int i = 0; i < finished.size(); i++) {
            this.hitActors.removeElement(finished.elementAt(i));
        }
    }

    // Moves the floating numbers; they bounce until they come to rest on their ground line.
    private void updateEffects() {
        Vector landed = new Vector<>();
        for (int i = 0; i < this.effects.size(); i++) {
            StatBadge effect = (StatBadge) this.effects.elementAt(i);
            // Trace from offsetY -8: the badge rises 28 pixels over 7 frames, lands after 15
            // frames at speed 7, bounces with -3 for 3 pixels, lands 5 frames later, then stops at
            // speed 0 and is removed, about 21 frames in all, drifting offsetX each frame.
            if (effect.y != effect.height || effect.offsetY != 0) {
                effect.offsetY += effect.width;
                effect.offsetX = effect.offsetX;
                effect.x += effect.offsetX;
                effect.y += effect.offsetY;
                if (effect.y >= effect.height) {
                    effect.offsetY = -Math.abs(effect.offsetY / 2);
                    effect.y = effect.height;
                }
            }
            if (effect.offsetY == 0 && effect.height == effect.y) {
                landed.addElement(effect);
            }
        }
        for (int i = 0; i < landed.size(); i++) {
            this.effects.removeElement(landed.elementAt(i));
        }
    }

    /**
     * The draw list is a linked list of sprites built with MapObject.insertSorted, starting from
     * party[0] (which must not be null). It is rebuilt only while resortSprites is set.
     */
    private void refreshSpriteList() {
        if (!this.resortSprites) {
            return;
        }
        this.spriteHead = this.party[0];
        for (int i = 1; i < this.party.length; i++) {
            if (this.party[i] != null) {
                // insertSorted returns the list's new head, which replaces spriteHead.
                this.spriteHead = MapObject.insertSorted(this.spriteHead, this.party[i]);
            }
        }
        for (int i = 0; i < this.enemies.length; i++) {
            if (this.enemies[i] != null) {
                this.spriteHead = MapObject.insertSorted(this.spriteHead, this.enemies[i]);
            }
        }
    }
}
