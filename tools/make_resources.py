#!/usr/bin/env python3
"""Writes placeholder resource files into src/main/resources (formats: the readers in
TextRenderer, Main.run, RaceMode.loadTrack and SoundThread). Run: python3 tools/make_resources.py"""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

def put(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))

def png(w, h, pal, pix=lambda x, y: 1, trns=b'', size=0):
    """4-bit indexed PNG, PLTE right after IHDR; padded by a tEXt chunk to exactly size bytes."""
    rows = b''.join(b'\0' + bytes(pix(x, y) << 4 | pix(x + 1, y) for x in range(0, w, 2)) for y in range(h))
    head = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 4, 3, 0, 0, 0)) + chunk(b'PLTE', pal)
    head += chunk(b'tRNS', trns) if trns else b''
    tail = chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b'')
    if size:
        head += chunk(b'tEXt', b'Comment\0' + b' ' * (size - len(head + tail) - 20))
        assert len(head + tail) == size
    return head + tail

def colour(i):  # distinct muted colours
    return bytes(int(128 + 60 * math.cos(2 * math.pi * (i * 0.618 - k / 3))) for k in range(3))

# index: (name, width, height); 1, 3, 13, 35, 37 are recoloured and need exact byte sizes
IMAGES = {0: ('Craig_circuitselection', 208, 72), 2: ('Craig_car', 161, 43), 3: ('Craig_car_rival', 173, 162),
    4: ('Craig_cloudysky', 208, 64), 5: ('Craig_sunshinesky', 208, 64), 6: ('Craig_Perth', 176, 70),
    7: ('Craig_genericCity', 176, 62), 8: ('Craig_Brisbane', 176, 101), 9: ('Craig_landscape', 176, 54),
    10: ('Craig_Bathurst', 176, 58), 11: ('Craig_VMelbourne', 176, 64), 12: ('Craig_elements', 106, 81),
    14: ('Craig_menubackground', 208, 208), 15: ('Craig_banner', 208, 29), 16: ('Trama', 32, 32),
    17: ('GUI_Elems', 68, 18), 22: ('Craig_scoreboards', 72, 126), 23: ('Craig_Titlescreen', 208, 208),
    24: ('Craig_stone', 18, 4), 25: ('Craig_arbusto_marron', 82, 21), 27: ('Craig_bluesky', 208, 64),
    28: ('LogoVodafone', 140, 96), 29: ('Craig_candado', 24, 25), 30: ('LogoPlayerX', 120, 96),
    31: ('LogoTyphon', 125, 107), 32: ('Craig_arbustopeq', 26, 7), 33: ('Craig_tree', 114, 74),
    34: ('Craig_V8a', 39, 13), 35: ('Craig_V8b', 39, 12), 36: ('Craig_winscreen', 208, 208),
    37: ('Craig_semaforo', 25, 25), 38: ('Craig_arbusto_verde', 82, 21), 53: ('Craig_flechascurvas', 35, 35),
    54: ('Craig_roadtexture', 286, 140), 55: ('Craig_title', 161, 51)}
TRACKS = [(43, 40), (55, 39), (60, 37), (54, 43), (44, 48), (45, 56), (58, 40), (62, 44), (57, 49), (39, 57),
          (55, 52), (38, 54), (50, 37), (59, 53)]
for t, (w, h) in enumerate(TRACKS):
    IMAGES[39 + t] = ('Craig_track%d' % (t + 1), w, h)
SIZES = {3: 6683, 35: 387, 37: 393}
for i, (name, w, h) in IMAGES.items():
    put(name + '.png', png(w, h, colour(i) * 16, size=SIZES.get(i, 0)))

# Fonts: per row (height, x edges), glyph cells filled with a 1px gap; the last cell (space) stays blank
FONTS = {'BigFnt': (72, 1213, [(10, [0, 8, 14, 20, 27, 33, 39, 45, 52, 54, 59, 66, 72]),
    (10, [0, 8, 15, 22, 28, 36, 42, 47, 54, 61, 69]), (12, [0, 10, 17, 25, 33, 39, 44, 49, 54, 59, 64, 69]),
    (12, [0, 6, 8, 11, 17, 20, 29, 35, 41, 46, 51, 55, 59, 64, 70]), (12, [0, 6, 16, 22, 29, 34, 41, 45, 51, 58, 65, 71]),
    (15, [0, 6, 12, 18, 24, 31, 37, 43, 48, 54, 56, 60, 64, 68, 70]),
    (15, [0, 2, 9, 11, 13, 18, 26, 28, 34, 44, 46, 52, 58, 64, 70]), (17, [0, 7, 12, 14, 20, 25, 33, 41, 48, 54, 61, 67])]),
    'SmallFnt': (65, 982, [(8, [0, 8, 13, 19, 24, 29, 34, 39, 45, 47, 51, 57, 62]),
    (8, [0, 8, 14, 20, 25, 32, 37, 42, 48, 54, 60]), (8, [0, 8, 14, 21, 28, 33, 38, 44, 49, 54, 59]),
    (10, [0, 5, 10, 12, 15, 20, 23, 31, 36, 41, 46, 51, 54, 58]), (10, [0, 4, 9, 15, 25, 29, 35, 40, 46, 50, 55, 60]),
    (13, [0, 7, 13, 18, 24, 29, 34, 40, 45, 51, 57, 62]),
    (11, [0, 2, 6, 10, 14, 16, 18, 24, 26, 28, 32, 39, 41, 46, 53, 55, 61]),
    (12, [0, 6, 12, 19, 24, 30, 32, 38, 44, 52, 59, 65]), (10, [0, 6, 12, 18])])}
for name, (w, size, rows) in FONTS.items():
    h = sum(r[0] for r in rows)
    ink = bytearray(w * h + 1)
    y0 = 0
    for r, (rh, edges) in enumerate(rows):
        for k in range(len(edges) - 1 - (r == len(rows) - 1)):
            for y in range(y0, y0 + rh - 1):
                for x in range(edges[k], edges[k + 1] - 1):
                    ink[y * w + x] = 1
        y0 += rh
    put(name + '.png', png(w, h, b'\xff' * 48, lambda x, y: ink[min(y * w + x, w * h)], b'\0', size))

# /pal.png: count, count + 1 big-endian absolute offsets, then 16-colour PLTE data + its CRC per entry
PAL = [(200, 40, 40), (40, 80, 210), (40, 170, 60), (220, 200, 40), (150, 60, 170),
       (255, 230, 0), (0, 200, 220), (255, 140, 0), (60, 60, 60), (0, 230, 0)]
entries = [bytes(c) * 16 for c in PAL]
entries = [e + struct.pack('>I', zlib.crc32(b'PLTE' + e)) for e in entries]
offs = [1 + 4 * (len(entries) + 1) + 52 * k for k in range(len(entries) + 1)]
put('pal.png', bytes([len(entries)]) + struct.pack('>%di' % len(offs), *offs) + b''.join(entries))

# /sincos.png: 640 big-endian int32, 65536 * sin over a 512-step circle
put('sincos.png', struct.pack('>640i', *[round(65536 * math.sin(2 * math.pi * i / 512)) for i in range(640)]))

# /trk.png: 14 LE offsets to one shared record: count, LE heading, (length/1024, flags, curvature) per
# segment. A rounded square: half straight, 4 x (quarter-turn bend 64*2 = 128, straight), half straight.
# The straights are short (a lap of about 17 s at top speed) so that a whole race fits in a test.
straight, bend = (32, 12, 0), (64, 0, 2)
segs = [(16, 12, 0)] + [bend, straight] * 3 + [bend, (16, 12, 0)]
put('trk.png', struct.pack('<14H', *[28] * 14) + bytes([len(segs), 0, 0]) + bytes(sum(segs, ())))

# MIDI: format 0, one track: a text meta event pads the file to the exact length SoundThread reads, one note
MIDI = {'OK': 156, 'RaceStart': 307, 'Goal2': 2551, 'Lap': 177, 'Crash': 132, 'Win2': 4098, 'Lose': 860,
        'Back': 156, 'Title': 10622}
for n, (name, size) in enumerate(MIDI.items()):
    pad = size - 38 - (size > 165)
    text = b'\0\xff\x01' + (bytes([0x80 | pad >> 7, pad & 127]) if pad > 127 else bytes([pad])) + b' ' * pad
    track = text + bytes([0, 0x90, 60 + n, 100, 96, 0x80, 60 + n, 0, 0, 0xff, 0x2f, 0])
    data = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
    assert len(data) == size
    put(name + '.mid', data)
