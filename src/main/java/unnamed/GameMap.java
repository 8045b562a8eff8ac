package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The map scene: tile layers, passability, map characters (MonsterUnit), the map's scripts, the
 * camera and the screen effects. GameScreen keeps one in scene and rebuilds it on every map change.
 *
 * Map file /map<mapId>.dat (DataInputStream, big-endian; s = signed, u = unsigned, cells are 16 px):
 * <pre>
 * -- read by loadTiles
 * UTF  mapName
 * bool canSave
 * s2   width, s2 height                       map size in cells
 * u1   tileset count, then per tileset (the TileSprite fields):
 *        UTF name (image path), UTF palettePath (palette patch path, "" = none),
 *        u1 frameWidth, u1 frameHeight, u1 columns, u1 frameLimit (frames in the image),
 *        u1 animationFrames (1 = still; n = animated in runs of n frames that updateTiles steps through),
 *        u1 flipMode (Sprite.TRANS_*), u1[frameLimit] frameFlags (per frame, bit 0 = blocks walking)
 * u1   layer count, then per layer:
 *        u1 tileset, bool upper (drawn over the characters), u1[width*height] frames by rows (255 = empty)
 * -- read by loadObjects
 * s2   object count, then per object one MonsterUnit.readFrom record
 * s2   script count, then per script: s2 id, s2 length, u1[length] one ActionNode.read record.
 *      The id is an object id (run for that object), -2 (before the fade-in), -1 (after it), or a
 *      script id called by opcode 37. Object ids must differ from the hero ids.
 * </pre>
 * Save blob (getSaveBytes / parseMapData): u1 mapId, s2 object count, then each object's
 * MonsterUnit.toSaveBytes record in the order of the map file.
 */
public final class GameMap {
    public int mapId = 0;
    public String mapName = "";
    public boolean canSave = true;
    /** World pixel at the top-left of the view; screen x = world x - cameraX + offsetX. */
    public int cameraX = 0;
    public int cameraY = 0;
    /** Screen offset of the view, non-zero when the map is smaller than the screen. */
    public int offsetX = 0;
    public int offsetY = 0;
    /** 0 none, 1 shake (random Graphics translation), 2 quake (the view swings from side to side). */
    public int effectMode = 0;
    public int effectX = 0;
    public int effectY = 0;
    /** Ticks left of the effect. */
    public int effectDuration = 0;
    public MonsterUnit[] monsters = null;

    private int width = 0;
    private int height = 0;
    private TileSprite[] tilesets = null;
    private int[] layerTileset = null;
    private boolean[] layerUpper = null;
    private byte[][] layers = null;
    private short[] scriptIds = null;
    private byte[][] scripts = null;
    /**
     * Kept open between loadTiles and loadObjects. readObjects continues at the byte where
     * readTiles stopped, so the two must run in that order on the same instance.
     */
    private DataInputStream source = null;
    /**
     * Counts updateTiles calls; tile animations step once every 8 ticks.
     */
    private int tileTick = 0;
    /**
     * True while drawMap has left a shake offset on the Graphics that has to be undone.
     */
    private boolean translated = false;
    /**
     * Set by updateActors and cleared at the end of update, so actors advance only once per frame.
     */
    private boolean actorsAdvanced = false;
    /** Animation of each object as the save blob had it, applied by placeObjects. */
    private int[] savedAnims = null;
    private int[] savedFrames = null;
    private boolean[] savedFlips = null;

    public GameMap(int mapId) {
        this.mapId = mapId;
    }

    public final void loadTiles() {
        byte[] bytes = GraphicsUtil.readResource("/map" + this.mapId + ".dat");
        // A missing map file leaves source null, so loadObjects then does nothing.
        if (bytes == null) {
            return;
        }
        this.source = new DataInputStream(new ByteArrayInputStream(bytes));
        try {
            this.readTiles(this.source);
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.reloadImages();
    }

    /** The tile part of the map file (see the top of the class); images are loaded by reloadImages. */
    final void readTiles(DataInputStream dis) throws IOException {
        this.mapName = dis.readUTF();
        this.canSave = dis.readBoolean();
        this.width = dis.readShort();
        this.height = dis.readShort();
        this.tilesets = new TileSprite[dis.readUnsignedByte()];
        for (int i = 0; i < this.tilesets.length; i++) {
            TileSprite tiles = new TileSprite(this);
            tiles.name = dis.readUTF();
            tiles.palettePath = dis.readUTF();
            tiles.frameWidth = dis.readUnsignedByte();
            tiles.frameHeight = dis.readUnsignedByte();
            tiles.columns = dis.readUnsignedByte();
            tiles.frameLimit = dis.readUnsignedByte();
            tiles.animationFrames = dis.readUnsignedByte();
            tiles.flipMode = dis.readUnsignedByte();
            // frameFlags has frameLimit entries, so lookups must check the frame against
            // frameLimit first.
            tiles.frameFlags = new byte[tiles.frameLimit];
            dis.readFully(tiles.frameFlags);
            this.tilesets[i] = tiles;
        }
        int count = dis.readUnsignedByte();
        this.layerTileset = new int[count];
        this.layerUpper = new boolean[count];
        this.layers = new byte[count][];
        for (int i = 0; i < count; i++) {
            this.layerTileset[i] = dis.readUnsignedByte();
            this.layerUpper[i] = dis.readBoolean();
            // Cells are stored by rows: the cell at (cx, cy) is at index cy * width + cx.
            this.layers[i] = new byte[this.width * this.height];
            dis.readFully(this.layers[i]);
        }
        // A map smaller than the screen is centred on it.
        this.offsetX = Math.max(0, (game.GameScreen.screenWidth - this.getPixelWidth()) / 2);
        this.offsetY = Math.max(0, (game.GameScreen.screenHeight - this.getPixelHeight()) / 2);
    }

    public final void loadObjects() {
        if (this.source == null) {
            return;
        }
        try {
            this.readObjects(this.source);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is always closed and dropped, so a second call does nothing.
            GraphicsUtil.closeStream(this.source);
            this.source = null;
        }
    }

    /** The object and script part of the map file (see the top of the class). */
    final void readObjects(DataInputStream dis) throws IOException {
        this.monsters = new MonsterUnit[dis.readShort()];
        for (int i = 0; i < this.monsters.length; i++) {
            MonsterUnit m = new MonsterUnit();
            m.readFrom(dis);
            this.monsters[i] = m;
        }
        int count = dis.readShort();
        this.scriptIds = new short[count];
        this.scripts = new byte[count][];
        for (int i = 0; i < count; i++) {
            this.scriptIds[i] = dis.readShort();
            this.scripts[i] = new byte[dis.readShort()];
            dis.readFully(this.scripts[i]);
        }
    }

    /**
     * Restores the objects from a blob written by getSaveBytes; null (first visit) keeps the state
     * the map file gave.
     */
    public final void parseMapData(byte[] blob) {
        if (blob == null || this.monsters == null) {
            return;
        }
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(blob));
        try {
            // The stored map id is skipped, not compared with mapId.
            dis.readByte();
            // Extra saved records are not read. With fewer records, the rest of the objects keep
            // their map-file state; the saved arrays are sized to count, which placeObjects
            // checks.
            int count = Math.min(dis.readShort(), this.monsters.length);
            this.savedAnims = new int[count];
            this.savedFrames = new int[count];
            this.savedFlips = new boolean[count];
            for (int i = 0; i < count; i++) {
                MonsterUnit m = this.monsters[i];
                // The blob holds cells, which are shifted to pixels, e.g. cell 5 becomes 80.
                m.x = dis.readShort() << 4;
                m.y = dis.readShort() << 4;
                // Bit 2 is visible, bit 1 walk-through, bit 0 active.
                int flags = dis.readByte();
                m.visible = (flags & 4) != 0;
                m.walkThrough = (flags & 2) != 0;
                m.active = (flags & 1) != 0;
                m.setFacing(dis.readByte());
                // A negative value means no saved animation; placeObjects checks for >= 0.
                this.savedAnims[i] = dis.readByte();
                m.trigger = dis.readByte();
                m.resName = dis.readUTF();
                this.savedFrames[i] = dis.readByte();
                this.savedFlips[i] = dis.readBoolean();
                m.originId = dis.readByte();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            GraphicsUtil.closeStream(dis);
        }
    }

    /** Loads the frames of the visible objects and starts their animation. */
    public final void placeObjects() {
        if (this.monsters == null) {
            return;
        }
        for (int i = 0; i < this.monsters.length; i++) {
            MonsterUnit m = this.monsters[i];
            // Objects that already have frames are skipped, so calling this again does not restart
            // their animations.
            if (!m.visible || m.getFrameSet() != null) {
                continue;
            }
            m.loadFrameSet();
            if (this.savedAnims != null && i < this.savedAnims.length && this.savedAnims[i] >= 0) {
                m.changeAnimation(this.savedAnims[i], this.savedFrames[i], -1, this.savedFlips[i], true);
            } else if (m.targetFrame >= 0) {
                // The first animation and flip that MonsterUnit.readFrom set.
                m.changeAnimation(m.targetFrame, 0, -1, m.looping, true);
            } else if (m.frozen) {
                m.setAnimation(0);
            } else {
                m.setWalking(false);
            }
        }
        // The saved animations apply to one placement only; later placements use the map-file
        // defaults.
        this.savedAnims = null;
        this.savedFrames = null;
        this.savedFlips = null;
    }

    public final byte[] getSaveBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // writeByte keeps only the low 8 bits, so a mapId above 255 is not stored whole.
            dos.writeByte(this.mapId);
            int count = this.monsters == null ? 0 : this.monsters.length;
            dos.writeShort(count);
            for (int i = 0; i < count; i++) {
                dos.write(this.monsters[i].toSaveBytes());
            }
            // The finally block still closes both streams after this return.
            return baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            GraphicsUtil.closeOutputStream(baos);
            GraphicsUtil.closeOutputStream(dos);
        }
        // Reached only after an IOException.
        return null;
    }

    /** Frees the objects' frames; the objects themselves stay (placeObjects loads them again). */
    public final void release() {
        if (this.monsters == null) {
            return;
        }
        for (int i = 0; i < this.monsters.length; i++) {
            this.monsters[i].clear();
        }
    }

    public final void unloadImages() {
        if (this.tilesets == null) {
            return;
        }
        for (int i = 0; i < this.tilesets.length; i++) {
            // Only the images are dropped; the tileset data stays so reloadImages can load them
            // again.
            this.tilesets[i].image = null;
        }
    }

    public final void reloadImages() {
        if (this.tilesets == null) {
            return;
        }
        for (int i = 0; i < this.tilesets.length; i++) {
            TileSprite tiles = this.tilesets[i];
            tiles.image = GraphicsUtil.loadPatchedImage(tiles.name, tiles.palettePath);
        }
        GameResources.imagesReady = true;
    }

    /** The map object with this id, or null. */
    public final MonsterUnit findActorById(int id) {
        return (MonsterUnit) GameScreen.findActorById(this.monsters, id);
    }

    /** A party member with that hero id, else the map object with that id. */
    public final Hero findActor(int id) {
        Hero hero = GameScreen.instance.getPartyUnit(id);
        if (hero != null) {
            return hero;
        }
        return this.findActorById(id);
    }

    /** The object standing on the cell; with activeOnly, objects whose event is off are skipped. */
    public final MonsterUnit findMonsterAt(int cx, int cy, boolean activeOnly) {
        if (this.monsters == null) {
            return null;
        }
        // Searched from the last object, so a later object wins when two share a cell.
        for (int i = this.monsters.length - 1; i >= 0; i--) {
            MonsterUnit m = this.monsters[i];
            if (m.getCellX() == cx && m.getCellY() == cy && (m.active || !activeOnly)) {
                return m;
            }
        }
        return null;
    }

    public final MonsterUnit getMonsterAt(int cx, int cy) {
        return this.findMonsterAt(cx, cy, false);
    }

    /** True when h can step one cell in its facing. */
    public final boolean canStepAhead(Hero h) {
        int[] next = h.getNextCell();
        return this.isFree(next[0], next[1]);
    }

    /** Sidestep toward turnLeftDirection(dir) of GameScreen, when that leads around a corner. */
    public final boolean canStepLeft(Hero h, int dir) {
        // Example: facing 0 (+x) sidesteps toward facing 3 (-y).
        return this.canSidestep(h, dir, dir == 0 ? 3 : dir == 1 ? 2 : dir == 2 ? 0 : 1);
    }

    /** Sidestep toward turnRightDirection(dir) of GameScreen, when that leads around a corner. */
    public final boolean canStepRight(Hero h, int dir) {
        return this.canSidestep(h, dir, dir == 0 ? 2 : dir == 1 ? 3 : dir == 2 ? 1 : 0);
    }

    private boolean canSidestep(Hero h, int dir, int side) {
        int cx = h.getCellX() + stepX(side);
        int cy = h.getCellY() + stepY(side);
        // Both the side cell and the cell beyond it in the facing must be free, so the sidestep
        // actually gets past the blocker.
        return this.isFree(cx, cy) && this.isFree(cx + stepX(dir), cy + stepY(dir));
    }

    /** Cell inside the map, walkable and not taken by an object or the leader (patrols, paths). */
    public final boolean isPassable(int cx, int cy) {
        Hero leader = GameScreen.instance.party[0];
        // Unlike isFree, this also treats the leader's cell as taken.
        if (leader.getCellX() == cx && leader.getCellY() == cy) {
            return false;
        }
        return this.isFree(cx, cy);
    }

    /** Walkable ground with no visible solid object (walk-through objects do not block). */
    private boolean isFree(int cx, int cy) {
        if (cx < 0 || cy < 0 || cx >= this.width || cy >= this.height) {
            return false;
        }
        for (int i = 0; i < this.layers.length; i++) {
            // Bytes are masked to 0..255. Since frameLimit is at most 255, the empty value 255
            // never blocks, and nor does any frame at or above frameLimit.
            int frame = this.layers[i][cy * this.width + cx] & 0xff;
            TileSprite tiles = this.tilesets[this.layerTileset[i]];
            if (frame < tiles.frameLimit && (tiles.frameFlags[frame] & 1) != 0) {
                return false;
            }
        }
        if (this.monsters != null) {
            for (int i = this.monsters.length - 1; i >= 0; i--) {
                MonsterUnit m = this.monsters[i];
                if (m.visible && !m.walkThrough && m.getCellX() == cx && m.getCellY() == cy) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Facing codes: 0 +x, 1 -x, 2 +y, 3 -y.
     */
    private static int stepX(int facing) {
        return facing == 0 ? 1 : facing == 1 ? -1 : 0;
    }

    private static int stepY(int facing) {
        return facing == 2 ? 1 : facing == 3 ? -1 : 0;
    }

    /**
     * Breadth-first path over passable cells as facing codes (0 +x, 1 -x, 2 +y, 3 -y); null when
     * the goal cannot be reached.
     */
    public final byte[] findPath(int sx, int sy, int tx, int ty) {
        // Start equal to goal gives an empty path even if that cell is blocked.
        if (sx == tx && sy == ty) {
            return new byte[0];
        }
        // The start cell is only bounds-checked, since it normally holds the mover. A goal taken
        // by an object or the leader gives null.
        if (sx < 0 || sy < 0 || sx >= this.width || sy >= this.height || !this.isPassable(tx, ty)) {
            return null;
        }
        int size = this.width * this.height;
        // from[cell] is the facing that reached the cell, -1 while unvisited.
        byte[] from = new byte[size];
        for (int i = 0; i < size; i++) {
            from[i] = -1;
        }
        // Each cell is marked when queued, so it is queued at most once and size slots suffice.
        int[] queue = new int[size];
        int head = 0;
        int tail = 0;
        int start = sy * this.width + sx;
        int goal = ty * this.width + tx;
        queue[tail++] = start;
        from[start] = 4;
        while (head < tail && from[goal] < 0) {
            int cell = queue[head++];
            for (int f = 0; f < 4; f++) {
                // Bounds are tested on nx and ny, not on the cell index, so a step off the left or
                // right edge cannot wrap onto the next row.
                int nx = cell % this.width + stepX(f);
                int ny = cell / this.width + stepY(f);
                if (this.isPassable(nx, ny) && from[ny * this.width + nx] < 0) {
                    from[ny * this.width + nx] = (byte) f;
                    queue[tail++] = ny * this.width + nx;
                }
            }
        }
        if (from[goal] < 0) {
            return null;
        }
        int length = 0;
        // The first walk back counts the steps and the second fills the path from its end, e.g.
        // moves +x, +x, +y give {0, 0, 2}.
        for (int cell = goal; cell != start; length++) {
            cell -= stepY(from[cell]) * this.width + stepX(from[cell]);
        }
        byte[] path = new byte[length];
        for (int cell = goal; cell != start; ) {
            path[--length] = from[cell];
            cell -= stepY(from[cell]) * this.width + stepX(from[cell]);
        }
        return path;
    }

    public final int getPixelWidth() {
        // A cell is 16 pixels.
        return this.width << 4;
    }

    public final int getPixelHeight() {
        return this.height << 4;
    }

    /** Centres the camera on the leader that loadMap has just placed. */
    public final void placeHero(Hero leader) {
        // The +8 aims at the middle of the leader's cell.
        this.cameraX = this.clampX(leader.x + 8 - game.GameScreen.centerX);
        this.cameraY = this.clampY(leader.y + 8 - game.GameScreen.centerY);
    }

    private int clampX(int x) {
        // When the map is smaller than the screen, the upper bound is negative and the camera
        // stays at 0.
        return Math.max(0, Math.min(x, this.getPixelWidth() - game.GameScreen.screenWidth));
    }

    private int clampY(int y) {
        return Math.max(0, Math.min(y, this.getPixelHeight() - game.GameScreen.screenHeight));
    }

    /** Moves the camera a quarter of the way to the goal (at least one pixel), ending on it. */
    public final void easeTo(int x, int y) {
        // Example: a distance of 10 moves 2 (10/4), a distance of 3 moves 1, and a distance of 0
        // stops. Truncation toward zero treats negative distances the same way.
        this.cameraX += (x - this.cameraX) / 4 != 0 ? (x - this.cameraX) / 4 : x > this.cameraX ? 1 : x < this.cameraX ? -1 : 0;
        this.cameraY += (y - this.cameraY) / 4 != 0 ? (y - this.cameraY) / 4 : y > this.cameraY ? 1 : y < this.cameraY ? -1 : 0;
    }

    /** Moves the camera toward the goal by at most speed pixels on each axis. */
    public final void panTo(int x, int y, int speed) {
        // Example: speed 4 and a distance of -10 move -4.
        this.cameraX += Math.max(-speed, Math.min(speed, x - this.cameraX));
        this.cameraY += Math.max(-speed, Math.min(speed, y - this.cameraY));
    }

    /**
     * Per-frame world tick of the map loop: the map characters patrol, the tiles animate, and the
     * actors are advanced unless updateActors already ran this frame (the walking loop calls both).
     */
    public final void update() {
        if (this.monsters != null) {
            for (int i = 0; i < this.monsters.length; i++) {
                if (this.monsters[i].visible) {
                    this.monsters[i].patrol();
                }
            }
        }
        this.updateTiles();
        if (!this.actorsAdvanced) {
            this.updateActors();
        }
        // Cleared each frame so the next frame advances the actors again.
        this.actorsAdvanced = false;
    }

    /**
     * Advances the animations of the party and the visible objects, then the camera follows
     * GameResources.cameraTarget in camera mode 1 (GameResources.cameraMode) and the effect
     * counts down. Events call it every frame without update().
     */
    public final void updateActors() {
        Hero[] party = GameScreen.instance.party;
        for (int i = 0; i < party.length; i++) {
            party[i].advance();
        }
        if (this.monsters != null) {
            for (int i = 0; i < this.monsters.length; i++) {
                if (this.monsters[i].visible) {
                    this.monsters[i].advance();
                }
            }
        }
        MapObject target = GameResources.cameraTarget;
        if (GameResources.cameraMode == 1 && target != null) {
            this.cameraX = this.clampX(target.x + 8 - game.GameScreen.centerX);
            this.cameraY = this.clampY(target.y + 8 - game.GameScreen.centerY);
        }
        // The effect counts down only while it is on, and stops when the count reaches 0.
        if (this.effectMode != 0 && --this.effectDuration <= 0) {
            this.effectMode = 0;
        }
        this.actorsAdvanced = true;
    }

    public final void updateTiles() {
        this.tileTick++;
    }

    /**
     * Lower tile layers, then the party and the visible objects in y order, then the upper layers,
     * with the screen effect applied.
     */
    public final void drawMap(Graphics g) {
        if (this.effectMode == 1) {
            // Graphics.translate is relative, so the old offset is undone first; otherwise shakes
            // would add up.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.translate(GraphicsUtil.randomRange(-this.effectX, this.effectX), GraphicsUtil.randomRange(-this.effectY, this.effectY));
            this.translated = true;
        } else if (this.translated) {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            this.translated = false;
        }
        int camX = this.cameraX;
        int camY = this.cameraY;
        if (this.effectMode == 2) {
            // The sign flips with the parity of the ticks left, so the view swings each frame.
            camX += (this.effectDuration & 1) == 0 ? this.effectX : -this.effectX;
            camY += (this.effectDuration & 1) == 0 ? this.effectY : -this.effectY;
        }
        game.GameScreen.clearBackground(g);
        this.drawLayers(g, camX, camY, false);

        MapObject head = null;
        Hero[] party = GameScreen.instance.party;
        // Followers are drawn only when following is on; the leader always is.
        int count = GameScreen.instance.followEnabled ? party.length : 1;
        for (int i = 0; i < count; i++) {
            if (party[i].visible && (i == 0 || party[i].isShownOnMap())) {
                // Links left from the last frame are cleared before the list is rebuilt.
                party[i].prev = null;
                party[i].next = null;
                head = MapObject.insertSorted(head, party[i]);
            }
        }
        if (this.monsters != null) {
            for (int i = 0; i < this.monsters.length; i++) {
                if (this.monsters[i].visible) {
                    this.monsters[i].prev = null;
                    this.monsters[i].next = null;
                    head = MapObject.insertSorted(head, this.monsters[i]);
                }
            }
        }
        // Characters stand with their feet at the bottom centre of their cell.
        for (MapObject o = head; o != null; o = o.next) {
            o.draw(g, o.x - camX + 8 + this.offsetX, o.y - camY + 16 + this.offsetY);
        }

        this.drawLayers(g, camX, camY, true);
    }

    private void drawLayers(Graphics g, int camX, int camY, boolean upper) {
        if (this.layers == null) {
            return;
        }
        for (int i = 0; i < this.layers.length; i++) {
            if (this.layerUpper[i] != upper) {
                continue;
            }
            TileSprite tiles = this.tilesets[this.layerTileset[i]];
            byte[] layer = this.layers[i];
            // Frames are drawn up from the bottom of their cell, so tall frames below the view
            // can still reach into it.
            int x0 = Math.max(0, camX >> 4);
            int y0 = Math.max(0, camY >> 4);
            int x1 = Math.min(this.width - 1, (camX + game.GameScreen.screenWidth) >> 4);
            // Extra rows below the view let tall frames that reach up into it be drawn.
            int y1 = Math.min(this.height - 1, (camY + game.GameScreen.screenHeight + tiles.frameHeight) >> 4);
            for (int cy = y0; cy <= y1; cy++) {
                for (int cx = x0; cx <= x1; cx++) {
                    int frame = layer[cy * this.width + cx] & 0xff;
                    if (frame != 0xff && tiles.animationFrames > 1) {
                        // Example: 4 frames per run, stored frame 9 and tileTick 24 give 8 +
                        // (24>>3)%4 = 11.
                        frame = frame - frame % tiles.animationFrames + (this.tileTick >> 3) % tiles.animationFrames;
                    }
                    // The y passed is the bottom edge of the cell.
                    tiles.drawFrame(g, frame, 0, (cx << 4) - camX + this.offsetX, ((cy + 1) << 4) - camY + this.offsetY);
                }
            }
        }
    }

    /**
     * The script for an object or map event id (-2 before, -1 after the fade-in), read fresh so it
     * runs from its start each time; null if the map has none. Sets ActionNode.world to screen.
     */
    public final ActionNode getEvent(int id, GameScreen screen) {
        // world is set even when the map has no scripts.
        ActionNode.world = screen;
        if (this.scripts == null) {
            return null;
        }
        for (int i = 0; i < this.scripts.length; i++) {
            // The first script with a matching id is used.
            if (this.scriptIds[i] == id) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(this.scripts[i]));
                try {
                    return ActionNode.read(dis, null);
                } finally {
                    GraphicsUtil.closeStream(dis);
                }
            }
        }
        return null;
    }
}
