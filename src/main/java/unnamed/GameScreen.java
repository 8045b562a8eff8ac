/*
 * Runs the field map and holds the player's state. loadMap saves the old map's state into
 * savedData, builds the new GameMap, places the party and runs the map's entry events; update and
 * tryMove then handle keys, walking, encounters and events each frame. runEvent and the inventory,
 * money, variable and task methods work on the state kept here, and createSaveState and
 * loadSaveState move that state to and from SaveData. The party must exist, via initParty or
 * loadSaveState, before show() calls loadMap, because loading reads party[0]. After an event, a
 * change of targetMapId loads the new map.
 */
package unnamed;


import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Screen {
   /**
    * firstSetId plus a set index gives the id of that set's SetBonus entry, which findSetIndex and
    * addItemToInventory look up through GameResources.findEntryById.
    */
   public static short firstSetId = 1100;
   public static short lastSetId = 1115;
   public static short firstDualSkillId = 950;
   public static short lastDualSkillId = 960;
   /**
    * One entry per set id from firstSetId to lastSetId inclusive, so 1115 - 1100 + 1 = 16
    * entries; index i stands for set id firstSetId + i.
    */
   public static boolean[] unlockedSets = new boolean[lastSetId - firstSetId + 1];
   /**
    * Piece flags for each set: 1 weapon, 2 head, 4 body, 8 hand, 16 feet, as addItemToInventory
    * sets them; 31 means all five are found.
    */
   public static byte[] setPiecesFound = new byte[lastSetId - firstSetId + 1];
   /**
    * When true, draw paints overlayImage at overlayX, halfway down the screen, above everything
    * else.
    */
   public boolean hasOverlay = false;
   public int overlayX = 0;
   public Image overlayImage = null;
   /**
    * TaskEntry objects; a task counts as completed when its indented body matches a fixed text,
    * and getCompletionPercent counts these together with pendingTasks.
    */
   public Vector tasks = new Vector();
   public Vector pendingTasks = new Vector();
   /**
    * reserveUnits holds all heroes; party is the ready subset that GameResources.filterReady
    * builds from it. party[0] is the leader that the camera follows and that walking moves.
    */
   public Hero[] reserveUnits = null;
   public Hero[] party = null;
   /**
    * Event variables, 256 bytes, read back as unsigned values 0..255.
    */
   private byte[] variables = new byte[256];
   /**
    * One saved-state array per visited map. Byte 0 holds the map id, and saveCurrentMapData keeps
    * at most one array per id.
    */
   private byte[][] savedData = null;
   /**
    * Fixed 250 slots; null marks a free slot, and entries are found by scanning the slots.
    */
   public InventoryEntry[] inventory = new InventoryEntry[250];
   public GameMap scene = null;
   /**
    * targetMode 0 puts the leader at the spawn cell; mode 1 puts it on the map object with
    * targetObjectId. runEvent reloads the map whenever targetMapId differs from the loaded map.
    */
   private int targetMapId = -1;
   private int targetMode = 0;
   private int targetObjectId = -1;
   private int spawnX = 0;
   private int spawnY = 0;
   /**
    * draw paints sprites from the last element to the first, then overlays from the first to the
    * last.
    */
   public Vector sprites = new Vector();
   public Vector overlays = new Vector();
   public int money = 0;
   /**
    * Set by the constructor; addItemToInventory reads the inventory and reserve units through it.
    */
   public static GameScreen instance = null;
   /**
    * Checked after the tab menu closes; the map is then reloaded and the flag cleared.
    */
   public boolean reloadPending = false;
   public ActionNode[] questHints = null;
   /**
    * Name of the visible, active monster on the cell the leader faces; its pixel width is cached
    * for the label box.
    */
   private String hoverText = null;
   private int hoverTextWidth = 0;
   public static short sessionCount = 0;
   public static short sessionFlag = 0;
   public static short sessionMark = 0;
   public boolean eventDoubleDrop = false;
   public short achievementPoints = 0;
   /**
    * While true, update shows a message letter by letter and waits for keys before handling
    * anything else.
    */
   public boolean showingText = false;
   /**
    * Once set, update returns true at once and runEvent stops advancing its event.
    */
   public boolean abortRequested = false;
   /**
    * When true, followers are placed with the leader, trail it while walking and are stopped with
    * it.
    */
   public boolean followEnabled = true;
   public boolean inBattle = false;
   /**
    * When set, the leader is given sprite set "r87" after the tab menu closes.
    */
   public static boolean pendingCutscene = false;

   /**
    * Only records the spawn cell and the instance; the map is not built until show() runs loadMap.
    */
   public GameScreen(int mapId, int spawnX, int spawnY) {
      super(1);
      this.setSpawnPoint(mapId, spawnX, spawnY);
      instance = this;
      this.resetLayout();
   }

   /**
    * Called again at the end of loadMap, because loading clears the soft key icons.
    */
   private void resetLayout() {
      leftSoftKeyIcon = 3;
      rightSoftKeyIcon = 5;
   }

   /**
    * x and y are cells; loadMap multiplies them by 16 to get the leader's position.
    */
   public final void setSpawnPoint(int mapId, int x, int y) {
      this.targetMode = 0;
      this.targetMapId = mapId;
      this.spawnX = x;
      this.spawnY = y;
   }

   /**
    * The object is looked up by id in the new map; if none matches, the leader starts at 0, 0.
    */
   public final void setTargetObject(int mapId, int objectId) {
      this.targetMode = 1;
      this.targetMapId = mapId;
      this.targetObjectId = objectId;
   }

   /**
    * Loads the target map before returning, showing the loading screen meanwhile.
    */
   public final void show() {
      super.show();
      this.loadMap();
   }

   /**
    * Replaces the stored array for the current map id, searching from the end, or else appends it
    * in an array one longer. Example: with entries for maps 3 and 7, saving map 7 overwrites index
    * 1, while saving map 9 gives three entries. A null from getSaveBytes stores nothing.
    */
   public final void saveCurrentMapData() {
      if (this.scene != null) {
         byte[] data = this.scene.getSaveBytes();
         if (data != null) {
            // The id is read unsigned, so it matches the unsigned values that findSavedData
            // compares.
            int mapId = GraphicsUtil.unsignedByte(data[0]);
            if (this.savedData != null) {
               for(int i = this.savedData.length - 1; i >= 0; --i) {
                  if (GraphicsUtil.unsignedByte(this.savedData[i][0]) == mapId) {
                     this.savedData[i] = data;
                     return;
                  }
               }
            }

            if (this.savedData == null) {
               this.savedData = new byte[1][];
               this.savedData[0] = data;
               return;
            }

            byte[][] grown = new byte[this.savedData.length + 1][];

            for(int i = 0; i < this.savedData.length; ++i) {
               grown[i] = this.savedData[i];
            }

            grown[grown.length - 1] = data;
            this.savedData = grown;
         }
      }
   }

   /**
    * Builds the map in a fixed order: tiles, objects, saved state, placement, heroes, then entry
    * events. The progress bar advances from 10 to 100 along the way. Event -2 runs before the
    * transition, without per-frame redraws; event -1 runs after it, with redraws. Any event that
    * changes targetMapId loads another map from inside runEvent.
    */
   private void loadMap() {
      SpriteSet loadingAnim = SpriteSet.load("r92");
      Animation progressAnim = loadingAnim.getAnimation(0, false);
      long startTime = System.currentTimeMillis();
      game.GameScreen.loadTip();
      this.clearSoftKeyIcons();
      GraphicsUtil.fadeIn(game.GameScreen.frameGraphics, game.GameScreen.instance, 0, 0, game.GameScreen.screenWidth, game.GameScreen.screenHeight);
      GameResources.imagesReady = false;
      this.hoverText = null;
      // Must run while this.scene still holds the old map, since it reads the state from it; the
      // scene is released right after.
      this.saveCurrentMapData();
      game.GameScreen.drawProgress(progressAnim, 10);
      // Frees the old map and its images before collecting garbage, so that two maps are not in
      // memory at once.
      if (this.scene != null) {
         this.scene.release();
         this.scene.unloadImages();
         this.scene = null;
      }

      System.gc();
      GraphicsUtil.sleep(200L);
      this.scene = new GameMap(this.targetMapId);
      this.scene.loadTiles();
      game.GameScreen.drawProgress(progressAnim, 20);
      this.scene.loadObjects();
      game.GameScreen.drawProgress(progressAnim, 30);
      // Null on the first visit to a map, when nothing is stored for its id.
      byte[] mapData = this.findSavedData(this.targetMapId);
      this.scene.parseMapData(mapData);
      game.GameScreen.drawProgress(progressAnim, 40);
      this.scene.placeObjects();
      game.GameScreen.drawProgress(progressAnim, 50);
      this.party[0].setWalking(false);
      if (this.targetMode == 0) {
         // Cells to map units: spawn cell 5 gives x = 5 << 4 = 80.
         this.party[0].x = this.spawnX << 4;
         this.party[0].y = this.spawnY << 4;
      } else {
         MapObject target;
         if ((target = this.scene.findActorById(this.targetObjectId)) != null) {
            this.party[0].x = target.x;
            this.party[0].y = target.y;
         } else {
            this.party[0].x = 0;
            this.party[0].y = 0;
         }
      }

      game.GameScreen.drawProgress(progressAnim, 60);
      // Followers start stacked on the leader, stopped and facing 2; tryMove spreads them out once
      // the leader walks more than a tile away.
      if (this.followEnabled) {
         for(int i = 1; i < this.party.length; ++i) {
            this.party[i].setFacing(2);
            this.party[i].setWalking(false);
            this.party[i].x = this.party[0].x;
            this.party[i].y = this.party[0].y;
         }
      }

      // Camera mode 1 with the leader as target, so the view follows party[0].
      GameResources.cameraMode = 1;
      GameResources.cameraTarget = this.party[0];
      this.scene.placeHero(this.party[0]);
      game.GameScreen.drawProgress(progressAnim, 70);
      // Hidden type-2 monsters whose bit 2 of the top flag byte is set come back walk-through, visible
      // and undefeated on every load.
      if (this.scene != null && this.scene.monsters != null) {
         MonsterUnit[] monsters = this.scene.monsters;

         for(int i = 0; i < monsters.length; ++i) {
            MonsterUnit monster;
            if ((monster = monsters[i]) != null && monster.active && monster.type == 2) {
               if ((monster.flagBits >> 24 & 4) != 0) {
                  monster.walkThrough = true;
                  monster.defeated = false;
                  monster.visible = true;
               }
            }
         }
      }

      game.GameScreen.drawProgress(progressAnim, 80);
      // Clears key state so keys pressed during loading do not reach the entry event.
      game.GameScreen.resetKeys();
      this.runEvent(-2, false);
      game.GameScreen.drawProgress(progressAnim, 100);
      System.gc();
      GraphicsUtil.sleep(200L);
      // keep the loading screen up for at least two seconds
      GraphicsUtil.sleep(startTime + 2000L - System.currentTimeMillis());
      // Runs the screen transition, after which event -1 runs with per-frame redraws.
      GraphicsUtil.runTransition(game.GameScreen.frameGraphics, instance, game.GameScreen.instance, 0, 0, game.GameScreen.screenWidth, game.GameScreen.screenHeight);
      game.GameScreen.resetKeys();
      this.runEvent(-1, true);
      game.GameScreen.resetKeys();
      this.resetLayout();
      game.GameScreen.tip = null;
   }

   /**
    * Handles one frame and returns true only when abortRequested is set. Held direction keys walk
    * (tryMove runs the whole walk before returning), and pressed keys open menus or interact. The
    * scene is then updated and drawn.
    */
   public final boolean update() {
      if (this.showingText) {
         this.clearSoftKeyIcons();
         Graphics graphics = game.GameScreen.frameGraphics;
         String message = TipTexts.passThrough("胜负乃兵家常事,大侠请重新再来!");
         // Characters shown so far. The first key reveals the whole text, and a key after that
         // closes it.
         int shown = 1;

         while(true) {
            long frameStart = System.currentTimeMillis();
            int key;
            if ((key = game.GameScreen.consumeKey()) != 0 && shown < message.length()) {
               shown = message.length();
               continue;
            }

            if (key != 0 && shown == message.length()) {
               this.showingText = false;
               break;
            }

            // A new character appears every 200 ms. Once shown reaches the length it stays capped
            // there, and the full text is redrawn until a key closes it.
            if (shown <= message.length()) {
               game.GameScreen.clearBackground(graphics);
               GraphicsUtil.drawWrappedText(graphics, message.substring(0, shown), 16777215, 0, 0, 0, game.GameScreen.screenWidth, game.GameScreen.screenHeight);
               GraphicsUtil.sleep(200L);
               ++shown;
               if (shown >= message.length()) {
                  shown = message.length();
               }
            }

            game.GameScreen.instance.flushGraphics();
            // Keeps frames near 33 ms, sleeping at least 5 ms. A frame that took 20 ms sleeps 13
            // ms.
            GraphicsUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - frameStart)));
         }
      }

      if (this.abortRequested) {
         game.GameScreen.resetKeys();
         return true;
      }

      int key = game.GameScreen.consumeKey();
      int heldKey = game.GameScreen.heldKeyCode();
      // With no key pressed or held, the walking animation stops for the leader, and for all party
      // members when following is on.
      if (key == 0 && heldKey == 0) {
         int count = this.followEnabled ? this.party.length : 1;

         for(int i = 0; i < count; ++i) {
            this.party[i].setWalking(false);
         }
      }

      // Held key codes 50, 52, 54 and 56 (MIDP KEY_NUM2, 4, 6, 8) map to directions 3, 1, 0 and 2.
      switch(heldKey) {
      case 50:
         this.tryMove(3);
         break;
      case 52:
         this.tryMove(1);
         break;
      case 54:
         this.tryMove(0);
         break;
      case 56:
         this.tryMove(2);
         break;
      default:
         break;
      }

      // Pressed keys: -7 opens the service menu, -6 opens the tabbed party panels, and 53
      // (KEY_NUM5) interacts with the cell ahead.
      switch(key) {
      case -7: {
         WidgetWindow panel = new WidgetWindow(new ServiceMenu(), game.GameScreen.offsetX, game.GameScreen.offsetY, game.GameScreen.logicalWidth, game.GameScreen.logicalHeight);
         panel.background = GraphicsUtil.loadImage("/bg.png");
         panel.run();
         break;
      }
      case -6: {
         PartyOverviewPanel statusPanel = new PartyOverviewPanel();
         // The item icon sheet is loaded only while the tabs are used and set to null afterwards.
         GameResources.itemIconsImage = GraphicsUtil.loadImage("/i.png");
         Image background = GraphicsUtil.loadImage("/bg.png");
         TabPanel tabs = new TabPanel(statusPanel, game.GameScreen.offsetX, game.GameScreen.offsetY, game.GameScreen.logicalWidth, game.GameScreen.logicalHeight);
         tabs.background = background;
         tabs.addTab(new StatusPanel());
         tabs.addTab(new SkillScreen());
         tabs.addTab(new BagPanel());
         EquipScreen equipScreen = new EquipScreen();
         tabs.addTab(equipScreen);
         equipScreen.background = background;
         tabs.addTab(new SoulUpgradePanel());
         tabs.addTab(new EquipmentSetScreen());
         tabs.addTab(new TaskPanel());
         tabs.addTab(new SystemMenu());
         tabs.run();
         if (pendingCutscene) {
            this.party[0].setFrameSet(SpriteSet.load("r87"));
            this.party[0].setAnimation(0);
            this.party[0].setWalking(true);
         }

         GameResources.itemIconsImage = null;
         if (this.reloadPending) {
            this.loadMap();
            this.reloadPending = false;
         }
         break;
      }
      case 53: {
         // Only a monster with trigger 1 on the faced cell reacts to this key.
         int[] nextCell = this.party[0].getNextCell();
         MonsterUnit monster;
         if ((monster = this.scene.findMonsterAt(nextCell[0], nextCell[1], true)) != null && monster.active && monster.trigger == 1) {
            // The monster only turns to face the leader when it is not frozen and its state
            // is 0 or 1; the event runs either way.
            if (!monster.frozen && monster.state >= 0 && monster.state <= 1) {
               monster.setFacing(MapObject.opposite(this.party[0].getFacing()));
               monster.setWalking(false);
            }

            this.runEvent(monster.id, true);
         }
         break;
      }
      default:
         break;
      }

      this.scene.update();
      this.draw(game.GameScreen.frameGraphics, 0, 0);
      game.GameScreen.instance.flushGraphics();
      return false;
   }

   /**
    * Uses getMonsterAt, unlike the event checks, which use findMonsterAt.
    */
   private void updateHoverText() {
      if (this.scene == null) {
         return;
      }

      int[] nextCell = this.party[0].getNextCell();
      MonsterUnit monster;
      if ((monster = this.scene.getMonsterAt(nextCell[0], nextCell[1])) != null && monster.visible && monster.active) {
         this.hoverText = monster.name;
         this.hoverTextWidth = GraphicsUtil.smallFont.stringWidth(monster.name);
         return;
      }

      this.hoverText = null;
   }

   /**
    * When the leader is not yet facing dir, or cannot move, it only turns toward dir and starts
    * the walking animation. Otherwise it walks one tile of 16 units in 4-unit frames, checks
    * encounters at the tile's end, and keeps walking while the key stays held. A blocked cell with
    * no monster on it can be passed by sidestepping left, then right.
    */
   private void tryMove(int dir) {
      Hero leader = this.party[0];
      int facing = leader.getFacing();
      // 4 means no sidestep, the same "none" value that turnLeftDirection, turnRightDirection and
      // Hero.keyToDirection return.
      int turn = 4;
      // The sidestep is only tried when the cell ahead is not free and no monster stands on it.
      boolean passable = this.scene.canStepAhead(leader);
      int[] nextCell = leader.getNextCell();
      if (!passable && this.scene.findMonsterAt(nextCell[0], nextCell[1], true) == null) {
         if (passable = this.scene.canStepLeft(leader, dir)) {
            turn = turnLeftDirection(dir);
         } else if (passable = this.scene.canStepRight(leader, dir)) {
            turn = turnRightDirection(dir);
         }
      }

      if (facing == dir && passable) {
         if (turn != 4) {
            leader.setFacing(turn);
         }

         leader.setWalking(true);
         // Units left in this tile: 16, 12, 8, 4, 0, so a tile takes four frames.
         int remaining = 16;

         while(true) {
            long frameStart = System.currentTimeMillis();
            // During a sidestep, movement follows the turned direction while dir stays the held
            // direction.
            int stepDir = dir;
            if (turn != 4) {
               stepDir = turn;
            }

            leader.move(stepDir, 4);
            remaining -= 4;
            // Each follower is checked against the unit ahead of it, so the line trails one after
            // another.
            if (this.followEnabled && this.party.length > 1) {
               for(int i = 1; i < this.party.length; ++i) {
                  // A follower moves only when it is more than one tile (16 units) behind the one
                  // ahead of it. It takes that unit's last step direction, which is kept in lastStepDir.
                  if (MapObject.distance(this.party[i], this.party[i - 1]) > 16) {
                     this.party[i].setFacing(this.party[i - 1].lastStepDir);
                     this.party[i].setWalking(true);
                     this.party[i].move(this.party[i].getFacing(), 4);
                  }
               }
            }

            // Actors and the scene are updated and the screen redrawn on every step frame.
            this.scene.updateActors();
            this.scene.update();
            this.draw(game.GameScreen.frameGraphics, 0, 0);
            game.GameScreen.instance.flushGraphics();
            // Leaving this block with break continues the walk for another tile. Reaching the
            // return at the end of the block ends it.
            stepDone: {
               if (remaining <= 0) {
                  // After a sidestep tile, the leader faces the held direction again.
                  if (turn != 4) {
                     turn = 4;
                     leader.setFacing(dir);
                  }

                  this.updateHoverText();

                  for(int i = 0; i < this.party.length; ++i) {
                     // lastStepDir holds each unit's last step direction, which followers read to trail
                     // their leader.
                     this.party[i].lastStepDir = this.party[i].getFacing();
                  }

                  // The leader keeps the direction it actually moved, including a sidestep, so
                  // followers retrace its real path.
                  leader.lastStepDir = stepDir;
                  boolean handled;
                  // look for an encounter or event next to the leader
                  search: {
                     MonsterUnit[] monsters;
                     if ((monsters = this.scene.monsters) != null) {
                        for(int i = monsters.length - 1; i >= 0; --i) {
                           MonsterUnit monster;
                           // Checks nearby monsters with trigger 3 that are within 16 units on
                           // both axes. Type 2 starts a battle and type 1 runs its event. The
                           // first one that matches, searching from the end, decides the result.
                           if ((monster = monsters[i]) != null && monster.active && monster.trigger == 3
                                 && GraphicsUtil.absDiff(this.party[0].x, monster.x) <= 16 && GraphicsUtil.absDiff(this.party[0].y, monster.y) <= 16) {
                              if (monster != null && monster.active) {
                                 if (monster.type == 2 && monster.visible && !monster.defeated) {
                                    // A battle starts only when GameResources.noEncounter is false.
                                    if (!GameResources.noEncounter) {
                                       Enemy[] enemies;
                                       if ((enemies = GameResources.loadEnemies(monster.enemyIds)) != null) {
                                          this.hoverText = null;
                                          // flagBits parts go to BattleScene. Example: 0x01020003
                                          // gives low 3, high 2 and bit 24 set, so the boolean is
                                          // true.
                                          int lowFlags = monster.flagBits & 0xff;
                                          int highFlags = monster.flagBits >> 16 & 0xff;
                                          BattleScene battle;
                                          (battle = new BattleScene(enemies, lowFlags, highFlags, (monster.flagBits >> 24 & 1) != 0, monster.canLose())).run();
                                          // The monster is marked defeated and hidden so it cannot
                                          // start the battle again.
                                          monster.visible = false;
                                          // active stays true, so the monster still blocks and
                                          // matches searches, but as walk-through and defeated.
                                          monster.active = true;
                                          monster.walkThrough = true;
                                          monster.defeated = true;
                                          // Result 2 with a monster that may not be lost to sets
                                          // abortRequested, which makes the next update() return
                                          // true.
                                          if (battle.battleResult == 2 && !monster.canLose()) {
                                             this.abortRequested = true;
                                          }

                                          handled = true;
                                          break search;
                                       }

                                       // When no enemies load, the tile is treated as having no
                                       // encounter, and the underfoot check still runs.
                                       handled = false;
                                       break search;
                                    }
                                 } else if (monster.type == 1) {
                                    handled = this.runEvent(monster.id, true);
                                    break search;
                                 }

                                 // Reached by a hidden or defeated type-2 monster, by any type
                                 // other than 1 and 2, or when noEncounter is set.
                                 handled = false;
                                 break search;
                              }

                              handled = false;
                              break search;
                           }
                        }
                     }

                     // Reached when no monster matched, or the map has none.
                     handled = false;
                  }

                  // Without an encounter, a trigger-2 object on the leader's own cell fires
                  // instead.
                  if (!handled) {
                     MonsterUnit underfoot;
                     if ((underfoot = this.scene.findMonsterAt(this.party[0].getCellX(), this.party[0].getCellY(), true)) != null && underfoot.active && underfoot.trigger == 2) {
                        this.runEvent(underfoot.id, true);
                     }
                  }

                  int nextDir;
                  // keyToDirection gives 4 when no direction key is held, which ends the walk.
                  if ((nextDir = Hero.keyToDirection(game.GameScreen.heldKeyCode())) != 4) {
                     // The same direction is still held: the step checks, with the sidestep, are
                     // redone for the next tile.
                     if (nextDir == dir) {
                        boolean canContinue = this.scene.canStepAhead(leader);
                        int[] cell = leader.getNextCell();
                        if (!canContinue && this.scene.findMonsterAt(cell[0], cell[1], true) == null) {
                           if (canContinue = this.scene.canStepLeft(leader, dir)) {
                              turn = turnLeftDirection(dir);
                           } else if (canContinue = this.scene.canStepRight(leader, dir)) {
                              turn = turnRightDirection(dir);
                           }
                        }

                        if (canContinue) {
                           // Starts the next tile. A new sidestep turns the leader toward the
                           // sidestep direction.
                           remaining = 16;
                           if (turn != 4) {
                              leader.setFacing(turn);
                              leader.setWalking(true);
                           }
                           break stepDone;
                        }
                     } else {
                        if (nextDir == facing) {
                           remaining = 16;
                           break stepDone;
                        }

                        // Another direction ends the walk facing it; the next update's tryMove
                        // then walks, because facing already matches.
                        leader.setFacing(nextDir);
                     }
                  }

                  // Reached when the key is released, the way is blocked or the direction changed.
                  int count = this.followEnabled ? this.party.length : 1;

                  for(int i = 0; i < count; ++i) {
                     this.party[i].setWalking(false);
                  }

                  return;
               }
            }

            GraphicsUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - frameStart)));
         }
      }

      // Turning only; a later call with the same held direction passes the facing check and walks.
      leader.setFacing(dir);
      leader.setWalking(true);
      this.updateHoverText();
   }

   /**
    * Sidestep direction for dir turned clockwise, e.g. 0 becomes 2; any other input gives 4,
    * meaning none.
    */
   private static int turnRightDirection(int dir) {
      int result = 4;
      switch(dir) {
      case 0:
         result = 2;
         break;
      case 1:
         result = 3;
         break;
      case 2:
         result = 1;
         break;
      case 3:
         result = 0;
         break;
      default:
         break;
      }

      return result;
   }

   /**
    * Counter-clockwise counterpart of turnRightDirection: 0 gives 3, 1 gives 2, 2 gives 0, 3 gives
    * 1, and anything else gives 4. turnRightDirection(turnLeftDirection(d)) returns d for d in
    * 0..3.
    */
   private static int turnLeftDirection(int dir) {
      int result = 4;
      switch(dir) {
      case 0:
         result = 3;
         break;
      case 1:
         result = 2;
         break;
      case 2:
         result = 0;
         break;
      case 3:
         result = 1;
         break;
      default:
         break;
      }

      return result;
   }

   /**
    * Paints in layers, later ones on top: map, monster-name label, sprites, overlays, then the
    * optional overlay image. x and y are not used.
    */
   public final void draw(Graphics graphics, int x, int y) {
      if (this.scene != null) {
         this.scene.drawMap(graphics);
      }

      if (this.hoverText != null && this.hoverText.trim().length() != 0) {
         // Box size from the text. Text 40 pixels wide gives a box 52 wide starting 26 left of
         // centerX; a 320-high screen puts the box at y = 16 + 7 = 23.
         int boxWidth = this.hoverTextWidth + 12;
         int boxHeight = GraphicsUtil.fontHeight + 6;
         int boxX = game.GameScreen.centerX - boxWidth / 2;
         int boxY = game.GameScreen.screenHeight / 20 + 7;
         GraphicsUtil.drawGradientButton(graphics, boxX, boxY - 2, boxWidth, boxHeight + 5);
         graphics.setColor(0);
         // Anchor 20 is Graphics.TOP | Graphics.LEFT.
         graphics.drawString(this.hoverText, boxX + 6, boxY + 3, 20);
         GraphicsUtil.drawFrame(graphics, boxX, boxY - 2, boxWidth - 1, boxHeight + 4);
         GraphicsUtil.drawCorneredFrame(graphics, Actor.dialogCornerImage, boxX, boxY - 2, boxWidth, boxHeight + 5);
      }

      for(int i = this.sprites.size() - 1; i >= 0; --i) {
         MapObject sprite;
         (sprite = (MapObject)this.sprites.elementAt(i)).draw(graphics, sprite.x, sprite.y);
      }

      for(int i = 0; i < this.overlays.size(); ++i) {
         Actor overlay;
         (overlay = (Actor)this.overlays.elementAt(i)).drawAtPosition(graphics);
      }

      if (this.hasOverlay) {
         GraphicsUtil.drawImage(graphics, this.overlayImage, 0, this.overlayX, game.GameScreen.screenHeight / 2, 3);
      }
   }

   /**
    * Runs the scene's event for eventId until its node reports done, feeding it one consumed key
    * per frame. Returns false when there is no event or it is already done. redraw selects whether
    * the map, tiles and actors are drawn and updated each frame.
    */
   private boolean runEvent(int eventId, boolean redraw) {
      ActionNode node;
      if ((node = this.scene.getEvent(eventId, this)) != null && !node.isDone()) {
         // Records which event is running, in a static field on ActionNode.
         ActionNode.runningEventId = eventId;
         boolean ran;
         if (node != null) {
            this.hoverText = null;

            while(!node.isDone()) {
               long frameStart = System.currentTimeMillis();
               node.advance(game.GameScreen.consumeKey());
               if (this.abortRequested) {
                  break;
               }

               if (redraw) {
                  this.draw(game.GameScreen.frameGraphics, 0, 0);
                  this.scene.updateTiles();
                  this.scene.updateActors();
               }

               game.GameScreen.instance.flushGraphics();
               GraphicsUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - frameStart)));
            }

            ran = true;
         } else {
            ran = false;
         }

         // An event that set a new target map, through setSpawnPoint or setTargetObject, loads
         // that map once it ends.
         if (this.scene.mapId != this.targetMapId) {
            this.loadMap();
         }

         return ran;
      }

      return false;
   }

   /**
    * Copies the game state into a SaveData. The arrays and vectors are assigned directly; the
    * loops copy only the two static tables.
    */
   public final SaveData createSaveState() {
      SaveData save;
      (save = new SaveData()).money = this.money;
      save.mapId = this.scene.mapId;
      save.mapName = this.scene.mapName;
      // The position is stored in cells, the unit that loadSaveState passes to the spawn point.
      save.cellX = this.party[0].getCellX();
      save.cellY = this.party[0].getCellY();
      save.facing = this.party[0].getFacing();
      save.saveTime = GraphicsUtil.currentTimeString();
      save.mapData = this.savedData;
      save.inventory = this.inventory;
      save.variables = this.variables;
      save.roles = this.reserveUnits;
      save.questHints = this.questHints;
      save.tasks = this.tasks;
      save.pendingTasks = this.pendingTasks;
      save.followEnabled = this.followEnabled;
      save.eventDoubleDrop = this.eventDoubleDrop;
      save.achievementPoints = this.achievementPoints;

      for(int i = 0; i < save.unlockedSets.length; ++i) {
         save.unlockedSets[i] = unlockedSets[i];
      }

      for(int i = 0; i < save.setPiecesFound.length; ++i) {
         save.setPiecesFound[i] = setPiecesFound[i];
      }

      return save;
   }

   /**
    * Uses the same clamping as addVariable, keeping money between 0 and GameLimits.maxMoney.
    */
   public final void addMoney(int amount) {
      this.money = GraphicsUtil.clampAdd(this.money, amount, GameLimits.maxMoney, 0);
   }

   /**
    * Returns the stored state array whose byte 0, read unsigned, equals mapId, or null when the
    * map has none.
    */
   public final byte[] findSavedData(int mapId) {
      if (this.savedData == null) {
         return null;
      }

      for(int i = this.savedData.length - 1; i >= 0; --i) {
         if (GraphicsUtil.unsignedByte(this.savedData[i][0]) == mapId) {
            return this.savedData[i];
         }
      }

      return null;
   }

   /**
    * Reloads each party member's sprite set and appearance; does nothing before a party exists.
    */
   private void refreshParty() {
      if (this.party == null) {
         return;
      }

      for(int i = 0; i < this.party.length; ++i) {
         Hero hero;
         (hero = this.party[i]).loadFrameSet();
         hero.refreshAppearance();
      }
   }

   /**
    * Searches reserveUnits by hero id; null when none matches.
    */
   public final Hero getReserveUnit(int heroId) {
      MapObject actor;
      return (actor = findActorById(this.reserveUnits, heroId)) != null ? (Hero)actor : null;
   }

   public final Hero getPartyUnit(int heroId) {
      MapObject actor;
      return (actor = findActorById(this.party, heroId)) != null ? (Hero)actor : null;
   }

   /**
    * Searches from the end and returns the last object whose id equals id. No element of objects
    * may be null.
    */
   public static MapObject findActorById(MapObject[] objects, int id) {
      if (objects == null) {
         return null;
      }

      for(int i = objects.length - 1; i >= 0; --i) {
         MapObject object;
         if ((object = objects[i]).id == id) {
            return object;
         }
      }

      return null;
   }

   /**
    * Dry run. Returns the code that a real change would give and leaves the inventory as it was.
    * typeId -1 stands for money, where only a withdrawal below zero fails: money 50 with delta -60
    * returns -10. An unknown type returns -1, and delta 0 returns 0.
    */
   public final int checkItemChange(int typeId, int delta) {
      if (typeId == -1) {
         if (delta < 0 && this.money + delta < 0) {
            return -10;
         }

         return 0;
      }

      Skill item;
      if ((item = GameResources.findEntryById(typeId)) == null) {
         return -1;
      }

      // try the change and undo it again, only the result code matters
      if (delta > 0) {
         // A test add of a new set piece marks its set found; the copies put the marks back.
         boolean[] unlocked = new boolean[unlockedSets.length];
         byte[] flags = new byte[setPiecesFound.length];
         System.arraycopy(unlockedSets, 0, unlocked, 0, unlocked.length);
         System.arraycopy(setPiecesFound, 0, flags, 0, flags.length);
         int result;
         if ((result = this.addItem(typeId, delta)) == 0) {
            this.removeItemByTypeId(typeId, delta);
            System.arraycopy(unlocked, 0, unlockedSets, 0, unlocked.length);
            System.arraycopy(flags, 0, setPiecesFound, 0, flags.length);
            return 0;
         }

         return result;
      }

      if (delta < 0) {
         int result;
         // Example: 5 held and delta -3 leaves 2, then the count is set to 2 + 3 = 5. If the
         // removal emptied the entry, setItemCount recreates it, possibly in another slot.
         if ((result = this.removeItemByTypeId(typeId, -delta)) == 0) {
            // Puts the count back without addItem's 99 limit or its set-piece marks.
            this.setItemCount(typeId, this.countItem(item) - delta);
            return 0;
         }

         return result;
      }

      return 0;
   }

   /**
    * Mode 0 changes the amount by value, where typeId -1 changes money; mode 1 sets the count to
    * value. The result codes are not returned.
    */
   public final void applyItemChange(int typeId, int mode, int value) {
      switch(mode) {
      case 0:
         if (typeId == -1) {
            this.money = GraphicsUtil.clampAdd(this.money, value, GameLimits.maxMoney, 0);
            return;
         }

         if (value > 0) {
            this.addItem(typeId, value);
            return;
         }

         if (value < 0) {
            this.removeItemByTypeId(typeId, -value);
         }
         break;
      case 1:
         this.setItemCount(typeId, value);
         return;
      default:
         break;
      }
   }

   /**
    * Only a hero that is not ready is added. It is shown on the map only while fewer than three
    * party members are shown; otherwise it joins hidden. The party is then rebuilt from
    * reserveUnits.
    */
   public final void addToParty(Hero hero) {
      if (hero != null && !hero.isReady()) {
         int visibleCount = 0;

         for(int i = 0; i < this.party.length; ++i) {
            if (this.party[i].isShownOnMap()) {
               ++visibleCount;
            }
         }

         if (visibleCount >= 3) {
            hero.setShownOnMap(false);
         } else {
            hero.setShownOnMap(true);
         }

         hero.setReady(true);
         hero.loadFrameSet();
         hero.refreshAppearance();
         hero.setWalking(false);
         this.party = GameResources.filterReady(this.reserveUnits);
      }
   }

   /**
    * The hero is cleared and the party rebuilt from reserveUnits without it.
    */
   public final void removeFromParty(Hero hero) {
      if (hero != null && hero.isReady()) {
         hero.setReady(false);
         hero.clear();
         this.party = GameResources.filterReady(this.reserveUnits);
      }
   }

   /**
    * Only restores state; show() or loadMap must follow to build the map. The arrays and vectors
    * are taken from save as they are, while the set tables are copied element by element.
    */
   public final void loadSaveState(SaveData save) {
      this.money = save.money;
      // With no scene, the next loadMap neither saves nor releases a previous map, so the loaded
      // savedData is not overwritten by the old map.
      this.scene = null;
      this.targetMapId = save.mapId;
      this.spawnX = save.cellX;
      this.spawnY = save.cellY;
      this.targetMode = 0;
      this.savedData = save.mapData;
      this.inventory = save.inventory;
      this.variables = save.variables;
      this.reserveUnits = save.roles;
      this.party = GameResources.filterReady(this.reserveUnits);
      this.refreshParty();

      for(int i = 0; i < this.party.length; ++i) {
         this.party[i].setFacing(save.facing);
         this.party[i].setWalking(false);
      }

      this.questHints = save.questHints;
      this.tasks = save.tasks;
      this.pendingTasks = save.pendingTasks;

      for(int i = 0; i < unlockedSets.length; ++i) {
         unlockedSets[i] = save.unlockedSets[i];
      }

      for(int i = 0; i < setPiecesFound.length; ++i) {
         setPiecesFound[i] = save.setPiecesFound[i];
      }

      this.followEnabled = save.followEnabled;
      this.eventDoubleDrop = save.eventDoubleDrop;
      this.achievementPoints = save.achievementPoints;
   }

   /**
    * Indices outside 0..255 read as 0. The byte is read unsigned, so a stored -1 reads as 255.
    */
   public final int getVariable(int index) {
      return index >= 0 && index <= 255 ? GraphicsUtil.unsignedByte(this.variables[index]) : 0;
   }

   /**
    * Indices outside the 256-entry table are ignored.
    */
   public final void setVariable(int index, byte value) {
      if (index >= 0 && index < this.variables.length) {
         this.variables[index] = GraphicsUtil.toSignedByte(value);
      }
   }

   public final void addVariable(int index, byte value) {
      if (index >= 0 && index < this.variables.length) {
         // Adds to the value as getVariable reads it and clamps the result to 0..255.
         this.variables[index] = (byte)GraphicsUtil.clampAdd(GraphicsUtil.unsignedByte(this.variables[index]), value, 255, 0);
      }
   }

   /**
    * Returns entries of the given type with a positive count, in order from the highest slot to
    * the lowest.
    */
   public final Vector findUsableItems(Hero hero, int type) {
      Vector result = new Vector();

      for(int i = this.inventory.length - 1; i >= 0; --i) {
         InventoryEntry entry;
         // Type 1 entries must match the hero's id by owner slot; types 2 to 5 must match it by
         // equipment category.
         if ((entry = this.inventory[i]) != null && entry != null && entry.item.type == type && entry.count > 0) {
            if (entry.item.type == 1) {
               Weapon skill = (Weapon)entry.item;
               if (skill.slot != hero.id) {
                  continue;
               }
            }

            if (entry.item.type == 2 || entry.item.type == 2 || entry.item.type == 3 || entry.item.type == 4 || entry.item.type == 5) {
               Equipment equipment = (Equipment)entry.item;
               if (equipment.category != hero.id) {
                  continue;
               }
            }

            result.addElement(entry);
         }
      }

      return result;
   }

   /**
    * Same filter as findUsableItems without the hero checks, also from the highest slot down.
    */
   public final Vector findItemsOfType(int type) {
      Vector result = new Vector();

      for(int i = this.inventory.length - 1; i >= 0; --i) {
         InventoryEntry entry;
         if ((entry = this.inventory[i]) != null && entry != null && entry.item.type == type && entry.count > 0) {
            result.addElement(entry);
         }
      }

      return result;
   }

   /**
    * Unlike the type searches, these three lists do not check the count.
    */
   public final Vector getEquipmentItems() {
      Vector result = new Vector();

      for(int i = this.inventory.length - 1; i >= 0; --i) {
         InventoryEntry entry;
         if ((entry = this.inventory[i]) != null && entry.item.isEquipment()) {
            result.addElement(entry);
         }
      }

      return result;
   }

   public final Vector getStatusItems() {
      Vector result = new Vector();

      for(int i = this.inventory.length - 1; i >= 0; --i) {
         InventoryEntry entry;
         if ((entry = this.inventory[i]) != null && entry.item.isMedicine()) {
            result.addElement(entry);
         }
      }

      return result;
   }

   public final Vector getBattleItems() {
      Vector result = new Vector();

      for(int i = this.inventory.length - 1; i >= 0; --i) {
         InventoryEntry entry;
         if ((entry = this.inventory[i]) != null && entry.item.isGem()) {
            result.addElement(entry);
         }
      }

      return result;
   }

   /**
    * Sums the counts of every entry holding this exact item object, since items are compared by
    * identity.
    */
   private int countItem(Skill item) {
      if (item == null) {
         return 0;
      }

      int total = 0;

      for(int i = 0; i < this.inventory.length; ++i) {
         if (this.inventory[i] != null && this.inventory[i].item == item) {
            total += this.inventory[i].count;
         }
      }

      return total;
   }

   public final int countItemType(int typeId) {
      Skill item;
      return (item = GameResources.findEntryById(typeId)) == null ? 0 : this.countItem(item);
   }

   /**
    * Uses the first entry whose item id is 17. One is taken from its count, the entry is deleted
    * at zero, and it is applied to target as Medicine. Returns false when no such item is held.
    */
   public final boolean useItemOn(Hero target, int index) {
      int itemId = 17;
      InventoryEntry found = null;

      for(int i = 0; i < this.inventory.length; ++i) {
         if (this.inventory[i] != null && this.inventory[i].item.getId() == itemId) {
            found = this.inventory[i];
            break;
         }
      }

      if (found != null && found.count > 0) {
         --found.count;
         if (found.count <= 0) {
            this.removeInventoryEntry(found);
         }

         ((Medicine)found.item).apply(target);
         return true;
      }

      return false;
   }

   /**
    * Reloads the sprite set of the reserve unit at unitIndex by its resource name and returns it.
    */
   public final SpriteSet getUnitPortrait(int unitIndex) {
      Hero hero;
      (hero = this.reserveUnits[unitIndex]).setFrameSet(SpriteSet.load(hero.resName));
      hero.refreshAppearance();
      return hero.getFrameSet();
   }

   /**
    * Sets up the heroes for a new game; must run before the first loadMap.
    */
   public final void initParty() {
      this.reserveUnits = GameResources.loadHeroes();
      this.party = GameResources.filterReady(this.reserveUnits);
      this.refreshParty();
   }

   /**
    * Bit i is set when some task has task id i and its body reads completed. The typeIds values
    * themselves are not read, only the array's length.
    */
   public final int getCompletedTaskMask(int[] typeIds) {
      int mask = 0;

      for(int i = 0; i < typeIds.length; ++i) {
         for(int j = 0; j < this.tasks.size(); ++j) {
            TaskEntry task;
            if ((task = (TaskEntry)this.tasks.elementAt(j)).taskId == i && TipTexts.passThrough("已完成").equals(task.getIndentedBody().trim())) {
               mask |= 1 << i;
            }
         }
      }

      return mask;
   }

   /**
    * Bit i is set when any pending task has id i, for i below typeIds.length. Example: length 3
    * with pending ids 0 and 2 gives mask 5. Higher ids are ignored.
    */
   public final int getPendingTaskMask(int[] typeIds) {
      int mask = 0;

      for(int i = 0; i < typeIds.length; ++i) {
         for(int j = 0; j < this.pendingTasks.size(); ++j) {
            TaskEntry task;
            if ((task = (TaskEntry)this.pendingTasks.elementAt(j)).taskId == i) {
               mask |= 1 << i;
            }
         }
      }

      return mask;
   }

   public final int getCompletionPercent() {
      int completed = 0;

      for(int i = 0; i < this.tasks.size(); ++i) {
         TaskEntry task = (TaskEntry)this.tasks.elementAt(i);
         if (TipTexts.passThrough("已完成").equals(task.getIndentedBody().trim())) {
            ++completed;
         }
      }

      // Integer percent over 21: 5 completed and 2 pending give 700 / 21 = 33.
      return (completed + this.pendingTasks.size()) * 100 / 21;
   }

   /**
    * Bit i is set when set i has all five pieces (31 = 1 | 2 | 4 | 8 | 16). Sets 0 and 3 complete
    * give mask 9.
    */
   public static int getUnlockedMask() {
      int mask = 0;

      for(int i = 0; i < setPiecesFound.length; ++i) {
         if (setPiecesFound[i] == 31) {
            mask |= 1 << i;
         }
      }

      return mask;
   }

   public static int getUnlockPercent() {
      int complete = 0;

      for(int i = 0; i < setPiecesFound.length; ++i) {
         if (setPiecesFound[i] == 31) {
            ++complete;
         }
      }

      // Over all 16 sets: 4 complete give 400 / 16 = 25.
      return complete * 100 / setPiecesFound.length;
   }

   public final boolean isInventoryFull() {
      return this.countFreeSlots() == 0;
   }

   public final int countFreeSlots() {
      int free = 0;

      for(int i = this.inventory.length - 1; i >= 0; --i) {
         if (this.inventory[i] == null) {
            ++free;
         }
      }

      return free;
   }

   /**
    * Returns -1 for an unknown type id, otherwise the result of addItemToInventory.
    */
   public final int addItem(int typeId, int amount) {
      Skill item;
      return (item = GameResources.findEntryById(typeId)) == null ? -1 : this.addItemToInventory(item, amount);
   }

   /**
    * Codes: 0 for success or amount 0, -4 for a negative amount, -2 for an amount of 99 or more or
    * a stack that would pass 99, -1 for a null item, -3 when there is no free slot. The first
    * existing stack of the item is topped up: 90 plus 9 works, 90 plus 10 gives -2.
    */
   public final int addItemToInventory(Skill item, int amount) {
      if (amount == 0) {
         return 0;
      } else if (amount < 0) {
         return -4;
      } else if (amount >= 99) {
         return -2;
      } else if (item == null) {
         return -1;
      }

      // When no stack exists, this ends as the highest empty slot, so new entries fill from slot
      // 249 downward.
      int freeSlot = -1;

      for(int i = 0; i < this.inventory.length; ++i) {
         if (this.inventory[i] == null) {
            freeSlot = i;
         } else if (this.inventory[i].item == item) {
            if (this.inventory[i].count + amount > 99) {
               return -2;
            }

            this.inventory[i].count += amount;
            return 0;
         }
      }

      if (freeSlot == -1) {
         return -3;
      }

      if (item.isEquipment()) {
         // a set piece that is neither carried nor worn counts as newly found
         int slot = 0;
         int alreadyOwned;

         while(true) {
            if (slot >= Hero.equipTypes.length) {
               alreadyOwned = 1;
               break;
            }

            // Checked before the new entry is stored, so only stock held earlier counts. When
            // Hero.equipTypes is empty, the piece counts as owned.
            if (instance.countItem(item) <= 0) {
               int unit;
               // Looks for a reserve unit wearing an item with this id in the item's equipment
               // type.
               for(unit = 0; unit < instance.reserveUnits.length && instance.reserveUnits[unit].getEquip(item.type).getId() != item.getId(); ++unit) {
               }

               if (unit >= instance.reserveUnits.length) {
                  alreadyOwned = 0;
                  break;
               }
            }

            ++slot;
         }

         int setIndex;
         if (alreadyOwned == 0 && (setIndex = findSetIndex(item)) != -1) {
            unlockedSets[setIndex] = true;
            byte[] flags = setPiecesFound;
            byte oldFlags = flags[setIndex];
            SetBonus set = (SetBonus)GameResources.findEntryById(firstSetId + setIndex);
            int bit = 0;
            if (item.getId() == set.weaponId) {
               bit = 1;
            } else if (item.getId() == set.headId) {
               bit = 2;
            } else if (item.getId() == set.bodyId) {
               bit = 4;
            } else if (item.getId() == set.handId) {
               bit = 8;
            } else if (item.getId() == set.feetId) {
               bit = 16;
            }

            // Adds this piece's bit. Example: old flags 1 for a set, and the new piece is its
            // head, so flags become 3.
            flags[setIndex] = (byte)(oldFlags | bit);
         }
      }

      InventoryEntry entry = new InventoryEntry(item, amount);
      this.inventory[freeSlot] = entry;
      return 0;
   }

   /**
    * Checks the sets in order and returns the index of the first set that lists the skill's id in
    * any of its five slots, or -1 if none does.
    */
   public static int findSetIndex(Skill skill) {
      for(int i = 0; i < unlockedSets.length; ++i) {
         SetBonus set;
         if ((set = (SetBonus)GameResources.findEntryById(firstSetId + i)).weaponId == skill.getId() || set.headId == skill.getId() || set.bodyId == skill.getId() || set.handId == skill.getId() || set.feetId == skill.getId()) {
            return i;
         }
      }

      return -1;
   }

   /**
    * False when item belongs to no set. Otherwise false only if some entry of items has both
    * another type and another set index; entries of item's own type pass. items must hold no null.
    */
   public static boolean formsSet(Skill item, Skill[] items) {
      int setIndex;
      if ((setIndex = findSetIndex(item)) == -1) {
         return false;
      }

      for(int i = 0; i < items.length; ++i) {
         if (item.type != items[i].type && setIndex != findSetIndex(items[i])) {
            return false;
         }
      }

      return true;
   }

   /**
    * Codes: 0 for success or count 0, -4 for a negative count, -1 when the item is null or not
    * held, -2 when the first entry holding it has fewer than count. Only that first entry is
    * reduced, and it is deleted when it reaches zero.
    */
   public final int removeItem(Skill item, int count) {
      if (count == 0) {
         return 0;
      } else if (count < 0) {
         return -4;
      } else if (item == null) {
         return -1;
      }

      for(int i = 0; i < this.inventory.length; ++i) {
         if (this.inventory[i] != null && this.inventory[i].item == item) {
            if (this.inventory[i].count < count) {
               return -2;
            }

            this.inventory[i].count -= count;
            if (this.inventory[i].count == 0) {
               this.inventory[i] = null;
            }

            return 0;
         }
      }

      return -1;
   }

   /**
    * Matches the entry by identity; returns -2 when it is not in the inventory.
    */
   public final int removeInventoryEntry(InventoryEntry entry) {
      if (entry == null) {
         return -1;
      }

      for(int i = this.inventory.length - 1; i >= 0; --i) {
         if (this.inventory[i] == entry) {
            this.inventory[i] = null;
            return 0;
         }
      }

      return -2;
   }

   public final int removeItemByTypeId(int typeId, int count) {
      return this.removeItem(GameResources.findEntryById(typeId), count);
   }

   /**
    * Sets the count directly with no 99 cap. Count 0 deletes the entry, and a count of 0 for an
    * absent item succeeds without adding an entry.
    */
   public final int setItemCount(int typeId, int count) {
      // Codes: -1 for a negative count, -2 for an unknown type, -3 when a new entry is needed and
      // no slot is free. A new entry goes into the highest empty slot, as in addItemToInventory.
      if (count < 0) {
         return -1;
      }

      Skill item;
      if ((item = GameResources.findEntryById(typeId)) == null) {
         return -2;
      }

      int freeSlot = -1;

      for(int i = 0; i < this.inventory.length; ++i) {
         if (this.inventory[i] == null) {
            freeSlot = i;
         } else if (this.inventory[i].item == item) {
            if (count == 0) {
               this.inventory[i] = null;
               return 0;
            }

            this.inventory[i].count = count;
            return 0;
         }
      }

      if (freeSlot == -1 || count == 0) {
         return count == 0 ? 0 : -3;
      }

      InventoryEntry entry = new InventoryEntry(item, count);
      this.inventory[freeSlot] = entry;
      return 0;
   }

   /**
    * Turns the inventory result codes into display texts; -6 and -1 give the same text. Any other
    * code, such as 0 or -10, becomes its decimal string, so -10 gives "-10".
    */
   public static final String getErrorMessage(int code) {
      String message;
      switch(code) {
      case -6:
         message = TipTexts.passThrough("物品为空");
         break;
      case -5:
         message = TipTexts.passThrough("等级不足");
         break;
      case -4:
         message = TipTexts.passThrough("数量出错");
         break;
      case -3:
         message = TipTexts.passThrough("背包已满");
         break;
      case -2:
         message = TipTexts.passThrough("数量过多");
         break;
      case -1:
         message = TipTexts.passThrough("物品为空");
         break;
      default:
         message = (new StringBuffer()).append("").append(code).toString();
      }

      return message;
   }
}
