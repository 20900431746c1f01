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


def course():
    """Every mission shares one course, 4 pages wide and 2 high. The lower corridor stands on row
    30, the upper one on row 14; a ladder (column 30) and an elevator shaft (columns 40 to 42) join
    them."""
    m = Map(4, 2)
    m.fill(0, 0, 63, 0, '#')
    m.fill(0, 0, 0, 31, '#')
    m.fill(63, 0, 63, 31, '#')
    m.fill(0, 14, 63, 15, '#')
    m.fill(0, 30, 63, 31, '#')
    m.fill(5, 28, 6, 29, '1')          # a dark spot: shadow at the feet and above
    m.fill(7, 28, 7, 29, '3')          # half shadow
    m.put(9, 29, 'N')                  # a niche to hide in
    m.fill(11, 27, 15, 29, '#')        # a block 3 high to climb, left edge a ledge
    m.put(11, 27, '>')
    m.put(16, 23, 'L==' + '=' * 4)      # a hold over the pit, its corner reached by a jump
    m.fill(24, 27, 27, 29, '#')        # the pit's far side, climbed from the pit
    m.put(24, 27, '>')
    m.put(27, 27, 'X')                 # its far corner, taken facing left
    m.put(30, 14, 'T')                 # the ladder between the corridors
    m.fill(30, 15, 30, 29, 'H')
    m.fill(40, 14, 42, 15, '.')        # the elevator shaft
    m.fill(52, 14, 53, 15, '.')        # a hole down onto the tall block
    m.fill(48, 20, 55, 29, '#')        # the tall block: 10 rows above the floor
    m.put(48, 20, '>')
    m.put(55, 20, '<')
    m.put(60, 14, 'T')                 # a ladder up from the far end
    m.fill(60, 15, 60, 29, 'H')
    m.fill(34, 28, 35, 29, '1')        # a dark spot on the guards' beat
    m.fill(2, 12, 2, 13, '2')          # light 1, 3 and 2 of 4 in the upper corridor
    m.fill(3, 12, 3, 13, '4')
    m.fill(4, 12, 4, 13, '3')
    m.fill(20, 12, 21, 13, '1')        # shadows and a niche in the upper corridor
    m.put(24, 13, 'N')
    return m


def feet(row):
    """The y of an actor standing on the given floor row."""
    return row * 8 - 1


LOW, HIGH = feet(30), feet(14)

# One line an entity: type x y p3 p4 p5 p6 minDifficulty.
COMMON = [
    '0 20 %d 0' % LOW,                               # the agent's start
    '10 488 %d 504 %d 500' % (HIGH - 24, HIGH),      # the exit, at the upper corridor's end
]
MISSIONS = {
    1: [
        '19 200 %d 0 501' % HIGH,
        '19 436 %d 1 502' % (feet(20)),
        '19 60 %d 2 503' % HIGH,
        '6 100 %d 31' % HIGH,                        # the contact
        '1 300 %d 280 360 30 0 0' % (LOW - 3),       # a guard on patrol
        '2 380 %d 40 40' % (HIGH - 12),              # a gun that watches the corridor
        '13 232 100 248 %d 240 %d' % (HIGH, HIGH),   # a checkpoint beside the ladder top
    ],
    2: [
        '19 200 %d 0 501' % HIGH,
        '19 456 %d 1 502' % LOW,
        '19 100 %d 2 503' % HIGH,
        '3 320 %d %d %d 301' % (LOW, HIGH, LOW),     # the elevator, at the bottom
        '16 360 %d 301 0 0' % HIGH,                   # a terminal that calls it
        '4 300 %d 101' % LOW,                         # a door, opened by the trigger
        '10 268 %d 272 %d 101' % (LOW - 24, LOW),
        '13 400 100 410 %d 404 %d' % (HIGH, HIGH),    # a checkpoint past the elevator
        '5 488 %d 480 500 40 1 1' % (LOW - 3),        # an asleep guard, Normal and Hard
    ],
    3: [
        '19 200 %d 0 501' % HIGH,
        '19 456 %d 1 502' % LOW,
        '19 100 %d 2 503' % HIGH,
        '17 300 %d 280 340' % HIGH,                   # a patrol that raises the alarm
        '8 330 %d' % LOW,                             # a timed blast
        '5 488 %d 480 500 20 0 0' % (LOW - 3),
    ],
    4: [
        '19 200 %d 0 501' % HIGH,
        '19 456 %d 1 502' % LOW,
        '19 100 %d 2 503' % HIGH,
        '15 320 %d %d %d 302' % (HIGH, HIGH, LOW),   # the elevator, at the top
        '14 380 %d 102' % LOW,                        # a door, opened at the terminal
        '16 360 %d 102 0 0' % LOW,
        '10 492 %d 500 %d 400' % (LOW - 24, LOW),     # walking here starts the alarm
    ],
    5: [
        '19 200 %d 0 501' % HIGH,
        '19 456 %d 1 502' % LOW,
        '19 100 %d 2 503' % HIGH,
        '7 150 %d' % (LOW - 40),                      # a bobbing lamp
        '9 160 %d 0' % (HIGH - 30),                   # a marker
        '18 260 %d' % HIGH,                           # a decoration
        '1 488 %d 480 500 30 1 0' % (LOW - 3),        # an asleep guard
        '1 160 %d 136 180 10 0 0' % (LOW - 3),        # a guard in the pit
        '1 200 %d 190 230 30 1 0' % (HIGH - 3),       # asleep until the alarm
        '10 150 %d 154 %d 400' % (HIGH - 24, HIGH),   # the alarm
        '6 100 %d 31' % HIGH,
    ],
    6: [
        '19 200 %d 0 501' % HIGH,
        '19 456 %d 1 502' % LOW,
        '19 100 %d 2 503' % HIGH,
        '1 300 %d 280 360 30 0 0' % (LOW - 3),
        '1 488 %d 480 500 20 0 2' % (LOW - 3),       # a second guard on Hard only
        '2 380 %d 30 30' % (HIGH - 12),
        '8 340 %d' % LOW,
    ],
}


def mission(n):
    return course(), ['; mission %d' % n] + COMMON + MISSIONS[n]


def write(archive, png):
    maps, texts = [], []
    for n in range(1, 7):
        m, ents = mission(n)
        maps.append(m.data())
        texts.append(('\n'.join(ents) + '\n').encode('ascii'))
        png('l%d.png' % n, 256, 8, lambda x, y: (TILES[x // 8][2] if x // 8 < len(TILES) else (0, 0, 0)) + (255,))
    archive('l.dat', maps + texts)
