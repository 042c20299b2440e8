#!/usr/bin/env python3
"""Writes the game's data under src/main/resources in the formats README describes: one
template per kind (anim/KIND.bin), blank placeholder art (img/ID.png), silent sounds
(snd/*.wav), items.bin, quests.bin, strings.bin and the maps (mapN.bin). Run it again after
changing anything here: python3 tools/make_data.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')
images = []  # (width, height, colour) by image id


def short(v): return struct.pack('>h', v)
def utf(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data
def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def png(width, height, colour):
    row = b'\0' + bytes(colour) * width
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))


def image(width, height, colour):
    images.append((width, height, colour))
    return len(images) - 1


NO_BOX = (0, 0, 0, 0)


def template(kind, flags, imgs, frames, actions):
    """imgs: image ids; frames: (image index, dx, dy, attack box, body box); actions:
    (frame per tick, motion row of 5)."""
    out = bytes([flags, len(imgs)]) + b''.join(short(i) for i in imgs)
    out += bytes([len(frames)])
    for img, dx, dy, attack, body in frames:
        out += bytes([img]) + b''.join(short(v) for v in (dx, dy) + tuple(attack) + tuple(body))
    out += bytes([len(actions)])
    for ticks, motion in actions:
        out += bytes([len(ticks)]) + b''.join(bytes([f, 1]) for f in ticks)
        out += struct.pack('>5b', *motion)
    write('anim/%d.bin' % kind, out)


STILL = (15, 0, 0, 0, 0)
KEEP = (0, 0, 0, 0, 0)


def fighter(kind, flags, width, height, colour, reach, actions):
    img = image(width, height, colour)
    body = (-width // 2 + 2, -height + 2, width // 2 - 2, 0)
    frames = [(0, -width // 2, -height, NO_BOX, body),
              (0, -width // 2, -height, (6, -height + 10, reach, -8), body),
              (0, -width // 2, -height, NO_BOX, body),
              (0, -width // 2, -height, NO_BOX, (-height // 2, -16, height // 2, 0))]
    template(kind, flags, [img], frames, actions)


def hit(n, at, length):
    return [1 if at <= i < at + 3 else 0 for i in range(length)]


# heroes 26-28: solid, can be hit; actions 0-19 for heroStates
for kind, colour in ((26, (60, 110, 230)), (27, (60, 200, 220)), (28, (160, 90, 220))):
    fighter(kind, 2 | 8, 32, 56, colour, 50, [
        ([0] * 4, STILL), ([0] * 4, (1, 4, 0, 0, 0)), ([0] * 4, (2, 0, 3, 0, 0)),
        (hit(1, 2, 8), STILL), (hit(1, 2, 8), STILL), (hit(1, 3, 10), STILL),
        (hit(1, 2, 14)[:7] + hit(1, 0, 7), STILL), ([0], STILL),
        ([2] * 6, STILL), ([2] * 6, STILL), ([2] * 12, (15, -3, 0, -8, 2)), ([2] * 8, (15, -1, 0, -4, 1)),
        ([3] * 12, STILL), ([2] * 6, STILL), ([3] * 20, STILL),
        ([1] * 12, STILL), ([1] * 16, STILL), ([0] * 12, STILL), ([1] * 50, STILL), ([1] * 18, STILL)])
# enemies 38-57 (walkerStates): they walk; 39 is drawn as the boss
for kind in range(38, 58):
    big = kind == 39
    fighter(kind, 2 | 4 | 8, 44 if big else 32, 64 if big else 52, (140, 20, 20) if big else (220, 60, 50), 40, [
        ([0] * 4, STILL), ([0] * 4, (1, 3, 0, 0, 0)), ([0] * 4, (2, 0, 2, 0, 0)),
        (hit(1, 4, 12), STILL), (hit(1, 5, 14), STILL), ([2] * 6, STILL), ([2] * 6, STILL),
        ([2] * 12, (15, -3, 0, -8, 2)), ([2] * 8, (15, -1, 0, -4, 1)), ([2] * 14, (15, -2, 0, -12, 2)),
        ([2] * 8, STILL), ([3] * 14, STILL), ([3] * 16, STILL)])
# enemies 29-37 (shooterStates): they stand and shoot
for kind in range(29, 38):
    fighter(kind, 2 | 4 | 8, 28, 40, (230, 140, 40), 30, [
        ([0] * 4, STILL), ([0] * 4, (1, 0, 0, 0, 0)), ([0] * 4, (2, 0, 0, 0, 0)),
        (hit(1, 4, 14), STILL), (hit(1, 6, 22), STILL), ([3] * 12, STILL), ([3] * 16, STILL)])


def effect(kind, flags, width, height, colour, lengths, box=True, motion=KEEP):
    img = image(width, height, colour)
    attack = (-width // 2, -height, width // 2, 0) if box else NO_BOX
    frames = [(0, -width // 2, -height, attack, NO_BOX), (0, -width // 2, -height, NO_BOX, NO_BOX)]
    template(kind, flags, [img], frames, [([0] * n, motion) for n in lengths])


effect(0, 1, 4, 4, (0, 0, 0), [1], box=False)                  # script host, never drawn
effect(6, 1, 4, 4, (0, 0, 0), [1], box=False)                  # door trigger, never drawn
effect(1, 0, 24, 24, (255, 255, 255), [4] * 8, box=False)      # hit flash
effect(10, 0, 40, 60, (255, 240, 150), [20], box=False)        # level-up
for kind in range(58, 80):
    hostile = kind >= 76
    colour = (250, 120, 200) if hostile else (250, 230, 80)
    if kind in (60, 61, 66):
        img = image(20, 20, colour)
        template(kind, 0, [img], [(0, -10, -20, (-10, -20, 10, 0), NO_BOX), (0, -10, -20, NO_BOX, NO_BOX)],
                 [([0] * 8, KEEP), ([1] * 30, KEEP)])
    elif kind in (58, 59):
        effect(kind, 0, 60, 40, colour, [10])
    elif kind in (62, 75):
        effect(kind, 0, 40, 60, (120, 200, 255), [6, 6, 6], box=False)
    elif kind == 67:
        effect(kind, 0, 16, 16, (255, 255, 255), [16] * 4, box=False)
    else:
        effect(kind, 4 if hostile else 0, 24, 24, colour, [3, 6, 3])
# damage number: two digit sheets, crit and miss frames
digits_a, digits_b = image(80, 12, (255, 240, 60)), image(80, 12, (255, 150, 40))
crit, miss = image(30, 14, (255, 60, 60)), image(30, 14, (150, 150, 150))
template(2, 0, [digits_a, digits_b, crit, miss],
         [(0, -40, 0, NO_BOX, NO_BOX)] * 3 + [(2, 45, -2, NO_BOX, NO_BOX), (3, 45, 0, NO_BOX, NO_BOX)],
         [([0] * 3, STILL), ([1] * 8, (15, 0, 0, -2, 0))])
# combo indicator: label and digit sheet
label, combo_digits = image(48, 14, (255, 160, 40)), image(100, 16, (255, 230, 90))
template(3, 0, [label, combo_digits], [(0, -24, 0, NO_BOX, NO_BOX)], [([0] * 2, KEEP), ([0] * 2, KEEP), ([0] * 6, KEEP)])
# talk portrait
face = image(48, 64, (90, 170, 90))
template(4, 0, [face], [(0, -24, -64, NO_BOX, NO_BOX)], [([0] * 4, KEEP)] * 4)
# villager NPC: solid
npc = image(28, 52, (70, 190, 90))
template(5, 2, [npc], [(0, -14, -52, NO_BOX, (-12, -50, 12, 0))], [([0] * 4, KEEP)])
# pickups: action = the item's sprite kind; 9 is gold
item_img, gold_img = image(14, 14, (120, 220, 255)), image(14, 14, (255, 210, 0))
template(7, 0, [item_img, gold_img], [(0, -7, -14, NO_BOX, NO_BOX), (1, -7, -14, NO_BOX, NO_BOX)],
         [([0] * 4, KEEP)] * 9 + [([1] * 4, KEEP)])
for i, (w, h, c) in enumerate(images):
    write('img/%d.png' % i, png(w, h, c))

# silent sounds: 0-8 effects, m0 music
wav = b'RIFF' + struct.pack('<I', 36 + 800) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) \
    + b'data' + struct.pack('<I', 800) + b'\x80' * 800
for name in [str(i) for i in range(9)] + ['m0']:
    write('snd/%s.wav' % name, wav)

# items: (id, name, sprite kind, type, slot, skill, stats, price, max count)
ITEMS = [
    (0, '\u6728\u5251', 3, 1, 0, 0, (5, 0, 0, 0, 0, 0), 0, 1),
    (1, '\u76ae\u7532', 3, 1, 1, 0, (0, 5, 5, 0, 0, 20), 120, 9),
    (2, '\u94c1\u5251', 3, 1, 0, 0, (12, 0, 0, 0, 30, 0), 400, 9),
    (3, '\u95ea\u51fb\u79d8\u7c4d', 4, 2, 2, 19, (0,) * 6, 300, 1),
    (4, '\u98de\u5203\u79d8\u7c4d', 4, 2, 3, 20, (0,) * 6, 500, 1),
    (5, '\u7a81\u8fdb\u79d8\u7c4d', 4, 2, 4, 21, (0,) * 6, 500, 1),
    (6, '\u529b\u91cf\u836f', 1, 0, 0, 0, (0, 0, 100, 400, 0, 0), 80, 9),
    (23, '\u5c0f\u8fd8\u4e39', 1, 0, 0, 0, (100, 0, 0, 0, 0, 0), 30, 99),
    (24, '\u5927\u8fd8\u4e39', 1, 0, 0, 0, (300, 0, 0, 0, 0, 0), 90, 99),
    (25, '\u7075\u829d', 2, 0, 0, 0, (0, 50, 0, 0, 0, 0), 40, 99),
    (26, '\u4ed9\u9732', 2, 0, 0, 0, (0, 150, 0, 0, 0, 0), 100, 99),
    (27, '\u91d1\u521b\u836f', 1, 0, 0, 0, (200, 0, 0, 0, 0, 0), 50, 20),
    (29, '\u91d1\u5e01', 9, 3, 0, 0, (0,) * 6, 0, 9999),
]
out = short(30)
for id_, name, sprite, type_, slot, skill, stats, price, count in ITEMS:
    out += short(id_) + utf(name) + struct.pack('>4b', sprite, type_, slot, skill)
    out += b''.join(short(v) for v in stats) + short(price) + short(count)
write('items.bin', out + short(-1))
write('quests.bin', short(1) + short(0) + utf('\u8ba8\u4f10\u5934\u76ee') + utf('\u51fb\u8d25\u4e1c\u8fb9\u7684\u5c71\u8d3c\u5934\u76ee'))
STRINGS = ['\u6751\u957f', '\u5c71\u8d3c\u5728\u4e1c\u8fb9\u4f5c\u4e71,\u8bf7\u51fb\u8d25\u5934\u76ee!',
           '\u591a\u8c22\u4f60,\u8fd9\u4e9b\u836f\u9001\u7ed9\u4f60\u3002', '\u770b\u770b\u6211\u7684\u8d27\u5427\u3002']
write('strings.bin', short(len(STRINGS)) + b''.join(utf(t) for t in STRINGS))


def actor(kind, x, y, rect=(-20, -12, 20, 12), flags=0, level=1, anim=0):
    """One Actor.load record: ignored short, kind, action, status bits, frame rate (10 keeps 1),
    parameter byte count, x, ground y, rect, parameters (level first)."""
    return short(0) + bytes([kind, anim]) + struct.pack('>i', flags) + struct.pack('>bb', 10, 8) \
        + short(x) + short(y) + b''.join(short(v) for v in rect) + b''.join(short(v) for v in (level, 0, 0, 0))


def level_map(width, crates, warps, scripts, actors):
    columns, rows = width // 16, 20
    look, block = bytearray(), bytearray()
    for row in range(rows):
        for column in range(columns):
            wall = row < 12 or (column, row) in crates
            look.append(2 if wall else (row + column) % 2)
            block.append(255 if wall else 0)
    out = b''.join(short(v) for v in (width, 0, width, 200, 300)) + b'\0' + short(columns) + short(rows)
    out += bytes(look) + bytes(block) + bytes([len(warps)]) + b''.join(short(x) + short(y) for x, y in warps)
    out += short(len(scripts))
    for script_id, steps in scripts:
        out += short(script_id) + short(len(steps))
        for row in steps:
            out += bytes([len(row)]) + b''.join(short(v) for v in row)
    out += short(0)  # event data
    return out + short(len(actors)) + b''.join(actors)


crates = {(c, r) for c in (7, 8) for r in (17, 18)}
# The elder (id 1): offers the quest, rewards it once the chief (id 4) is down, then the shop
# and the game menu (save).
elder = [[3, 10, 4, 0, 0, 0, 4], [11, 0, 1, 0, 0], [18, 0, 0], [2, 10, 0, 0, 1, 0], [4, 11],
         [3, 10, 4, 0, 1, 0, 11], [53, 4, 11], [3, 11, 4, 0, 1, 0, 11], [19, 0], [62, 27, 3, 1],
         [2, 10, 0, 0, 2, 0], [11, 0, 2, 0, 0], [11, 0, 3, 0, 0], [46], [14], [9]]
write('map0.bin', level_map(640, crates, [(80, 250), (580, 250)],
                            [(1, elder), (5, [[50, 0, 0, 1, 0, -1, -1, 0], [9]])],
                            [actor(26, 80, 250), actor(5, 160, 228), actor(38, 340, 250),
                             actor(30, 440, 222, (0, 0, 0, 0)), actor(39, 540, 262, flags=0x100, level=2),
                             actor(6, 630, 250, (-10, -60, 10, 60))]))
write('map1.bin', level_map(480, set(), [(60, 250)], [(3, [[50, 0, 0, 0, 1, -1, -1, 1], [9]])],
                            [actor(26, 60, 250), actor(40, 300, 240), actor(41, 380, 270),
                             actor(6, 10, 250, (-10, -60, 10, 60))]))
