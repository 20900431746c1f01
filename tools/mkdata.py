#!/usr/bin/env python3
"""Writes the game's data and placeholder art into src/main/resources.

/s.dat holds the 20 sprite records that SpriteCache.loadSprite reads, /l.dat the six tile maps
(Level2.load) and the six entity texts (Level.loadEntities). Every picture is a blank
placeholder: flat colours of the size the code draws. Run from the repository root:
    python3 tools/mkdata.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png(name, width, height, fill):
    """fill(x, y) gives an (r, g, b, a) tuple."""
    rows = b''.join(b'\0' + bytes(c for x in range(width) for c in fill(x, y)) for y in range(height))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def flat(name, width, height, rgb):
    png(name, width, height, lambda x, y: rgb + (255,))


def archive(name, entries):
    """A 2-byte entry count, one 4-byte offset per entry counted from the end of this index, and a
    last offset that marks the end of the data."""
    offsets, pos = [], 0
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    offsets.append(pos)
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(struct.pack('<H', len(offsets)) + b''.join(struct.pack('<I', o) for o in offsets) + b''.join(entries))


# Sprites. A frame is (width, height, anchor x, anchor y); an animation is a list of steps
# (frame, ticks, event tick, event value), where 0 ticks holds the step and event tick 255 means
# no event.
def step(frame, ticks, event=None, tick=0):
    return (frame, ticks, 255 if event is None else tick, 0 if event is None else event)


def hold(frame=0):
    return [step(frame, 0)]


def once(frame=0, n=2, ticks=2):
    """n steps of the same frame, the last one held: plays once and stays done."""
    return [step(frame, ticks)] * (n - 1) + [step(frame, 0)]


def loop(frame=0, n=2, ticks=2, event=None):
    return [step(frame, ticks, event)] * n


def sprite(frames, anims):
    out = struct.pack('<H', len(frames)) + b''.join(struct.pack('<BBbb', *f) for f in frames)
    steps = sum(len(a) for a in anims)
    assert len(anims) < 256 and steps < 256
    out += bytes([len(anims), steps])
    for a in anims:
        out += bytes([len(a)])
        for frame, ticks, tick, value in a:
            # byte 1 is skipped by the reader, and ticks are stored in sixths.
            out += bytes([frame, 0, ticks * 6, tick, value])
    return out


STAND, CROUCH, LOW = 0, 1, 2
AGENT = [(8, 22, 4, 22), (8, 14, 4, 14), (16, 6, 8, 6)]
agent = [
    hold(STAND),                                                  # 0 stand
    once(STAND, 3),                                               # 1 jump refused
    loop(STAND, 4, 1, event=0),                                   # 2 run: every step may stop
    hold(CROUCH),                                                 # 3 crouch
    loop(CROUCH, 4, 1, event=0),                                  # 4 sneak
    once(STAND, 2, 1),                                            # 5 draw the weapon
    once(STAND, 2, 2),                                            # 6 fire, held as the aim
    once(CROUCH, 2, 1),                                           # 7 draw crouched
    once(CROUCH, 2, 2),                                           # 8 fire crouched
    [step(STAND, 2, event=0)] * 3 + hold(STAND),                  # 9 climb a high ledge
    once(STAND, 4),                                               # 10 pull up
    once(STAND, 4),                                               # 11 pull up from lower
    # 12 jump: arc values 0 and 1 rise, 2 and 3 sink, 10 lands
    [step(STAND, 1, v) for v in (0, 0, 1, 1, 2, 2, 3, 3)] + [step(STAND, 1, 3), step(STAND, 2, 10)],
    [step(STAND, 1)] * 4 + hold(STAND),                           # 13 fall
    once(CROUCH, 3),                                              # 14 knee drop
    hold(STAND),                                                  # 15 hang on a ledge
    hold(STAND), hold(STAND),                                     # 16, 17
    once(STAND, 7, 1),                                            # 18 down over an edge
    once(STAND, 2),                                               # 19 drop to a hang
    hold(CROUCH),                                                 # 20 hidden in a niche
    once(STAND, 2, 1),                                            # 21 turn
    once(CROUCH, 2, 1),                                           # 22 turn crouched
    hold(STAND),                                                  # 23
    once(STAND, 3),                                               # 24 hurt
    once(LOW, 4, 3),                                              # 25 crash
    once(STAND, 3),                                               # 26 off the ladder top
    once(STAND, 3),                                               # 27 onto the ladder top
    hold(CROUCH),                                                 # 28 stand up
    loop(STAND, 4, 2),                                            # 29 ladder, stepped by hand
    once(STAND, 2),                                               # 30 onto a hold
    hold(STAND),                                                  # 31 hang on a hold
    loop(STAND, 4, 1, event=0),                                   # 32 shimmy
    once(STAND, 2),                                               # 33 swing round a corner
    once(STAND, 4),                                               # 34 pull onto a ledge
    [step(STAND, 1), step(STAND, 1, 1)] + [step(STAND, 1)] * 2,   # 35 walk; value 1 runs on
    once(STAND, 3),                                               # 36 knock a guard out
]

# A guard fires on value 0; above Easy, value 1 skips 30 steps to the last one.
shoot = [step(0, 2, 0), step(0, 1, 1)] + [step(0, 1)] * 29 + [step(0, 2)]
GUARD = [(10, 22, 5, 22), (22, 6, 11, 6)]
guard = [
    hold(0), loop(0, 2, 3), shoot, shoot,                         # 0 stand, 1 walk, 2 and 3 shoot
    once(0, 3), once(0, 3),                                       # 4 and 5 hit
    [step(1, 2), step(1, 2, 0), step(1, 0)],                      # 6 down, stars on value 0
    [step(0, 20)],                                                # 7 alert
    [step(0, 8), step(0, 8)],                                     # 8 report
    [step(1, 2), step(1, 2, 0), step(1, 0)],                      # 9 knocked out
    once(0, 2, 1),                                                # 10 turn
    hold(1),                                                      # 11 asleep
]

MARK = [(6, 6, 3, 6)]
SPRITES = [
    (AGENT, agent, (40, 60, 200)),
    ([(8, 8, 4, 8)], [loop(0, 2, 4)], (150, 150, 150)),                       # 1 mover
    ([(10, 22, 5, 22)], [hold(), loop(0, 2, 4)], (60, 200, 60)),              # 2 contact
    ([(16, 40, 8, 40), (8, 8, 4, 8)],                                         # 3 blast
     [[step(0, 2)] * 3 + [step(0, 2, 0)] + [step(0, 2)] * 4, once(1, 4)], (255, 120, 0)),
    ([(24, 4, 0, 0)], [hold()], (120, 120, 140)),                             # 4 elevator
    ([(6, 24, 3, 24)], [[step(0, 0), step(0, 0)], once(0, 4)], (140, 90, 40)),  # 5 door
    ([(8, 8, 4, 8)], [hold()], (100, 100, 100)),                              # 6
    ([(8, 8, 4, 8)], [hold()], (200, 200, 0)),                                # 7 marker
    ([(4, 4, 2, 2)], [once(0, 3, 1)], (255, 255, 120)),                       # 8 shot impact
    ([(4, 4, 2, 2)], [once(0, 2, 1)], (255, 255, 255)),                       # 9 muzzle flash
    (MARK, [once(0, 6), once(0, 6), once(0, 4), once(0, 8), once(0, 6), once(0, 8)], (255, 40, 40)),
    (GUARD, guard, (200, 40, 40)),                                            # 11 guard
    (GUARD, guard, (160, 40, 120)),                                           # 12 guard
    ([(8, 6, 4, 3)], [hold(), loop(0, 2, 1), once(0, 4), hold()], (90, 90, 200)),  # 13 gun
    ([(6, 24, 3, 24)], [[step(0, 0), step(0, 0)], once(0, 4)], (110, 70, 30)),  # 14 door
    ([(10, 16, 5, 16)], [hold()], (0, 180, 180)),                             # 15 terminal
    ([(10, 20, 5, 20)], [loop(0, 2, 3), once(0, 4), loop(0, 2, 3), once(0, 4), hold()], (180, 0, 180)),
    ([(24, 4, 0, 0)], [hold()], (100, 100, 160)),                             # 17 elevator
    ([(8, 8, 4, 8)], [hold()], (80, 120, 80)),                                # 18 decoration
    ([(8, 8, 4, 8)], [loop(0, 2, 4)] * 3, (255, 215, 0)),                     # 19 objective
]


def strip(index, frames, rgb):
    """The frames side by side; the lower half holds the mirrored copies."""
    width = sum(f[0] for f in frames)
    height = max(f[1] for f in frames)
    flat('%d.png' % index, width, height * 2, rgb)


def sprites():
    records = []
    for i, (frames, anims, rgb) in enumerate(SPRITES):
        records.append(sprite(frames, anims))
        strip(i, frames, rgb)
    archive('s.dat', records)


def pictures():
    flat('g.png', 100, 60, (230, 230, 230))
    flat('c.png', 100, 60, (200, 200, 220))
    flat('s.png', 120, 16, (30, 90, 30))
    flat('ui.png', 118, 30, (50, 50, 50))
    flat('mc.png', 90, 90, (20, 40, 20))
    flat('v.png', 66, 11, (0, 200, 0))
    flat('an.png', 22, 26, (120, 100, 80))
    flat('co.png', 8, 8, (80, 90, 70))
    flat('co2.png', 4, 4, (80, 90, 70))
    # The agent's portrait and light indicator: lit, fading and dark slices of 22 pixels.
    png('h.png', 66, 26, lambda x, y: ((200, 200, 120), (110, 110, 70), (30, 30, 30))[x // 22] + (255,))
    # The alarm bar: the calm state above the alarm state, 15 rows each.
    png('a.png', 30, 30, lambda x, y: ((40, 80, 40) if y < 15 else (220, 30, 30)) + (255,))
    # Lives: a 10-row band for each count, drawn from row 10 * (3 - lives) - 1; 3 lives at the top.
    png('l.png', 44, 39, lambda x, y: ((40, 200, 40), (200, 200, 40), (220, 120, 30), (200, 30, 30))[min((y + 1) // 10, 3)] + (255,))
    flat('l3s.png', 32, 128, (20, 20, 40))
    flat('l5s.png', 32, 128, (30, 20, 20))


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    sprites()
    pictures()
    import levels
    levels.write(archive, png)
