#!/usr/bin/env python3
"""Writes src/main/resources/table.dat and the placeholder art table0.png..table2.png.

The numbers below are the table, in pixels of the 176x220 screen; the file stores them in
12-bit fixed point (4096 units a pixel), in the order GameLevel's constructor reads them.
Walls are the lines the ball's centre cannot cross. Run from the project root:
    python3 tools/make_table.py
"""
import math, struct, zlib

OUT = "src/main/resources/"
U = 4096
def fx(v): return int(round(v * U))

# Placeholder art: blank solid-colour images (index, width, height, colour).
IMAGES = [(0, 176, 220, (16, 32, 64)), (1, 16, 16, (255, 208, 64)), (2, 32, 32, (224, 224, 224))]
BACK, LIGHT, WHITE = 0, 1, 2

GRAVITY = 16            # vy += gravity * ms >> 4
PUSH_MS = 150           # pushDuration: how long a nudge pushes
PUSH_RESET_MS = 1500    # pushResetDelay: when the nudge count returns to zero
PUSH_LIMIT = 3          # nudges inside that window that tilt
PUSH_FORCE = 32         # pushForce
BALL_RADIUS = 3
MAX_SPEED = 1500        # units a ms; with Display's 16 ms step a tick moves under 46000 units
START = (168, 190)
LAUNCH_X = (-600, 600)  # launchMinX, launchMaxX
LAUNCH_POWER = (1250, 1450)  # launchMinPower, launchMaxPower

# Grid walls: x1, y1, x2, y2, normal x, normal y (unit), bounce (12-bit; <= 0 slides).
def n(x, y):
    l = math.hypot(x, y)
    return (x / l, y / l)
WALLS = [
    (4, 16, 150, 16) + n(0, 1) + (2400,),          # top
    (150, 16, 172, 38) + n(-1, 1) + (3600,),       # top right corner, turns the launch left
    (172, 38, 172, 206) + n(-1, 0) + (2000,),      # right, launch lane
    (164, 44, 164, 206) + n(1, 0) + (2000,),       # launch lane, inner side
    (160, 44, 162, 40) + n(-2, -1) + (2000,),      # launch lane, top (a peak: nothing rests on it)
    (162, 40, 164, 44) + n(2, -1) + (2000,),
    (160, 44, 160, 150) + n(-1, 0) + (2000,),      # playfield right
    (4, 16, 4, 150) + n(1, 0) + (2000,),           # playfield left
    (4, 150, 50, 180) + n(30, -46) + (1500,),      # left slope to the left flipper
    (160, 150, 114, 180) + n(-30, -46) + (1500,),  # right slope to the right flipper
    (4, 206, 164, 206) + n(0, -1) + (1000,),       # floor below the drain
    (164, 206, 172, 206) + n(0, -1) + (6000,),     # launch lane floor: kicks a returning ball up again
]

# Flippers: side, pivot, tip down, tip up, kick at the pivot and at the tip (dir x, dir y, power).
FLIPPERS = [
    (0, (50, 180), (76, 190), (76, 170), (1024, -3966, 1200), (2048, -3547, 1400)),
    (1, (114, 180), (88, 190), (88, 170), (-1024, -3966, 1200), (-2048, -3547, 1400)),
    (0, (4, 100), (26, 110), (26, 90), (1024, -3966, 1000), (2048, -3547, 1100)),
    (1, (160, 100), (138, 110), (138, 90), (-1024, -3966, 1000), (-2048, -3547, 1100)),
]
FLIPPER_THICKNESS = 3

# 58 lights in two rows at the top of the screen.
LIGHTS = [(1 + (i % 29) * 6, 1 + (i // 29) * 6) for i in range(58)]

# Triggers: centre; 0 is the drain strip above the floor (not drawn).
TRIGGERS = [None, (22, 26), (38, 26), (54, 26), (110, 26), (126, 26), (142, 26),
            (62, 80), (82, 84), (102, 80), (36, 80), (128, 80), (50, 124), (114, 124),
            (104, 118), (56, 172), (82, 160), (108, 172), (10, 84), (154, 84), (82, 26)]
DRAIN = (4, 203, 160, 210)

# Pockets: centre of the 8x8 capture box, hold point, exit direction (unit), exit speed, hold ms.
POCKETS = [
    ((82, 197), (82, 184), (0, -1), 1300, 800),    # 0: ball save under the flipper gap
    ((20, 64), (20, 64), n(1, 1), 500, 1000),      # 1: left bank
    ((144, 64), (144, 64), n(-1, 1), 500, 1000),   # 2: right bank
    ((82, 64), (82, 64), (0, 1), 300, 1000),       # 3: target pair
    ((36, 96), (36, 96), n(1, 1), 400, 500),       # 4: bonus pick
    ((128, 96), (128, 96), n(-1, 1), 400, 500),    # 5: bonus pick
    ((82, 140), (82, 128), n(1, -2), 900, 1500),   # 6: lock, always open
]

# Targets: 0 and 1 are slingshots (one face wall with its own kick); the rest are diamonds.
SLINGS = [((4, 124), (36, 170.87), n(46.87, -32)), ((160, 124), (128, 170.87), n(-46.87, -32))]
DIAMONDS = [(46, 48), (118, 48), (20, 48), (144, 48), (56, 104), (108, 104), (60, 136), (104, 136),
            (84, 104), (44, 146), (120, 146), (82, 44)]   # targets 2..13
DIAMOND = 8
SLING_BOUNCE, TARGET_BOUNCE, BUMPER_BOUNCE = 4915, 3000, 4600

COLS, ROWS, CELL_SHIFT = 6, 7, 17   # 32-pixel cells cover 192x224 pixels

out = bytearray()
def b(v): out.extend(struct.pack(">B", v))
def h(v): out.extend(struct.pack(">h", v))
def H(v): out.extend(struct.pack(">H", v))
def i(v): out.extend(struct.pack(">i", v))
def wall(w):
    x1, y1, x2, y2, nx, ny, bounce = w
    for v in (fx(x1), fx(y1), fx(x2), fx(y2), int(round(nx * U)), int(round(ny * U)), bounce):
        i(v)
def sprite(image, w, ht, cx, cy):
    h(image)
    for v in (0, 0, w, ht, 0, int(cx - w / 2), int(cy - ht / 2)):
        h(v)
def box(cx, cy, w, ht):
    for v in (cx - w / 2, cy - ht / 2, cx + w / 2, cy + ht / 2):
        i(fx(v))

h(BACK); h(-1)
b(COLS); b(ROWS); b(0); b(0); b(CELL_SHIFT); b(CELL_SHIFT)
i(GRAVITY); H(PUSH_MS); H(PUSH_RESET_MS); b(PUSH_LIMIT); i(PUSH_FORCE); b(0)
i(0); i(fx(BALL_RADIUS)); i(MAX_SPEED); h(WHITE); h(0); h(0); h(2 * BALL_RADIUS); h(2 * BALL_RADIUS)
i(fx(START[0])); i(fx(START[1]))
i(LAUNCH_X[0]); i(LAUNCH_X[1]); i(LAUNCH_POWER[0]); i(LAUNCH_POWER[1])

b(len(FLIPPERS))
for side, (px, py), down, up, kick0, kick1 in FLIPPERS:
    t = FLIPPER_THICKNESS
    xs = (px, down[0]); ys = (up[1], down[1] + t)
    b(side); i(fx(min(xs))); i(fx(min(ys))); i(fx(max(xs))); i(fx(max(ys)))
    def edge(tip, limit):
        slope = int(round((tip[1] - py) / (tip[0] - px) * U))
        return [fx(px), fx(py), fx(tip[0]), fx(limit), slope] * 2
    for v in edge(down, down[1] + 1) + edge(up, up[1] - 1) + list(kick0 + kick1):
        i(v)
    for tip in (down, up):
        dx, dy = tip[0] - px, tip[1] - py
        top = n(dy, -dx) if -dx < 0 else n(-dy, dx)
        b(2)
        wall((px, py, tip[0], tip[1]) + top + (1500,))
        wall((px, py + t, tip[0], tip[1] + t) + (-top[0], -top[1]) + (1500,))
    for tip in (down, up):
        sprite(WHITE, abs(tip[0] - px), abs(tip[1] - py) + t, (px + tip[0]) / 2, (py + tip[1] + t) / 2)

b(len(LIGHTS))
for x, y in LIGHTS:
    sprite(LIGHT, 4, 4, x + 2, y + 2)

b(len(TRIGGERS))
for k, c in enumerate(TRIGGERS):
    if k == 0:
        for v in DRAIN:
            i(fx(v))
        h(-1); out.extend(bytes(14))
    else:
        box(c[0], c[1], 10, 8)
        sprite(LIGHT, 10, 8, c[0], c[1])

b(len(POCKETS))
for (cx, cy), (hx, hy), (ex, ey), speed, hold in POCKETS:
    box(cx, cy, 8, 8)
    for v in (fx(hx), fx(hy), int(round(ex * U)), int(round(ey * U)), speed, hold):
        i(v)
    sprite(WHITE, 8, 8, cx, cy)

b(2 + len(DIAMONDS))
for a, c, (nx, ny) in SLINGS:
    kick = (int(round(nx * U)), int(round(ny * U)))
    i(kick[0]); i(kick[1])
    for v in (min(a[0], c[0]), a[1], max(a[0], c[0]), c[1]):
        i(fx(v))
    b(1); wall(a + c + (nx, ny, SLING_BOUNCE))
    sprite(LIGHT, 8, 8, (a[0] + c[0]) / 2, (a[1] + c[1]) / 2)
for k, (cx, cy) in enumerate(DIAMONDS):
    d = DIAMOND
    i(0); i(0); box(cx, cy, 2 * d, 2 * d)
    pts = [(cx - d, cy), (cx, cy - d), (cx + d, cy), (cx, cy + d)]
    b(4)
    for j in range(4):
        p, q = pts[j], pts[(j + 1) % 4]
        mx, my = (p[0] + q[0]) / 2 - cx, (p[1] + q[1]) / 2 - cy
        wall(p + q + n(mx, my) + (BUMPER_BOUNCE if 8 <= k + 2 <= 12 else TARGET_BOUNCE,))
    sprite(LIGHT, 8, 8, cx, cy)

H(len(WALLS))
for w in WALLS:
    wall(w)
cell = 1 << CELL_SHIFT
for row in range(ROWS):
    for col in range(COLS):
        inside = [k for k, w in enumerate(WALLS)
                  if fx(min(w[0], w[2]) - 1) < (col + 1) * cell and fx(max(w[0], w[2]) + 1) >= col * cell
                  and fx(min(w[1], w[3]) - 1) < (row + 1) * cell and fx(max(w[1], w[3]) + 1) >= row * cell]
        b(len(inside))
        for k in inside:
            H(k)

open(OUT + "table.dat", "wb").write(bytes(out))

def png(path, w, ht, rgb):
    raw = b"".join(b"\0" + bytes(rgb) * w for _ in range(ht))
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, ht, 8, 2, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))
for k, w, ht, rgb in IMAGES:
    png(OUT + "table%d.png" % k, w, ht, rgb)
