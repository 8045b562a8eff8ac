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
for h in range(4):
    simple_set("r0_%d" % h, "box", 9, hit_anims=(4,))  # heroes: 0 victory, 1 walk, 2 idle ... 8 down
    simple_set("h_r%d" % h, "face", 2)                   # dialogue portraits
simple_set("npc1", "box", 2)
simple_set("chest", "box", 2)
simple_set("r30", "box", 5, hit_anims=(2,))                # monster: 0 idle, 2 attack, 3 hurt, 4 death
for effect in (200, 201):
    simple_set("r%d" % effect, "mark", 1)                  # skill effects (SkillEffect2.cost2)

# ---------------------------------------------------------------------------------------------------------
# Music
for song in (0, 1, 2):
    write("/midi/%d.mid" % song, midi([60, 64, 67, 72]))

# ---------------------------------------------------------------------------------------------------------
# Records. Base header (Skill.readBase): s2 id, UTF name, UTF description, s2 cost (price), s1 level (icon).

def base(o, rid, name, desc, price, icon):
    o.s2(rid).utf(name).utf(desc).s2(price).s1(icon)

def weapon(rid, name, price, hero, attack, level=1):      # type 1, Equipment2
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

def medicine(rid, name, price, hp=0, mp=0, power=0, cure=0, single=True, ends=True):  # type 11, SkillEffect3
    def body(o):
        base(o, rid, name, "一种药。", price, 4)
        o.s1(cure).s2(hp).s2(mp).s2(power).bool(single).bool(ends)
    return rid, 11, body

def special(rid, name, desc):                                # type 12, SlotRecord
    return rid, 12, lambda o: base(o, rid, name, desc, 0, 5)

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
    special(1516, "宝箱钥匙", "可以打开上锁的宝箱。"),
] + [equipment_set(1100 + s, 0, (5, 7, 9, 11, 13), 10, 5, 5) for s in range(16)]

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

write("/i.dat", idat(ITEMS))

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

# /ts.dat: s1 n, n x { s1 type 9, base, s2 power (MP), s1 range, s1 cost3 (level), s2 radius (set r<radius>), s2 value, s1 target }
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

# /m.dat: s2 count, count x { s2 id, s4 offset }, s4 length, records (Skill2.readFrom)
def monster(o, mid, name, hp, attack, exp, gold, drop_group, drop_chance, skills=(0, 0, 0)):
    o.s2(mid).utf(name).s1(1).s1(0).s1(0).s2(30).bool(False).s1(0).bool(False).s1(0)
    o.s4(hp).s2(attack).s2(1).s4(1).s1(0).s2(0).s2(5).s1(90).s1(0).s1(0).s1(0).s1(0).s1(0)
    for s in skills:
        o.s2(s)
    o.s1(0).s1(0).s2(exp).s2(gold).s2(drop_group).s1(drop_chance).s2(0).s1(0)

MONSTERS = [(1, "山贼", 30, 6, 120, 50, 1, 100), (2, "恶狼", 40, 8, 60, 20, 1, 50), (3, "山大王", 9999, 999, 0, 0, 0, 0)]
data, index = Out(), []
for m in MONSTERS:
    index.append((m[0], len(data.b)))
    monster(data, *m)
o = Out().s2(len(MONSTERS))
for mid, off in index:
    o.s2(mid).s4(off)
write("/m.dat", o.s4(len(data.b)).raw(data.b).b)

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
