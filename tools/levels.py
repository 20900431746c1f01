"""The six missions for /l.dat and their tilesets /l1.png to /l6.png (see mkdata.py).

A map is whole 128-pixel pages of 8-pixel cells; each cell holds an index into the tile table
below, which gives the tile kind that Agent and the actors test.
"""
import struct

# char: (tile id, colour). Ids are kept as Level keeps them (low six bits 0x28).
TILES = [
    ('.', 0, (24, 28, 36)),       # air
    ('1', 40, (4, 4, 8)),         # shadow, darkest
    ('2', 104, (10, 10, 16)),
    ('3', 168, (14, 16, 24)),
    ('4', 232, (18, 22, 30)),     # shadow, lightest
    ('N', 424, (8, 6, 4)),        # niche
    ('#', 552, (90, 90, 100)),    # solid
    ('=', 616, (150, 150, 60)),   # hold
    ('>', 680, (110, 140, 110)),  # ledge taken facing right
    ('L', 744, (170, 170, 80)),   # hold corner
    ('<', 808, (110, 110, 140)),  # ledge taken facing left
    ('X', 872, (130, 130, 130)),  # ledge taken either way
    ('H', 936, (140, 100, 60)),   # ladder
    ('T', 1000, (170, 120, 70)),  # ladder top
]
INDEX = dict((c, i) for i, (c, _, _) in enumerate(TILES))


class Map:
    def __init__(self, pages_x, pages_y):
        self.w, self.h = pages_x * 16, pages_y * 16
        self.cells = [['.'] * self.w for _ in range(self.h)]

    def fill(self, x0, y0, x1, y1, c):
        for y in range(y0, y1 + 1):
            for x in range(x0, x1 + 1):
                self.cells[y][x] = c

    def put(self, x, y, text):
        for i, c in enumerate(text):
            self.cells[y][x + i] = c

    def data(self):
        out = bytes([12, 8, 8]) + struct.pack('<H', len(TILES)) + bytes([14])
        out += b''.join(struct.pack('<H', t) for _, t, _ in TILES)
        out += bytes([16]) + struct.pack('<HH', self.w, self.h)
        return out + bytes(INDEX[c] for row in self.cells for c in row)


def base():
    """Two corridors: the upper one stands on row 14, the lower one on row 30."""
    m = Map(4, 2)
    m.fill(0, 0, 63, 0, '#')
    m.fill(0, 0, 0, 31, '#')
    m.fill(63, 0, 63, 31, '#')
    m.fill(0, 14, 63, 15, '#')
    m.fill(0, 30, 63, 31, '#')
    return m


def feet(row):
    """The y of an actor standing on the given floor row."""
    return row * 8 - 1


def mission(n):
    m = base()
    ents = ['; mission %d' % n, '0 20 %d 0 0 0 0 0' % feet(30)]
    ents.append('19 100 %d 0 501' % feet(30))
    ents.append('19 140 %d 1 502' % feet(30))
    ents.append('19 180 %d 2 503' % feet(30))
    ents.append('10 480 200 500 239 500 0 0')
    return m, ents


def write(archive, png):
    maps, texts = [], []
    for n in range(1, 7):
        m, ents = mission(n)
        maps.append(m.data())
        texts.append(('\n'.join(ents) + '\n').encode('ascii'))
        png('l%d.png' % n, 256, 8, lambda x, y: (TILES[x // 8][2] if x // 8 < len(TILES) else (0, 0, 0)) + (255,))
    archive('l.dat', maps + texts)
