#!/usr/bin/env python3
"""Writes a placeholder point icon in the run-length 'RL' format that KmlFileStore.validIcon reads:
one filled disc in a single colour on a transparent ground. Usage: rl_icon.py OUT WIDTH RRGGBB"""
import struct, sys

def icon(w, h, rgb):
    r, g, b = (int(rgb[i:i + 2], 16) for i in (0, 2, 4))
    colour = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3)  # RGB565
    rows = []
    for y in range(h):
        runs, x = [], 0
        while x < w:
            inside = (x - w / 2 + .5) ** 2 + (y - h / 2 + .5) ** 2 <= (min(w, h) / 2) ** 2
            n = 0
            while x < w and n < 255 and ((x - w / 2 + .5) ** 2 + (y - h / 2 + .5) ** 2 <= (min(w, h) / 2) ** 2) == inside:
                x += 1; n += 1
            runs += [254, 1, n] if inside else [255, n]   # palette entry 1 or a run of entry 0
        rows.append(bytes(runs))
    head = b'RL' + struct.pack('<5H', 0, h, w, 2, h) + struct.pack('<2H', 0, colour)
    return head + bytes(len(row) for row in rows) + b''.join(rows)

if __name__ == '__main__':
    open(sys.argv[1], 'wb').write(icon(int(sys.argv[2]), 50, sys.argv[3]))
