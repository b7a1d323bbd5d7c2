#!/usr/bin/env python3
"""Builds the demo kit from the project's own parts and merges it with the app's assets.

The kit (written to OUT, the directory the stand-in server also serves):
  demo-a.apk, demo-b.apk  002_fixture's DemoActivity as packages com.dratavio.plus.fixture.a / .b:
                          compiled for dx, packed with aapt, aligned and signed with apksigner
                          with a key made here by keytool (kept in WORK between builds)
  demo-igo.zip            a few files under iGO/, with a two-page iGO/readme.pdf whose pages link
                          to each other, and a save/ entry that installation skips
  demo-manifest.json      the APK entries LocalBackend reads (sha256, package, version, signer)
  demo-zip.json           the archive component (sha256, size, unpacked_size without save/)
Then SRC_ASSETS and the kit files are copied together into MERGED, the assets directory aapt packs.

Usage: make_kit.py FIXTURE_DIR SRC_ASSETS OUT WORK MERGED ANDROID_JAR DX_JAR FRAMEWORK_RES
"""
import hashlib, json, os, shutil, subprocess, sys, zipfile

FIXTURE, SRC_ASSETS, OUT, WORK, MERGED, ANDROID_JAR, DX_JAR, FRAMEWORK = sys.argv[1:9]
PASS = 'dratavio-demo'
VERSION_CODE = 1
IGO_TIME = (2025, 1, 1, 0, 0, 0)


def run(*cmd, cwd=None):
    subprocess.run(cmd, check=True, cwd=cwd, stdout=subprocess.DEVNULL)


def sha256(data):
    return hashlib.sha256(data).hexdigest()


def signing_key():
    store = os.path.join(WORK, 'demo.keystore')
    if not os.path.isfile(store):
        run('keytool', '-genkeypair', '-keystore', store, '-storepass', PASS, '-keypass', PASS,
            '-alias', 'demo', '-keyalg', 'RSA', '-keysize', '2048', '-validity', '10000',
            '-dname', 'CN=DrataVio Demo Kit')
    der = subprocess.run(['keytool', '-exportcert', '-keystore', store, '-storepass', PASS,
                          '-alias', 'demo'], check=True, capture_output=True).stdout
    return store, sha256(der)


def dex():
    classes = os.path.join(WORK, 'classes')
    shutil.rmtree(classes, ignore_errors=True)
    sources = [os.path.join(d, f) for d, _, fs in os.walk(os.path.join(FIXTURE, 'src/main/java'))
               for f in fs if f.endswith('.java')]
    # dx reads class files up to Java 8.
    run('javac', '-nowarn', '--release', '8', '-cp', ANDROID_JAR, '-d', classes, *sources)
    run('java', '-cp', DX_JAR, 'com.android.dx.command.Main', '--dex',
        '--output=' + os.path.join(WORK, 'classes.dex'), classes)


def apk(suffix, store):
    package = 'com.dratavio.plus.fixture.' + suffix
    unsigned, aligned = (os.path.join(WORK, 'demo-%s.%s.apk' % (suffix, kind))
                         for kind in ('unsigned', 'aligned'))
    run('aapt', 'package', '-f', '-M', os.path.join(FIXTURE, 'src/main/AndroidManifest.xml'),
        '-S', os.path.join(FIXTURE, 'src/main/res'), '-I', FRAMEWORK,
        '--rename-manifest-package', package, '--version-code', str(VERSION_CODE), '-F', unsigned)
    run('aapt', 'add', unsigned, 'classes.dex', cwd=WORK)
    run('zipalign', '-f', '4', unsigned, aligned)
    name = 'demo-%s.apk' % suffix
    run('apksigner', 'sign', '--ks', store, '--ks-pass', 'pass:' + PASS, '--ks-key-alias', 'demo',
        '--v4-signing-enabled', 'false', '--out', os.path.join(OUT, name), aligned)
    return name, package


def pdf():
    """Two A4 pages, each with a link annotation that jumps to the other page."""
    pages = [('DrataVio Plus demo guide', 'Page 1. Tap here for page 2.'),
             ('Demo kit contents', 'Page 2. Tap here to go back to page 1.')]
    # Objects: 1 catalog, 2 page tree, 3 font, then per page: page, contents, link annotation.
    objects = {1: '<< /Type /Catalog /Pages 2 0 R >>',
               2: '<< /Type /Pages /Kids [4 0 R 7 0 R] /Count 2 >>',
               3: '<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>'}
    for i, (title, line) in enumerate(pages):
        page, content, link, other = 4 + 3 * i, 5 + 3 * i, 6 + 3 * i, 4 + 3 * (1 - i)
        stream = ('BT /F1 24 Tf 72 760 Td (%s) Tj ET\nBT /F1 14 Tf 72 706 Td (%s) Tj ET\n'
                  '0 0 1 RG 68 696 400 32 re S\n' % (title, line))
        objects[page] = ('<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources '
                         '<< /Font << /F1 3 0 R >> >> /Contents %d 0 R /Annots [%d 0 R] >>'
                         % (content, link))
        objects[content] = '<< /Length %d >>\nstream\n%sendstream' % (len(stream), stream)
        objects[link] = ('<< /Type /Annot /Subtype /Link /Rect [68 696 468 728] /Border [0 0 0] '
                         '/Dest [%d 0 R /XYZ 0 842 0] >>' % other)
    out, offsets = bytearray(b'%PDF-1.4\n'), []
    for number in sorted(objects):
        offsets.append(len(out))
        out += ('%d 0 obj\n%s\nendobj\n' % (number, objects[number])).encode('latin-1')
    xref = len(out)
    out += ('xref\n0 %d\n0000000000 65535 f \n' % (len(objects) + 1)).encode()
    out += b''.join(b'%010d 00000 n \n' % o for o in offsets)
    out += ('trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n'
            % (len(objects) + 1, xref)).encode()
    return bytes(out)


def igo_zip():
    files = [('iGO/readme.pdf', pdf()),
             ('iGO/content/map/demo.txt', b'DrataVio Plus demo map placeholder. No navigation data.\n'),
             ('iGO/content/userdata/poi/demo.txt', b'Demo points placeholder.\n'),
             ('iGO/save/demo.txt', b'Demo settings placeholder; installation leaves save/ out.\n')]
    path = os.path.join(OUT, 'demo-igo.zip')
    with zipfile.ZipFile(path, 'w', zipfile.ZIP_DEFLATED) as archive:
        folder = zipfile.ZipInfo('iGO/', IGO_TIME)
        folder.external_attr = 0o40755 << 16
        archive.writestr(folder, b'')
        for name, data in files:
            entry = zipfile.ZipInfo(name, IGO_TIME)
            entry.external_attr = 0o100644 << 16
            entry.compress_type = zipfile.ZIP_DEFLATED
            archive.writestr(entry, data)
    unpacked = sum(len(data) for name, data in files if not name.startswith('iGO/save/'))
    return 'demo-igo.zip', unpacked


def main():
    for d in (OUT, WORK):
        os.makedirs(d, exist_ok=True)
    store, signer = signing_key()
    dex()
    apks = []
    for suffix in ('a', 'b'):
        name, package = apk(suffix, store)
        data = open(os.path.join(OUT, name), 'rb').read()
        apks.append({'id': 'demo-' + suffix, 'asset': name, 'sha256': sha256(data),
                     'package_name': package, 'version_code': VERSION_CODE,
                     'signer_sha256': signer})
    with open(os.path.join(OUT, 'demo-manifest.json'), 'w') as f:
        json.dump({'apks': apks}, f, indent=1)
    name, unpacked = igo_zip()
    data = open(os.path.join(OUT, name), 'rb').read()
    component = {'id': 'demo-igo', 'title': 'DrataVio Test iGO', 'operation': 'extract_zip',
                 'order': 30, 'required': True, 'asset': name, 'sha256': sha256(data),
                 'size': len(data), 'strip': 1, 'target_dir': '/storage/emulated/0/iGO',
                 'unpacked_size': unpacked, 'save_mode': 'skip', 'skip_prefixes': ['save/'],
                 'forbidden_prefixes': ['install/'], 'protected_paths': ['save/'],
                 'forbidden_paths': ['install/']}
    with open(os.path.join(OUT, 'demo-zip.json'), 'w') as f:
        json.dump(component, f, indent=1)
    shutil.rmtree(MERGED, ignore_errors=True)
    shutil.copytree(SRC_ASSETS, MERGED)
    for kit_file in os.listdir(OUT):
        shutil.copy(os.path.join(OUT, kit_file), MERGED)


main()
