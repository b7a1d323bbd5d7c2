#!/usr/bin/env python3
"""Gives resource types the ids that public.xml pins where Debian's aapt cannot.

aapt (v1) insists that type id 1 is "attr", so a hand-written R that puts another type at
0x7fNN.... for NN=1 cannot be pinned by public.xml alone. public.xml pins the type at a free id;
this script then swaps that type with "attr" in the package's type-string pool and chunk ids.
Usage: pin_type_ids.py RESOURCE_APK TYPE FROM_ID TO_ID
"""
import struct, sys, zipfile

def strings(chunk):
    _, hsize, size, count, _, flags, start, _ = struct.unpack_from('<HHIIIIII', chunk)
    utf8 = flags & 0x100
    out = []
    for i in range(count):
        p = start + struct.unpack_from('<I', chunk, hsize + 4 * i)[0]
        if utf8:
            n = chunk[p + 1]; out.append(chunk[p + 2:p + 2 + n].decode())
        else:
            n = struct.unpack_from('<H', chunk, p)[0]; out.append(chunk[p + 2:p + 2 + 2 * n].decode('utf-16le'))
    return out, hsize, size, utf8, start

def pool(chunk, values):
    _, hsize, size, utf8, start = strings(chunk)
    data = b''; offsets = b''
    for v in values:
        offsets += struct.pack('<I', len(data))
        if utf8:
            b = v.encode(); data += bytes((len(v), len(b))) + b + b'\0'
        else:
            data += struct.pack('<H', len(v)) + v.encode('utf-16le') + b'\0\0'
    body = chunk[:hsize] + offsets + chunk[hsize + len(offsets):start] + data
    return body + b'\0' * (size - len(body))

def patch(arsc, name, old, new):
    arsc = bytearray(arsc)
    p = struct.unpack_from('<H', arsc, 2)[0]
    p += struct.unpack_from('<I', arsc, p + 4)[0]          # skip the global string pool
    end = p + struct.unpack_from('<I', arsc, p + 4)[0]
    types = p + struct.unpack_from('<I', arsc, p + 268)[0]
    tsize = struct.unpack_from('<I', arsc, types + 4)[0]
    names = strings(bytes(arsc[types:types + tsize]))[0]
    assert names[new - 1] == 'attr' and names[old - 1] == name, names
    names[new - 1], names[old - 1] = name, 'attr'
    arsc[types:types + tsize] = pool(bytes(arsc[types:types + tsize]), names)
    q = p + struct.unpack_from('<H', arsc, p + 2)[0]
    while q < end:
        kind, _, size = struct.unpack_from('<HHI', arsc, q)
        if kind in (0x0201, 0x0202) and arsc[q + 8] in (old, new):
            arsc[q + 8] = new if arsc[q + 8] == old else old
        q += size
    return bytes(arsc)

def main(apk, name, old, new):
    with zipfile.ZipFile(apk) as z:
        items = [(i, z.read(i.filename)) for i in z.infolist()]
    with zipfile.ZipFile(apk, 'w') as z:
        for info, data in items:
            if info.filename == 'resources.arsc':
                data = patch(data, name, int(old, 0), int(new, 0))
            z.writestr(info, data)

if __name__ == '__main__':
    main(*sys.argv[1:])
