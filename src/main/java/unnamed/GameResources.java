/*
 * Acts as a static hub that loads game data from classpath files, resolves entries by id, drives
 * the single MIDI player and saves or loads the game record. Props and special skills are read
 * eagerly by loadProps and loadSpecialSkills. Other entries stay as raw bytes that loadIndex
 * reads. findEntryById decodes these raw bytes on demand and keeps the results in a cache sorted
 * by id. Those loaders must run first, or lookups from that source find nothing. Music state is
 * shared across playMusic, stopMusic, setVolume and replayMusic through midiPlayer, currentMidi
 * and volumeLevels.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameResources {
    /**
     * Set by markStartTime and subtracted in elapsedSinceStart. While it is still zero,
     * elapsedSinceStart returns the raw clock value.
     */
    private static long startTime = 0L;
    public static long playTime = 0L;
    public static int killCount = 0;
    public static int cameraMode = 2;
    public static MapObject cameraTarget = null;
    public static boolean noEncounter = false;
    public static Image digitsImage = null;
    public static Image yellowDigitsImage = null;
    public static Image bigDigitsImage = null;
    public static Image bigGreenDigitsImage = null;
    public static Image arrowImage = null;
    public static Image backKeyImage = null;
    public static Image serviceKeyImage = null;
    public static Image menuKeyImage = null;
    public static Image okKeyImage = null;
    public static Image itemIconsImage = null;
    public static int itemIconSize = 16;
    public static Image listCornerImage = null;
    public static Image panelCornerImage = null;
    public static Image menuCornerImage = null;
    public static boolean imagesReady = false;
    public static SkillSprite speakerMarker = null;
    public static Image shareIcon = null;
    /**
     * Filled from ps.dat by loadProps. It stays null if the file is absent or its count is not
     * positive, and any parse failure resets it to null. findEntryById checks it first.
     */
    private static ByteRecord[] propTable = null;
    /**
     * Filled from ts.dat by loadSpecialSkills with the same rules as propTable. It is the second
     * source findEntryById searches.
     */
    private static SpecialSkill[] specialSkills = null;
    /**
     * Entries decoded from indexData, kept in ascending id order so findEntryById can binary
     * search them. Each index lookup that misses the cache adds one entry through insertSorted.
     */
    private static Skill[] itemCache = null;
    /**
     * Parallel arrays read from i.dat: the record for indexIds[k] starts at byte indexOffsets[k]
     * of indexData. A negative result from GraphicsUtil.binarySearch over indexIds counts as not
     * found.
     */
    private static short[] indexIds = null;
    private static int[] indexOffsets = null;
    private static byte[] indexData = null;
    /**
     * The one active player, or null when nothing plays. playMusic creates it, and stopMusic
     * releases and clears it.
     */
    private static Player midiPlayer = null;
    /**
     * Last requested track id. It is recorded even when the volume level is 0, so setVolume and
     * replayMusic can restart it later. playMusic treats a negative id as a request to stop.
     */
    public static int currentMidi = -1;
    /**
     * Enemy table from m.dat, laid out like the item index. It exists only during one loadEnemies
     * call, which sets all three back to null before returning.
     */
    private static short[] enemyIds = null;
    private static int[] enemyOffsets = null;
    private static byte[] enemyData = null;
    /**
     * VolumeControl levels on its 0-100 scale, chosen by index. Index 0 is silent, and the music
     * methods stop the player instead of setting level 0.
     */
    public static final int[] volumeLevels = new int[]{0, 30, 60, 100};
    public static int volumeIndex = 0;

    /**
     * Reads ps.dat: a signed count byte, then for each record a type byte for the ByteRecord
     * constructor followed by the record's own read. Because the count is a byte, at most 127
     * records load.
     */
    public static void loadProps() {
        InputStream resource = null;
        if ((resource = "".getClass().getResourceAsStream("/ps.dat")) == null) {
            return;
        } else {
            DataInputStream stream = new DataInputStream(resource);

            try {
                byte count;
                if ((count = stream.readByte()) > 0) {
                    propTable = new ByteRecord[count];

                    for(int index = 0; index < count; ++index) {
                        propTable[index] = new ByteRecord(stream.readByte());
                        propTable[index].read(stream);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                propTable = null;
            } finally {
                GraphicsUtil.closeStream(stream);
                GraphicsUtil.closeStream(resource);
            }

        }
    }

    /**
     * Same file layout and error handling as loadProps, but reads ts.dat into specialSkills.
     */
    public static void loadSpecialSkills() {
        InputStream resource = null;
        if ((resource = "".getClass().getResourceAsStream("/ts.dat")) == null) {
            return;
        } else {
            DataInputStream stream = new DataInputStream(resource);

            try {
                byte count;
                if ((count = stream.readByte()) > 0) {
                    specialSkills = new SpecialSkill[count];

                    for(int index = 0; index < count; ++index) {
                        specialSkills[index] = new SpecialSkill(stream.readByte());
                        specialSkills[index].read(stream);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                specialSkills = null;
            } finally {
                GraphicsUtil.closeStream(stream);
                GraphicsUtil.closeStream(resource);
            }

        }
    }

    /**
     * Searches the sprites now in use for an image by name: first the reserve units, then the
     * current scene's monsters, so a reserve match wins. A null or blank name, no GameScreen
     * instance or no match gives null.
     */
    public static Sprite findLoadedSprite(String name) {
        Sprite found = null;
        if (name != null && name.trim().length() != 0) {
            if (GameScreen.instance == null) {
                return null;
            } else if ((found = findLoadedSpriteIn(name, GameScreen.instance.reserveUnits)) != null) {
                return found;
            } else {
                return GameScreen.instance.scene != null && (found = findLoadedSpriteIn(name, GameScreen.instance.scene.monsters)) != null ? found : null;
            }
        } else {
            return null;
        }
    }

    /**
     * Scans from the last sprite to the first and returns the first findImage hit. Sprites without
     * a frame set are skipped, but every array element must be non-null because each one is
     * dereferenced.
     */
    private static Sprite findLoadedSpriteIn(String name, SkillSprite[] sprites) {
        Sprite found = null;
        if (sprites != null && name != null && name.trim().length() != 0) {
            for(int index = sprites.length - 1; index >= 0; --index) {
                SpriteSet frameSet;
                if ((frameSet = sprites[index].getFrameSet()) != null && (found = frameSet.findImage(name)) != null) {
                    return found;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Same search order as findLoadedSprite, but matches a whole frame set whose name equals the
     * given one exactly.
     */
    public static SpriteSet findLoadedSpriteSet(String name) {
        SpriteSet found = null;
        if (name != null && name.trim().length() != 0) {
            if (GameScreen.instance == null) {
                return null;
            } else if ((found = findLoadedSpriteSetIn(name, GameScreen.instance.reserveUnits)) != null) {
                return found;
            } else {
                return GameScreen.instance.scene != null && (found = findLoadedSpriteSetIn(name, GameScreen.instance.scene.monsters)) != null ? found : null;
            }
        } else {
            return null;
        }
    }

    private static SpriteSet findLoadedSpriteSetIn(String name, SkillSprite[] sprites) {
        SpriteSet found = null;
        if (name != null && name.trim().length() != 0 && sprites != null) {
            for(int index = sprites.length - 1; index >= 0; --index) {
                // Each frame set's getName must be non-null for the equals call to succeed.
                if ((found = sprites[index].getFrameSet()) != null && found.getName().equals(name)) {
                    return found;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Reads c.dat as a count byte followed by that many serialized heroes. Any exception,
     * including the one a negative count raises when the array is sized, yields null rather than a
     * partly filled array.
     */
    public static Hero[] loadHeroes() {
        InputStream resource = null;
        DataInputStream stream = null;

        try {
            resource = "".getClass().getResourceAsStream("/c.dat");
            if (resource != null) {
                stream = new DataInputStream(resource);
                byte count = stream.readByte();
                return readHeroes(stream, count);
            }

            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            GraphicsUtil.closeStream(stream);
            GraphicsUtil.closeStream(resource);
        }
    }

    private static Hero[] readHeroes(DataInputStream stream, int count) throws IOException {
        Hero[] heroes = new Hero[count];

        for(int index = 0; index < count; ++index) {
            Hero hero = new Hero();
            hero.deserialize(stream);
            heroes[index] = hero;
        }

        return heroes;
    }

    /**
     * Makes two passes: it counts the ready heroes, then copies them in order into an array of
     * exactly that size. For example, readiness [true, false, true] gives a two-element array
     * holding the first and third heroes. No ready heroes gives an empty array, and elements must
     * be non-null.
     */
    public static Hero[] filterReady(Hero[] heroes) {
        if (heroes == null) {
            return null;
        } else {
            int readyCount = 0;

            int index;
            for(index = 0; index < heroes.length; ++index) {
                if (heroes[index].isReady()) {
                    ++readyCount;
                }
            }

            Hero[] result = new Hero[readyCount];
            index = 0;

            for(int source = 0; source < heroes.length; ++source) {
                if (heroes[source].isReady()) {
                    result[index] = heroes[source];
                    // Stops as soon as the result is full, so the remaining source heroes are not
                    // checked.
                    if (++index >= readyCount) {
                        break;
                    }
                }
            }

            return result;
        }
    }

    /**
     * Returns the entry only when its type byte is 6, the same tag readItem turns into a
     * MartialSkill.
     */
    public static MartialSkill getMartialSkillById(int id) {
        Skill entry = null;
        if ((entry = findOfType(id, (byte) 6)) == null) {
            return null;
        } else {
            return (MartialSkill)entry;
        }
    }

    /**
     * readItem never creates type 8, so a match here can only come from propTable or
     * specialSkills.
     */
    public static ByteRecord getPropById(int id) {
        Skill entry = null;
        if ((entry = findOfType(id, (byte) 8)) == null) {
            return null;
        } else {
            return (ByteRecord)entry;
        }
    }

    /**
     * Returns null when the id is unknown or when the entry's type byte differs from the one asked
     * for.
     */
    private static Skill findOfType(int id, byte type) {
        Skill entry = null;
        return (entry = findEntryById(id)) != null && entry.type == type ? entry : null;
    }

    /**
     * A plain linear scan over the loaded props. Null slots are skipped, and no other source is
     * consulted.
     */
    public static ByteRecord findPropById(int id) {
        if (propTable == null) {
            return null;
        } else {
            for(int index = 0; index < propTable.length; ++index) {
                ByteRecord record;
                if ((record = propTable[index]) != null && record.getId() == id) {
                    return record;
                }
            }

            return null;
        }
    }

    // Searches props, then special skills, then the id-sorted cache, and finally decodes the entry from the index data
    public static Skill findEntryById(int id) {
        Skill found;
        if ((found = findPropById(id)) != null) {
            return found;
        } else {
            Skill special;
            // The labeled block gives special the first matching special skill by breaking out, or
            // lets it fall through to null.
            searchSpecialSkills: {
                if (specialSkills != null) {
                    for(int index = 0; index < specialSkills.length; ++index) {
                        Skill candidate;
                        if ((candidate = specialSkills[index]) != null && candidate.getId() == id) {
                            special = specialSkills[index];
                            break searchSpecialSkills;
                        }
                    }
                }

                special = null;
            }

            if (special != null) {
                return special;
            } else {
                searchCache: {
                    Skill[] cache;
                    // Binary search over ids that insertSorted keeps ascending. Example with ids
                    // [3, 7, 9] looking for 9: middle 1 holds 7 < 9, so low becomes 2; middle 2
                    // then matches.
                    if ((cache = itemCache) != null) {
                        int low = 0;
                        int high = cache.length - 1;

                        while(true) {
                            if (low > high) {
                                break searchCache;
                            }

                            int middle;
                            if (cache[middle = (low + high) / 2].getId() == id) {
                                found = cache[middle];
                                break;
                            }

                            if (cache[middle].getId() < id) {
                                low = middle + 1;
                            } else {
                                high = middle - 1;
                            }
                        }
                    } else {
                        found = null;
                    }
                }

                // On a cache miss the id is located in the index and its record is decoded from
                // its offset. The result is cached so later lookups skip decoding. This path needs
                // loadIndex to have filled indexIds, indexOffsets and indexData.
                if (found == null) {
                    int position;
                    if ((position = GraphicsUtil.binarySearch(indexIds, id)) < 0) {
                        return null;
                    }

                    int offset = indexOffsets[position];
                    // The stream runs from the record's offset to the end of the data block.
                    // readItem consumes the record from its start and ignores the bytes after it.
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(indexData, offset, indexData.length - offset);
                    DataInputStream stream = new DataInputStream(byteStream);
                    Skill decoded = readItem(stream);
                    GraphicsUtil.closeStream(byteStream);
                    GraphicsUtil.closeStream(stream);
                    // A failed decode returns null, which insertSorted ignores. The method then
                    // returns null, and the same id is decoded again on its next lookup.
                    itemCache = insertSorted(itemCache, decoded);
                    found = decoded;
                }

                return found;
            }
        }
    }

    // Returns a new array with the entry inserted in ascending id order
    private static Skill[] insertSorted(Skill[] entries, Skill entry) {
        // A null entry returns the array unchanged, so the cache never holds nulls.
        if (entry == null) {
            return entries;
        } else {
            Skill[] result;
            int index;
            if (entries == null) {
                result = new Skill[1];
                result[0] = entry;
            } else {
                result = new Skill[entries.length + 1];

                // Copies entries with smaller ids, places the new entry at the first id that is
                // not smaller, and shifts the rest up by one. Example: inserting id 6 into [2, 5,
                // 9] stops at index 2 and gives [2, 5, 6, 9]. An equal id is placed before the
                // existing one.
                for(index = 0; index < entries.length && entries[index].getId() < entry.getId(); ++index) {
                    result[index] = entries[index];
                }

                result[index] = entry;

                for(int rest = index + 1; rest < result.length; ++rest) {
                    result[rest] = entries[rest - 1];
                }
            }

            return result;
        }
    }

    /**
     * Stops, deallocates and closes the player, then clears the reference. If any step throws, the
     * exception is printed and midiPlayer keeps its old value.
     */
    public static void stopMusic() {
        if (midiPlayer == null) {
            return;
        } else {
            try {
                midiPlayer.stop();
                midiPlayer.deallocate();
                midiPlayer.close();
                midiPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Restarts the last requested track at the current volume index. A loop count of -1 makes the
     * MMAPI player repeat indefinitely.
     */
    public static void replayMusic() {
        playMusic(currentMidi, -1, volumeIndex);
    }

    /**
     * A negative id stops music. With a nonzero level, a player is created only when the id
     * changes or no player exists, so asking again for the playing track leaves it running
     * untouched, even with a new loopCount or volume. A level of 0 stops playback but still
     * records the id.
     */
    public static void playMusic(int midiId, int loopCount, int volumeIdx) {
        InputStream stream = null;

        try {
            // The level is read first, so an out-of-range volumeIdx throws here and is caught
            // before any state changes.
            int level = volumeLevels[volumeIdx];
            if (midiId < 0) {
                stopMusic();
                return;
            }

            if (level > 0) {
                if (midiId != currentMidi || midiPlayer == null) {
                    if (midiPlayer != null) {
                        stopMusic();
                    }

                    // Tracks are loaded from /midi/<id>.mid. A missing file returns before
                    // currentMidi is updated.
                    stream = "".getClass().getResourceAsStream("/midi/" + midiId + ".mid");
                    if (stream == null) {
                        return;
                    }

                    midiPlayer = Manager.createPlayer(stream, "audio/midi");
                    // MMAPI allows setLoopCount only on a player that is not started, so the loop
                    // count and volume are set before start.
                    midiPlayer.prefetch();
                    midiPlayer.setLoopCount(loopCount);
                    ((VolumeControl)midiPlayer.getControl("VolumeControl")).setLevel(level);
                    midiPlayer.start();
                }
            } else {
                stopMusic();
            }

            // Also reached on the stop path and when the track is unchanged, which is how
            // replayMusic and setVolume can bring this id back later.
            currentMidi = midiId;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            GraphicsUtil.closeStream(stream);
        }

    }

    /**
     * With a player present, level 0 stops it and any other level only changes the volume. Without
     * a player, playMusic restarts currentMidi at the new index; that is silent when the level is
     * 0 and just stops music when currentMidi is negative.
     */
    public static void setVolume(int volumeIdx) {
        int level = volumeLevels[volumeIdx];
        if (midiPlayer != null) {
            if (level <= 0) {
                stopMusic();
            } else {
                ((VolumeControl)midiPlayer.getControl("VolumeControl")).setLevel(level);
            }
        } else {
            if (midiPlayer == null) {
                playMusic(currentMidi, -1, volumeIdx);
            }

        }
    }

    /**
     * Reads i.dat: an int count, then count pairs of short id and int offset, then an int length
     * and that many bytes of record data. A non-positive count returns early and leaves the index
     * arrays as they were.
     */
    public static void loadIndex() {
        InputStream resource = null;
        if ((resource = "".getClass().getResourceAsStream("/i.dat")) == null) {
            return;
        } else {
            DataInputStream stream = new DataInputStream(resource);

            int count;
            try {
                if ((count = stream.readInt()) <= 0) {
                    return;
                }

                indexIds = new short[count];
                indexOffsets = new int[count];

                for(int index = 0; index < count; ++index) {
                    indexIds[index] = stream.readShort();
                    indexOffsets[index] = stream.readInt();
                }

                // Offsets index straight into this block, because findEntryById uses them as
                // starting positions within indexData.
                indexData = new byte[stream.readInt()];
                stream.readFully(indexData);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            } finally {
                GraphicsUtil.closeStream(resource);
                GraphicsUtil.closeStream(stream);
            }

        }
    }

    /**
     * Loads the whole m.dat table, decodes every record whose id matches a requested one, then
     * drops the table. Results follow the order of ids, and a repeated id yields repeated enemies.
     * Null or empty ids, or no matches, give null. A record that fails to decode is skipped.
     */
    public static Enemy[] loadEnemies(int[] ids) {
        Enemy[] result = null;
        if (ids != null && ids.length > 0) {
            InputStream resource = null;
            DataInputStream stream = null;

            try {
                resource = "".getClass().getResourceAsStream("/m.dat");
                if (resource != null) {
                    stream = new DataInputStream(resource);
                    int count = stream.readShort();
                    enemyIds = new short[count];
                    enemyOffsets = new int[count];

                    for(int index = 0; index < count; ++index) {
                        enemyIds[index] = stream.readShort();
                        enemyOffsets[index] = stream.readInt();
                    }

                    enemyData = new byte[stream.readInt()];
                    stream.readFully(enemyData);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                GraphicsUtil.closeStream(resource);
                GraphicsUtil.closeStream(stream);
            }

            Vector loaded = new Vector();

            for(int wanted = 0; wanted < ids.length; ++wanted) {
                // If m.dat is missing or failed before enemyIds was set, this dereference throws.
                for(int index = 0; index < enemyIds.length; ++index) {
                    if (enemyIds[index] == ids[wanted]) {
                        ByteArrayInputStream byteStream = new ByteArrayInputStream(enemyData, enemyOffsets[index], enemyData.length - enemyOffsets[index]);
                        DataInputStream recordStream = new DataInputStream(byteStream);
                        Enemy record = new Enemy();

                        try {
                            record.readFrom(recordStream);
                            loaded.addElement(record);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            GraphicsUtil.closeStream(byteStream);
                            GraphicsUtil.closeStream(recordStream);
                        }
                    }
                }
            }

            // The raw table is released after each call, so every call reads the file again.
            enemyData = null;
            enemyIds = null;
            enemyOffsets = null;
            if (loaded.size() == 0) {
                return null;
            } else {
                result = new Enemy[loaded.size()];

                for(int index = 0; index < result.length; ++index) {
                    result[index] = (Enemy)loaded.elementAt(index);
                }

                return result;
            }
        } else {
            return result;
        }
    }

    /**
     * Writes a snapshot of the screen's state under the same record name that loadGame reads. A
     * null screen writes nothing.
     */
    public static void saveGame(GameScreen screen) {
        if (screen == null) {
            return;
        } else {
            byte[] data = null;
            SaveData state = null;
            // No save is written while a battle is running.
            if (screen.inBattle) {
                return;
            } else {
                // Runs before the snapshot is built, so whatever it stores on the screen goes into
                // the serialized data.
                screen.saveCurrentMapData();
                state = screen.createSaveState();
                data = state.serialize();
                GraphicsUtil.saveRecord("hsl_gil", data);
            }
        }
    }

    /**
     * Returns null when no saved record exists. Otherwise parsing is left to SaveData.read, and
     * the streams are closed after it returns.
     */
    public static SaveData loadGame() {
        SaveData saveData = null;
        byte[] data = null;
        if ((data = GraphicsUtil.loadRecord("hsl_gil")) == null) {
            return null;
        } else {
            ByteArrayInputStream byteStream;
            DataInputStream stream;
            saveData = SaveData.read(stream = new DataInputStream(byteStream = new ByteArrayInputStream(data)));
            GraphicsUtil.closeStream(byteStream);
            GraphicsUtil.closeStream(stream);
            return saveData;
        }
    }

    /**
     * Gives display text for the four volumeLevels indices through TipTexts.passThrough. Any other
     * value yields an error string that contains it.
     */
    public static String getVolumeName(int level) {
        switch(level) {
            case 0:
                return TipTexts.passThrough("关");
            case 1:
                return TipTexts.passThrough("小");
            case 2:
                return TipTexts.passThrough("中");
            case 3:
                return TipTexts.passThrough("大");
            default:
                return "error:" + level;
        }
    }

    /**
     * The leading type byte picks the entry class, and that object reads the rest of the record;
     * types 2 to 5 all become Equipment. An unknown type leaves item null, so the read call throws
     * and the method returns null, as it does on any read failure.
     */
    private static Skill readItem(DataInputStream stream) {
        if (stream == null) {
            return null;
        } else {
            Skill item = null;

            try {
                byte type;
                switch(type = stream.readByte()) {
                    case 1:
                        item = new Weapon(type);
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        item = new Equipment(type);
                        break;
                    case 6:
                        item = new MartialSkill(type);
                        break;
                    case 7:
                        item = new SkillEffect(type);
                        break;
                    case 10:
                        item = new ByteItem(type);
                        break;
                    case 11:
                        item = new Medicine(type);
                        break;
                    case 12:
                        item = new SlotRecord(type);
                        break;
                    case 13:
                        item = new SetBonus(type);
                        break;
                    default:
                        (new StringBuffer()).append("未知物品类型:").append(type).toString();
                }

                item.read(stream);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return item;
        }
    }

    /**
     * Gives the same result as findEntryById, including its on-demand decode and caching.
     */
    public static Skill getItem(int id) {
        Skill item = null;
        if ((item = findEntryById(id)) == null) {
            return null;
        } else {
            return item;
        }
    }

    /**
     * Reads a count byte, then for each row two signed bytes and a short, into a count-by-3 table.
     * A missing file gives null. An IOException partway through returns the table with the rows
     * read so far and zeros after them.
     */
    public static short[][] loadShortTable(String path) {
        InputStream resource = null;
        DataInputStream stream = null;
        byte count = 0;
        short[][] table = null;

        try {
            resource = "".getClass().getResourceAsStream(path);
            if (resource == null) {
                return null;
            }

            stream = new DataInputStream(resource);
            count = stream.readByte();
            table = new short[count][3];

            for(int index = 0; index < count; ++index) {
                table[index][0] = stream.readByte();
                table[index][1] = stream.readByte();
                table[index][2] = stream.readShort();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return table;
        } finally {
            GraphicsUtil.closeStream(stream);
            GraphicsUtil.closeStream(resource);
        }

        return table;
    }

    public static void markStartTime() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Milliseconds since the last markStartTime call.
     */
    public static long elapsedSinceStart() {
        return System.currentTimeMillis() - startTime;
    }

    public static void resetFlags() {
        // unlockedSets is indexed by setPiecesFound's length, so it must be at least as long.
        for(int index = 0; index < GameScreen.setPiecesFound.length; ++index) {
            // Clears each found-piece counter together with the unlocked flag at the same index.
            GameScreen.setPiecesFound[index] = 0;
            GameScreen.unlockedSets[index] = false;
        }

    }
}
