#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: the readable form of the data is this file.

Run again with:  python3 tools/gendata.py
Art is a blank placeholder (flat colour) of the size the code expects; music a short valid MIDI file.
Layouts follow the readers: GraphicsUtil.readStringArray, GameResources (i.dat, ps.dat, ts.dat, c.dat,
m.dat, stu.dat, w.dat), SkillScreen/BattleScene (l.dat, d.dat), Sprite (.fra), SpriteSet (.ani),
ResourceArchive (.pak), GameMap (map<id>.dat), MonsterUnit.readFrom and ActionNode.read (map objects, scripts).
"""
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


class Out:
    """Big-endian writer, as java.io.DataOutputStream writes."""
    def __init__(self):
        self.b = bytearray()
    def s1(self, v): self.b += struct.pack(">b", v); return self
    def u1(self, v): self.b += struct.pack(">B", v & 0xFF); return self
    def s2(self, v): self.b += struct.pack(">h", v); return self
    def s4(self, v): self.b += struct.pack(">i", v); return self
    def s8(self, v): self.b += struct.pack(">q", v); return self
    def bool(self, v): return self.u1(1 if v else 0)
    def raw(self, data): self.b += data; return self
    def utf(self, s):
        data = bytearray()
        for ch in s:  # modified UTF-8 (Basic Multilingual Plane only)
            c = ord(ch)
            if 0 < c < 0x80: data.append(c)
            elif c < 0x800: data += bytes([0xC0 | c >> 6, 0x80 | c & 0x3F])
            else: data += bytes([0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F])
        self.s2(len(data)); self.b += data; return self


def write(path, data):
    full = os.path.join(ROOT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(bytes(data))


def png(w, h, rgb=(128, 128, 128)):
    """An indexed PNG of one flat colour (indexed, so that a .pl palette patch can apply)."""
    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data) & 0xFFFFFFFF)
    rows = b"".join(b"\0" + b"\0" * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", bytes(rgb)) + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def midi(notes):
    """A format-0 Standard MIDI File playing the notes one after another."""
    track = bytearray(b"\x00\xC0\x00")
    for n in notes:
        track += bytes([0x00, 0x90, n, 0x60, 0x60, 0x80, n, 0x40])
    track += b"\x00\xFF\x2F\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def strings(path, texts):
    o = Out().s2(len(texts))
    for t in texts:
        o.utf(t)
    write(path, o.b)


def pak(path, entries):
    """ResourceArchive: s2 count, count x { UTF name, s4 length, PNG }."""
    o = Out().s2(len(entries))
    for name, (w, h, rgb) in entries:
        data = png(w, h, rgb)
        o.utf(name).s4(len(data)).raw(data)
    write(path, o.b)


def fra(name, w, h, rects, rgb):
    """Sprite: u1 n, n x { s1 id, u1 x, u1 y, u1 w, u1 h, s1 offX, s1 offY }, then the PNG."""
    o = Out().u1(len(rects))
    for r in rects:
        for f, v in zip("bBBBBbb", r):
            o.s1(v) if f == "b" else o.u1(v)
    write("/sprite/%s.fra" % name, o.raw(png(w, h, rgb)).b)


def ani(name, images, anims):
    """SpriteSet: images, then animations of frames (ticks, flags, parts (image, fraId, dx, dy, transform))."""
    o = Out().u1(len(images))
    for i in images:
        o.utf(i)
    o.u1(len(anims))
    for frames in anims:
        o.u1(len(frames))
        for ticks, flags, parts in frames:
            o.u1(ticks).u1(flags).u1(len(parts))
            for img, fid, dx, dy, tr in parts:
                o.u1(img).s1(fid).s1(dx).s1(dy).u1(tr)
    write("/sprite/%s.ani" % name, o.b)


def simple_set(name, image, count, hit_anims=(), loops=2):
    """A set of `count` animations of `loops` frames of the image's frame 0; hit_anims get a hit frame."""
    anims = []
    for a in range(count):
        frames = [(3, 1 if (a in hit_anims and f == loops - 1) else 0, [(0, 0, 0, -f, 0)]) for f in range(loops)]
        anims.append(frames)
    ani(name, [image], anims)


# === section: start-up ===
# ---------------------------------------------------------------------------------------------------------
# Texts (counted UTF strings)

strings("/tips.dat", ["提示：按5键与人交谈、打开宝箱。", "提示：左软键打开主菜单，右软键打开服务。",
                      "提示：0键截图分享。"])
strings("/text.dat", ["江湖路远，侠义长存。"])
strings("/help.dat", ["这是一款角色扮演游戏：带领你的队伍行走江湖，与人交谈，战斗，修炼武功。",
                      "2/4/6/8或方向键：移动；5或确认键：交谈、确定；",
                      "左软键：主菜单；右软键：服务或返回；0键：截图。"])
strings("/help2.dat", ["战斗：选择攻击、武功、物品、商店、防御或逃跑。", "存档：在存档点或系统菜单中保存进度。"])

o = Out().s1(2)
for row in ((1, 2, 100), (3, 4, 200)):
    o.s1(row[0]).s1(row[1]).s2(row[2])
write("/stu.dat", o.b)
write("/w.dat", o.b)

# ---------------------------------------------------------------------------------------------------------
# Loose images

GREY, DARK, GOLD, BLUE, GREEN, RED = (128, 128, 128), (40, 40, 60), (200, 170, 60), (60, 90, 200), (60, 160, 80), (190, 60, 50)
write("/title.png", png(176, 120, DARK))
write("/ta.png", png(16, 16, GOLD))
write("/point.png", png(6, 6, GOLD))
write("/dialogbg.png", png(40, 40, DARK))
write("/bg.png", png(176, 208, DARK))
write("/bg0.png", png(176, 208, DARK))
write("/bo.png", png(130, 14, RED))
write("/i.png", png(160, 64, GOLD))
write("/figure.png", png(16, 16, GOLD))
write("/sns_icon0.png", png(16, 16, BLUE))
for e in ("none", "gold", "wood", "water", "fire", "soil"):
    write("/%s.png" % e, png(12, 12, GOLD))
for hero in range(5):
    write("/name%d.png" % hero, png(40, 14, GOLD))
    write("/player%d.png" % hero, png(40, 48, BLUE))
    write("/headimg%d.png" % hero, png(32, 32, BLUE))
for tab in ("status", "skill", "bag", "equip", "enforce", "eqshow", "task", "system"):
    write("/m_%s.png" % tab, png(20, 20, GREY))
    write("/m_%s_s.png" % tab, png(20, 20, GOLD))

# Archives
DIGITS = lambda w, h, rgb: (13 * w, h, rgb)
pak("/c.pak", [("dialogcor.png", (8, 8, GOLD)), ("num.png", DIGITS(6, 8, GOLD)), ("yellownum.png", DIGITS(6, 8, GOLD)),
               ("num_big.png", DIGITS(8, 11, GOLD)), ("num_big_g.png", DIGITS(8, 11, GREEN)), ("arrow.png", (7, 9, GOLD)),
               ("me.png", (24, 12, GREY)), ("in.png", (24, 12, GREY)), ("r.png", (24, 12, GREY)), ("o.png", (24, 12, GREY)),
               ("tbgcor.png", (8, 8, GOLD)), ("listcor.png", (8, 8, GOLD)), ("m_corner.png", (10, 10, GOLD))])
pak("/i.pak", [(n + ".png", (12, 12, GOLD)) for n in
               ("money", "level", "hp", "mp", "exp", "atk", "str", "def", "quick", "speed", "vit", "bb", "defbb",
                "beforebb", "defbeforebb", "selectup", "selectdown", "selectleft", "selectright")] + [("bagua.png", (60, 60, GOLD))])
pak("/battle.pak", [("bm0.png", (60, 60, DARK)), ("pointer.png", (10, 10, RED)), ("barrow.png", (8, 8, GOLD))]
    + [("i%d.png" % i, (20, 20, GREY)) for i in range(6)] + [("i%d_s.png" % i, (20, 20, GOLD)) for i in range(6)]
    + [("m%d.png" % i, (30, 14, GOLD)) for i in range(7)] + [("z%d.png" % i, (10, 10, GREEN)) for i in range(7)])

# ---------------------------------------------------------------------------------------------------------
# Sprites and animation sets

fra("box", 16, 32, [(0, 0, 0, 16, 32, 0, -16)], BLUE)
fra("mark", 16, 16, [(0, 0, 0, 16, 16, 0, 0)], GOLD)
fra("face", 40, 40, [(0, 0, 0, 40, 40, 0, 0)], GREY)
simple_set("r92", "mark", 1)            # loading marker
simple_set("rb", "mark", 2)             # anim 1: talking marker
simple_set("r101", "mark", 1)           # battle menu
simple_set("r_die", "mark", 1)
simple_set("counter", "mark", 1)
simple_set("hit", "mark", 1)
simple_set("r121", "mark", 1)
simple_set("r_face", "mark", 4)
simple_set("r87", "box", 9, hit_anims=(4,))
# Hero sets, with the equipment images that Hero.updateSprite swaps by name prefix
# (sword_<hero>, head_s_<hero>, body_s_<hero>, hand_s_<hero>, feet_s_<hero>: /sprite/<name>.fra).
EQUIP_PARTS = [("sword_", 6, 14, (0, 0, -10, -2)), ("head_s_", 10, 6, (0, 0, 0, -14)), ("body_s_", 12, 10, (0, 0, 0, -6)),
               ("hand_s_", 4, 6, (0, 0, 6, -6)), ("feet_s_", 10, 4, (0, 0, 0, 0))]
for h in range(4):
    for prefix, w, hh, _ in EQUIP_PARTS:
        fra("%s%d" % (prefix, h), w, hh, [(0, 0, 0, w, hh, 0, 0)], GREY)
    images = ["box"] + ["%s%d" % (p[0], h) for p in EQUIP_PARTS]
    anims = []
    for a in range(9):  # 0 victory, 1 walk, 2 idle ... 4 attack (hit frame) ... 8 down
        anims.append([(3, 1 if (a == 4 and f == 1) else 0,
                       [(0, 0, 0, -f, 0)] + [(i + 1, 0, p[3][2], p[3][3] - f, 0) for i, p in enumerate(EQUIP_PARTS)])
                      for f in range(2)])
    ani("r0_%d" % h, images, anims)
for h in range(4):
    simple_set("h_r%d" % h, "face", 2)                   # dialogue portraits
simple_set("npc1", "box", 2)
simple_set("chest", "box", 2)
simple_set("r30", "box", 5, hit_anims=(2,))                # monster: 0 idle, 2 attack, 3 hurt, 4 death
for effect in (200, 201):
    simple_set("r%d" % effect, "mark", 1)                  # skill effects (MartialSkill.animationId)

# ---------------------------------------------------------------------------------------------------------
# Music
for song in (0, 1, 2):
    write("/midi/%d.mid" % song, midi([60, 64, 67, 72]))

# === section: records ===
# ---------------------------------------------------------------------------------------------------------
# Records. Base header (Skill.readBase): s2 id, UTF name, UTF description, s2 cost (price), s1 level (icon).

def base(o, rid, name, desc, price, icon):
    o.s2(rid).utf(name).utf(desc).s2(price).s1(icon)

def weapon(rid, name, price, hero, attack, level=1):      # type 1, Weapon
    def body(o):
        base(o, rid, name, "一把兵器。", price, 1)
        o.bool(False).s2(0).s1(level).s1(hero).s2(attack).s2(1).s2(1).s1(0).s1(0).s1(0)
    return rid, 1, body

def armour(rid, kind, name, price, hero, defense, level=1):  # types 2-5, Equipment
    def body(o):
        base(o, rid, name, "一件护具。", price, 2)
        o.bool(False).s2(0).s1(level).s1(hero).s2(defense).s2(1).s2(5).s1(0).s1(0).s1(0)
    return rid, kind, body

def skill(rid, name, element, mp, rate, heal=0, kind=0, targets=1, effect=0, chance=0, turns=0, side=1):  # type 6
    def body(o):
        base(o, rid, name, "一门武功。", 0, element)
        o.s2(200).s1(kind).s1(targets).s2(mp).s2(rate).s2(heal).s1(effect).s1(chance).s1(turns).s1(side)
    return rid, 6, body

def dual(rid, name, first, second):                          # type 7, SkillEffect
    def body(o):
        base(o, rid, name, "两人合击之技。", 0, 0)
        o.s2(first).s2(second).s1(0).s1(1).s2(201).s1(0).s1(127).s2(10).s2(150).s2(0).s1(0).s1(0).s1(0).s1(1).bool(True)
    return rid, 7, body

def gem(rid, name, value):                                   # type 10, ByteItem
    def body(o):
        base(o, rid, name, "可用于修炼的宝石。", 100, 3)
        o.s1(value)
    return rid, 10, body

def medicine(rid, name, price, hp=0, mp=0, power=0, cure=0, single=True, ends=True):  # type 11, Medicine
    def body(o):
        base(o, rid, name, "一种药。", price, 4)
        o.s1(cure).s2(hp).s2(mp).s2(power).bool(single).bool(ends)
    return rid, 11, body

def special(rid, name, desc):                                # type 12, SlotRecord
    return rid, 12, lambda o: base(o, rid, name, desc, 0, 5)

# The chest key (1516) that a locked chest's key shop sells: priced, so that the shop takes money.
def chest_key(rid, name, desc, price):
    return rid, 12, lambda o: base(o, rid, name, desc, price, 5)

def equipment_set(rid, hero, pieces, attack, defense, speed):  # type 13, SetBonus
    def body(o):
        base(o, rid, "套装%d" % (rid - 1099), "集齐五件可得加成。", 0, 0)
        o.s1(hero)
        for p in pieces:
            o.s2(p)
        o.s2(attack).s2(defense).s2(speed)
    return rid, 13, body

ITEMS = [
    medicine(2, "小还丹", 20, hp=50), medicine(4, "大还丹", 80, hp=200), weapon(5, "铁剑", 100, 0, 12),
    medicine(6, "清心散", 30, mp=30), armour(7, 2, "布帽", 60, 0, 3), medicine(8, "回春丹", 60, hp=80, single=False),
    armour(9, 3, "布衣", 80, 0, 5), medicine(10, "还魂丹", 150, hp=50, cure=-7), armour(11, 4, "护腕", 50, 0, 2),
    medicine(12, "解毒丹", 30, cure=-1), armour(13, 5, "布鞋", 50, 0, 2), medicine(14, "凝神丹", 90, mp=100),
    medicine(15, "金创药", 40, hp=120), medicine(16, "大补丹", 200, hp=500, mp=200), medicine(17, "功力丸", 100, power=50, ends=False),
    weapon(18, "青钢剑", 400, 0, 30, level=20),
    gem(51, "金灵石", 1), gem(52, "木灵石", 2), gem(53, "水灵石", 3), gem(54, "火灵石", 4), gem(55, "土灵石", 5),
    special(60, "旧信", "一封要送到的信。"),
    skill(201, "基本剑法", 0, 0, 110), skill(202, "金刚掌", 1, 5, 150), skill(203, "回春术", 2, 8, 0, heal=80, kind=1, side=2),
    skill(204, "寒冰指", 3, 6, 140, effect=-2, chance=30, turns=2), skill(205, "烈焰刀", 4, 6, 160),
    skill(206, "裂地拳", 5, 6, 150, targets=127), skill(207, "疾风步", 0, 30, 300),
    dual(300, "双剑合璧", 201, 202),
    chest_key(1516, "宝箱钥匙", "可以打开上锁的宝箱。", 50),
    # A second equipment set for hero 0 (set 1101), found in map 7's bundle (object 60): equipping all five pieces
    # gives its bonus (Hero.recalcStats); finding them all fills its mask (GameScreen.setPiecesFound) for HeroPanel.
    # Sets 1102-1115 get pieces of their own (ids not in i.dat; nothing finds them): Hero.recalcStats unlocks
    # every set sharing one worn piece, so sets made of the starting pieces would all unlock at one change.
    weapon(31, "玄铁剑", 300, 0, 20), armour(32, 2, "皮帽", 120, 0, 6), armour(33, 3, "皮甲", 160, 0, 9),
    armour(34, 4, "皮护腕", 100, 0, 4), armour(35, 5, "皮靴", 100, 0, 4),
    equipment_set(1100, 0, (5, 7, 9, 11, 13), 10, 5, 5), equipment_set(1101, 0, (31, 32, 33, 34, 35), 20, 10, 5),
] + [equipment_set(s, 0, tuple(2000 + (s - 1100) * 10 + k for k in range(5)), 10, 5, 5) for s in range(1102, 1116)]

def idat(items):
    """s4 count, count x { s2 id, s4 offset } ascending, s4 length, data (s1 type + body per record)."""
    items = sorted(items, key=lambda i: i[0])
    data, index = Out(), []
    for rid, kind, body in items:
        index.append((rid, len(data.b)))
        data.s1(kind)
        body(data)
    o = Out().s4(len(items))
    for rid, off in index:
        o.s2(rid).s4(off)
    return o.s4(len(data.b)).raw(data.b).b


# /ps.dat: s1 n, n x { s1 type 8, base, s1 mode (cost), s1 count (required level) }
PROPS = [(1000, "内功心法"), (1001, "铁布衫"), (1002, "轻功"), (1003, "吐纳"), (1004, "聚气"), (1005, "护体"),
         (1011, "金之魂"), (1012, "木之魂"), (1013, "水之魂"), (1014, "火之魂"), (1015, "土之魂"),
         (1017, "坚韧"), (1018, "敏捷"), (1019, "会心"), (1020, "反击")]
o = Out().s1(len(PROPS))
for rid, name in PROPS:
    o.s1(8)
    base(o, rid, name, "一种被动之能。", 0, 0)
    o.s1(10).s1(1)
write("/ps.dat", o.b)

# /ts.dat: s1 n, n x { s1 type 9, base, s2 mpCost, s1 learnCost, s1 requiredLevel, s2 animationId (set r<animationId>), s2 recolourImage, s1 recolourPalette }
o = Out().s1(7)
for n, rid in enumerate(range(1052, 1059)):
    o.s1(9)
    base(o, rid, "绝技%d" % (n + 1), "一门绝技。", 0, 0)
    o.s2(20).s1(1).s1(1).s2(200).s2(0).s1(1)
write("/ts.dat", o.b)

# /c.dat: s1 n, n x hero definition (Hero.deserialize)
HEROES = [(0, "少侠", "r0_0", True), (1, "小青", "r0_1", False), (2, "阿虎", "r0_2", False), (3, "云姑", "r0_3", False)]
o = Out().s1(len(HEROES))
for hid, name, res, ready in HEROES:
    o.s2(hid).utf(name).utf(res).s1(1).bool(ready).s1(0)
    for eq in (5, 7, 9, 11, 13):
        o.s2(eq)
    o.s2(50).s2(20).s2(10).s2(10).s2(10).s2(10).s2(5)
    o.s1(0).s1(0).s1(0).s1(0)
    o.s2(100).s2(5).s2(5).s2(5).s2(5)
write("/c.dat", o.b)

# /m.dat: s2 count, count x { s2 id, s4 offset }, s4 length, records (Enemy.readFrom)
def monster(o, mid, name, hp, attack, exp, gold, drop_group, drop_chance, skills=(0, 0, 0)):
    o.s2(mid).utf(name).s1(1).s1(0).s1(0).s2(30).bool(False).s1(0).bool(False).s1(0)
    o.s4(hp).s2(attack).s2(1).s4(1).s1(0).s2(0).s2(5).s1(90).s1(0).s1(0).s1(0).s1(0).s1(0)
    for s in skills:
        o.s2(s)
    o.s1(0).s1(0).s2(exp).s2(gold).s2(drop_group).s1(drop_chance).s2(0).s1(0)

MONSTERS = [(1, "山贼", 30, 6, 120, 50, 1, 100), (2, "恶狼", 40, 8, 60, 20, 1, 50), (3, "山大王", 9999, 999, 0, 0, 0, 0)]
def mdat(monsters):                                          # written under # === writes ===
    data, index = Out(), []
    for m in monsters:
        index.append((m[0], len(data.b)))
        monster(data, *m)
    o = Out().s2(len(monsters))
    for mid, off in index:
        o.s2(mid).s4(off)
    return o.s4(len(data.b)).raw(data.b).b

def table(rows):
    """l.dat / d.dat: s2 rows, rows x { s2 key, s1 n, n x s2 id }"""
    o = Out().s2(len(rows))
    for key, ids in rows:
        o.s2(key).s1(len(ids))
        for i in ids:
            o.s2(i)
    return o.b

# l.dat: row 0 for profession 0, row rank+4 otherwise (ranks 1..5)
write("/l.dat", table([(r, [201, 207, 1000, 1001, 1052]) if r == 0 else (r, [201 + (r - 4 if r > 4 else 0), 1002, 1053])
                       for r in range(10)]))
write("/d.dat", table([(1, [2, 51])]))

# === section: maps ===
# ---------------------------------------------------------------------------------------------------------
# Maps (GameMap, /map<id>.dat), their objects (MonsterUnit.readFrom) and scripts (ActionNode.read).

def png_strip(w, h, colours):
    """An indexed PNG of len(colours) columns of 16 px, one flat colour each (a tileset)."""
    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data) & 0xFFFFFFFF)
    rows = b"".join(b"\0" + bytes(min(x // 16, len(colours) - 1) for x in range(w)) for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", b"".join(bytes(c) for c in colours)) + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))

# Tileset /tile0.png: frame 0 grass, 1 wall (blocks), 2 path, 3 water (blocks).
TILE_COLOURS = [(70, 140, 70), (110, 90, 70), (180, 160, 110), (40, 120, 130)]
TILE_BLOCKS = [0, 1, 0, 1]
write("/tile0.png", png_strip(16 * len(TILE_COLOURS), 16, TILE_COLOURS))

# Script nodes: each returns the bytes of one ActionNode.read record.
def node(op, o=None):
    return bytes([op & 0xFF]) + (bytes(o.b) if o is not None else b"")

def nodes(o, children, count="s2"):
    getattr(o, count)(len(children))
    for c in children:
        o.raw(c)
    return o

def seq(*children):                               # op 4: sequence (a script's root)
    return node(4, nodes(Out(), children, "s4"))

def say(text, speaker, name=None, portrait=None, box=0, anim=0):   # op 1: dialogue
    o = Out().utf(text).u1(speaker).s1((1 if name is not None else 0) | (2 if portrait is not None else 0))
    if name is not None:
        o.utf(name)
    if portrait is not None:
        o.s1(portrait)
    return node(1, o.s1(box).s1(anim))

def choice(*branches):                            # op 2 of op 3 branches (label, [nodes])
    o = Out().s1(len(branches))
    for label, children in branches:
        o.raw(node(3, nodes(Out().utf(label), children)))
    return node(2, o)

def teleport(map_id, x, y):                       # op 9: to a cell of a map (-1 = this map)
    return node(9, Out().s2(map_id).s1(0).s2(x).s2(y))

def music(midi_id, loops=-1):                     # op 34
    return node(34, Out().s1(midi_id).s1(loops))

def toast(text):                                  # op 26 mode 0
    return node(26, Out().utf(text).s1(0))

def fulltext(text):                               # op 26 mode 1: full-screen typewriter text
    return node(26, Out().utf(text).s1(1))

def banner(text, picture, kind=0):                # op 62: kind 0 png, 1 sprite set
    return node(62, Out().utf(text).utf(picture).s1(kind))

def give(item, amount, mode=0):                   # op 36: item -1 = money; mode 0 add, 1 set
    return node(36, Out().s2(item).s1(mode).s2(amount))

def chest(item, amount, locked=False):            # op 38: item -1 = money
    return node(38, Out().s2(item).s2(amount).s1(1 if locked else 0))

def shop(*items):                                 # op 40: buy (these items) / sell menu
    o = Out().s2(len(items))
    for i in items:
        o.s2(i)
    return node(40, o)

def save_point():                                 # op 70: save prompt
    return node(70)

def end():                                        # op 24: end script
    return node(24)

def setvar(var, amount, op=1):                    # op 12: op 1 set, 2 add
    return node(12, Out().u1(var).s1(amount).s1(op))

def ifvar(var, cmp, value, children):             # op 16 on a variable: cmp 0 >, 1 ==, 2 <
    return node(16, nodes(Out().s1(0).u1(var).s1(cmp).s2(value), children))

def walk_to(actor, x, y, facing=2, speed=2):      # op 32: walk a found path to a cell
    return node(32, Out().s2(actor).s2(x).s2(y).s1(facing).s1(speed))

def quest(done, task_id, flag, title, body):      # op 77: quest (TaskEntry) entry, done = completed
    return node(77, Out().bool(done).s1(task_id).s1(flag).utf(title).utf(body))

def set_object(oid, bits, x, y, trigger=4, state=2, res=""):  # op 14: change a map object
    return node(14, Out().s2(oid).s1(bits).s2(x).s2(y).s1(trigger).s1(state).utf(res))

def teach(skill_id, hero):                        # op 73: hero (reserve index) learns skill_id
    return node(73, Out().s2(skill_id).s1(0).s1(hero))

def join(hero):                                   # op 35 mode 0: a reserve hero joins the party
    return node(35, Out().s1(hero).s1(0))

def hints(*lines):                                # op 66: the main-quest hints (dialogue nodes)
    return node(66, nodes(Out(), lines))

def score_upload():                               # op 76: offers the score upload (参与竞争)
    return node(76)

def achievement_upload(name):                     # op 48: offers the achievement upload (上传成就) under name
    return node(48, Out().s2(0).utf(name).utf(""))

# Map objects (MonsterUnit.readFrom). trigger: 1 talk (5 facing it), 2 step on its cell, 3 touch.
def obj(oid, name, res, x, y, trigger, visible=True, walk_through=False, active=True, state=0, rx=0, ry=0,
        facing=2, frozen=False, portrait=-1, fight=None):
    o = Out().s2(oid).utf(name).utf(res).s1(portrait).s2(x).s2(y).s1(trigger)
    o.s1(1 if visible else 0).s1(1 if walk_through else 0).s1(1 if active else 0)
    o.s1(state).s2(rx).s2(ry).s1(facing).bool(frozen)
    if fight is None:
        o.s1(1)
    else:  # (monster ids, background, music, can flee, may lose, reappears)
        ids, bg, song, flee, lose, again = fight
        o.s1(2).s4(bg | song << 16 | (1 if flee else 0) << 24 | (2 if lose else 0) << 24 | (4 if again else 0) << 24)
        for i in (list(ids) + [-1, -1, -1, -1])[:4]:
            o.s2(i)
    return o.b

def gamemap(map_id, name, can_save, width, height, rows, objects, scripts):
    """rows: strings of width chars, '.' grass, '#' wall, '=' path, '~' water."""
    o = Out().utf(name).bool(can_save).s2(width).s2(height)
    o.u1(1).utf("/tile0.png").utf("").u1(16).u1(16).u1(len(TILE_COLOURS)).u1(len(TILE_COLOURS)).u1(1).u1(0)
    for b in TILE_BLOCKS:
        o.u1(b)
    o.u1(1).u1(0).bool(False)
    for r in range(height):
        row = rows[r] if r < len(rows) else ""
        for c in range(width):
            o.u1(".#=~".index(row[c]) if c < len(row) else 0)
    o.s2(len(objects))
    for ob in objects:
        o.raw(ob)
    o.s2(len(scripts))
    for sid, script in scripts:
        o.s2(sid).s2(len(script)).raw(script)
    write("/map%d.dat" % map_id, o.b)

MAP_MUSIC = 1
simple_set("savept", "mark", 2)         # save point (anim 0 idle)

# Map 7, the new-game map: the leader starts on cell (2,0) and walks down the path of column 2,
# with the characters on both sides of it (the "online" helper's two villagers stand on (1,0), (3,0)).
# Column 2, rows 0-11, must stay free for walking: its end (2,11) is the passage to map 8; the
# bandit (6,6) is touched from (5,6). Keep touch-battle objects more than one cell off column 2.
MAP7_ROWS = [
    "..=.............",
    "..=.....#####...",
    "..=.....#...#...",
    "..=.....#...#...",
    "..=.....#...#...",
    "..=.....##.##...",
    "..=.............",
    "..=..~~~........",
    "..=..~~~........",
    "..============..",
    "..=...........=.",
    "..=...........=.",
]
QUEST_LETTER = 1      # task id of the quest (also script variable 1: 0 not taken, 1 taken, 2 done)
VAR_NEWS = 40         # script variable set by the talker's other branch
VAR_JOINED = 60       # script variable set when 小青 joins
MAP7_OBJECTS = [
    obj(10, "山贼", "r30", 6, 6, 3, fight=([1], 0, 2, True, False, False)),   # touch: battle with m.dat 1
    obj(11, "", "", 2, 11, 2, visible=False, walk_through=True),                    # passage to map 8 (path's end)
    obj(12, "村长", "npc1", 3, 1, 1, facing=1, portrait=1),                      # talks: dialogue, choice
    obj(13, "宝箱", "chest", 1, 2, 1, frozen=True),                              # chest: item and money
    obj(14, "上锁的宝箱", "chest", 1, 3, 1, frozen=True),                         # locked chest (key 1516)
    obj(15, "货郎", "npc1", 3, 3, 1, facing=1, portrait=2),                      # merchant
    obj(16, "存档点", "savept", 1, 4, 1, frozen=True),                           # save point
    obj(17, "家丁", "npc1", 3, 5, 1, facing=1),                                  # walks a path when asked
    obj(40, "武师", "npc1", 3, 7, 1, facing=1),                                   # talk: teaches 金刚掌
    obj(41, "木人桩", "r30", 0, 10, 3, fight=([4], 0, 2, True, False, False)),   # touch: battle, can flee
    obj(42, "山大王", "r30", 12, 10, 3, fight=([3], 0, 2, False, False, False)), # touch: battle, no flight
    # A bundle left by the path (1,1) with money, medicine 2, the level-20 sword 18 and set 1101; 小青 (3,2)
    # joins the party (op 35), gives a side quest (op 77), an exploration entry (task 41, op 77) and the
    # main-quest hint (op 66) that the quest log shows.
    obj(60, "行囊", "chest", 1, 1, 1, frozen=True),
    obj(61, "小青", "npc1", 3, 2, 1, facing=1, portrait=1),
    # Two villagers beside the start cell (2,0); talking to one (5, facing it) runs its upload offer.
    obj(90, "书生", "npc1", 3, 0, 1), obj(91, "老者", "npc1", 1, 0, 1),
]
MAP7_SCRIPTS = [
    (-1, seq(music(MAP_MUSIC))),
    (11, seq(teleport(8, 1, 1))),
    (12, seq(say("少侠，你终于醒了。近来村里不太平。", 12),
             choice(("打听消息", [banner("青石村", "ta"), say("村外常有山贼出没，出门千万小心。", 12),
                                  setvar(VAR_NEWS, 1), toast("你记下了村长的叮嘱。")]),
                    ("接受委托", [fulltext("村长从怀中取出一封旧信，郑重地交到你手上：“把它送给村外小路上的李大叔。”"),
                                  ifvar(QUEST_LETTER, 1, 0, [quest(False, QUEST_LETTER, 1, "送信", "把村长的信送给村外小路上的李大叔。"),
                                                             give(60, 1), toast("得到旧信")])])))),
    (13, seq(chest(2, 3), chest(-1, 100))),
    (14, seq(chest(4, 2, locked=True))),
    (15, seq(say("客官，要买点什么？也收旧货。", 15), shop(2, 4, 6, 15))),
    (16, seq(save_point())),
    (17, seq(say("我去那边巡一巡。", 17), walk_to(17, 6, 4, facing=2, speed=2))),
    (40, seq(say("习武之人，先学一招金刚掌。", 40), teach(202, 0))),
    (60, seq(chest(-1, 2000), chest(2, 2), chest(18, 1), chest(31, 1), chest(32, 1), chest(33, 1),
             chest(34, 1), chest(35, 1))),
    (61, seq(ifvar(VAR_JOINED, 1, 0, [say("少侠，带我一起闯荡江湖吧！", 61), join(1), setvar(VAR_JOINED, 1),
                                      toast("小青加入了队伍"),
                                      quest(False, 2, 1, "寻找师父", "小青的师父下落不明，听说曾在村外小路出现。"),
                                      quest(False, 41, 1, "青石村", "青石村：村长、货郎和宝箱都在村中小路旁。"),
                                      hints(say("先去村外小路看看吧。", 61))]),
             ifvar(VAR_JOINED, 1, 1, [say("我们走吧！", 61)]))),
    (90, seq(score_upload())), (91, seq(achievement_upload("初入江湖"))),
]

# Map 8: a second map; its passage (0,0) leads back next to map 7's.
MAP8_ROWS = [
    "..........",
    "..........",
    "....###...",
    "....#.#...",
    "..........",
    "..........",
    "..~~......",
    "..~~......",
]
MAP8_OBJECTS = [
    obj(11, "", "", 0, 0, 2, visible=False, walk_through=True),                     # passage to map 7
    obj(20, "李大叔", "npc1", 2, 1, 1, facing=1, portrait=3),                    # completes the quest
    obj(21, "小狗", "npc1", 6, 5, 1, state=1, rx=2, ry=1),                       # wanders about its cell
]
MAP8_SCRIPTS = [
    (-1, seq(music(MAP_MUSIC))),
    (11, seq(teleport(7, 2, 10))),
    (20, seq(ifvar(QUEST_LETTER, 0, 1, [say("多谢少侠送信，一路保重。", 20)]),
             ifvar(QUEST_LETTER, 1, 1, [say("这是村长的信？太好了，多谢少侠！这点银两请收下。", 20), give(60, -1), give(-1, 200),
                                        quest(True, QUEST_LETTER, 2, "送信", ""), toast("任务完成：送信")]),
             ifvar(QUEST_LETTER, 2, 1, [say("年轻人，村里还好吗？", 20)]))),
    (21, seq(toast("汪汪！"))),
]


# === section: battle ===
# ---------------------------------------------------------------------------------------------------------
# Battle (BattleScene): the monsters (MONSTERS of the records section, m.dat written under # === writes ===)
# and their sets (r<sprite>) come from the records and start-up sections, as do r101 (menu), r_die, counter,
# hit, r121 (item), r200/r201 (skill effects), battle.pak, bg0.png and /midi/2.mid (battle music).
# Here: a training dummy (map 7's teacher (40) and its two encounters (41, 42) are among map 7's objects).

# Monsters (mid, name, hp, attack, exp, gold, drop group (d.dat), drop chance %): a training dummy that
# hardly hurts and takes many blows.
MONSTERS += [(4, "木人桩", 3000, 12, 10, 5, 0, 0)]

# === section: menus ===
# ---------------------------------------------------------------------------------------------------------
# Main menu (TabPanel pages). Hero.tryLinkPair, on learning any type-6 skill (SkillScreen), reads every id
# from GameScreen.firstDualSkillId 950 to lastDualSkillId 960 as a dual skill: those eleven records must exist.
# Each pairs a skill of hero 0 with one of hero 1 (dual: fromIndex 0, toIndex 1); 951 pairs the 金 leader's
# 金刚掌 (202) with 小青's 基本剑法 (201): the second of the two to learn gets the combination too.
ITEMS += [dual(950 + n, name, first, second) for n, (name, first, second) in enumerate([
    ("金木合击", 202, 203), ("剑掌双绝", 202, 201), ("冰火两重", 204, 205), ("风卷残云", 207, 206),
    ("天地同寿", 206, 203), ("双龙出海", 201, 201), ("金水相生", 202, 204), ("木火通明", 203, 205),
    ("水火既济", 204, 204), ("火土相生", 205, 206), ("五行归一", 207, 207)])]

# Map 7's bundle (object 60) holds set 1101 (records section); 小青 (object 61) joins the party.

# === section: online ===
# Map 7: two villagers (90, 91) beside the start cell (2,0), among map 7's objects; talking to one
# (5, facing it) runs its upload offer (op 76 score_upload, op 48 achievement_upload).

# === writes ===
write("/i.dat", idat(ITEMS))
write("/m.dat", mdat(MONSTERS))
gamemap(7, "青石村", True, 16, 12, MAP7_ROWS, MAP7_OBJECTS, MAP7_SCRIPTS)
gamemap(8, "村外小路", True, 10, 8, MAP8_ROWS, MAP8_OBJECTS, MAP8_SCRIPTS)
