#!/usr/bin/env python3
"""Android build steps Maven has no plugin for, run by antrun in generate-sources.

1. Unpacks every AAR that maven-dependency-plugin copied (target/aar/main, target/aar/all): its
   classes.jar and libs/*.jar go into target/classes, or target/test-classes for test-only AARs.
2. Merges the app's res with every AAR's res in one Debian aapt (v1) run: resources.ap_ for
   Robolectric, and the R classes of the library packages into target/generated-sources/r.
3. Fails when aapt's ids for the app drift from the committed R.java (res/values/public.xml pins them).
4. Writes com/android/tools/test_config.properties, which Robolectric reads from the test class path.
"""
import os, re, shutil, subprocess, sys, zipfile

TARGET = os.path.abspath(sys.argv[1])
BASE = os.getcwd()
APP_R = 'in.norrabex.shardul.nativeapp'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.join(BASE, 'src/main/AndroidManifest.xml')
GEN = os.path.join(TARGET, 'generated-sources/r')
WORK = os.path.join(TARGET, 'aar/unpacked')


def unpack_classes(jar, out):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.endswith('/') or name.upper().startswith('META-INF/MANIFEST') \
                    or re.match(r'META-INF/.*\.(SF|RSA|DSA)$', name):
                continue
            dest = os.path.join(out, name)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            with z.open(name) as src, open(dest, 'wb') as dst:
                shutil.copyfileobj(src, dst)


def unpack(aar, out_classes):
    name = os.path.basename(aar)[:-4]
    root = os.path.join(WORK, name)
    if not os.path.isdir(root):
        with zipfile.ZipFile(aar) as z:
            z.extractall(root)
        # aapt v1 does not know aapt2's <id name="x"/> form.
        for d, _, files in os.walk(os.path.join(root, 'res')):
            for f in files:
                if f.endswith('.xml') and os.path.basename(d).startswith('values'):
                    p = os.path.join(d, f)
                    t = open(p, encoding='utf-8').read()
                    n = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
                    if n != t:
                        open(p, 'w', encoding='utf-8').write(n)
    jars = [os.path.join(root, 'classes.jar')]
    libs = os.path.join(root, 'libs')
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
    for j in jars:
        if os.path.exists(j):
            unpack_classes(j, out_classes)
    return root


def package_of(root):
    t = open(os.path.join(root, 'AndroidManifest.xml'), encoding='utf-8').read()
    return re.search(r'package="([^"]+)"', t).group(1)


def lstar_stub():
    """framework-res of API 29 lacks android:attr/lStar (androidx.core uses it) and
    android:attr/dataExtractionRules (API 31, the manifest uses it); ids as android.R.attr has them."""
    d = os.path.join(TARGET, 'lstar')
    apk = os.path.join(d, 'lstar.apk')
    if os.path.exists(apk):
        return apk
    os.makedirs(os.path.join(d, 'res/values'), exist_ok=True)
    open(os.path.join(d, 'AndroidManifest.xml'), 'w').write(
        '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    open(os.path.join(d, 'res/values/attrs.xml'), 'w').write(
        '<resources><attr name="lStar" format="float"/>'
        '<public type="attr" name="lStar" id="0x01010647"/>'
        '<attr name="dataExtractionRules" format="reference"/>'
        '<public type="attr" name="dataExtractionRules" id="0x0101063e"/></resources>\n')
    subprocess.run(['aapt', 'package', '-f', '-x', '-M', os.path.join(d, 'AndroidManifest.xml'),
                    '-S', os.path.join(d, 'res'), '-F', apk], check=True)
    return apk


def ids(java):
    out, cls = {}, None
    for line in open(java, encoding='utf-8'):
        m = re.search(r'class (\w+)', line)
        if m:
            cls = m.group(1)
        m = re.search(r'static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', line)
        if m:
            out[(cls, m.group(1))] = int(m.group(2), 16)
    return out


def main():
    stamp_file = os.path.join(TARGET, 'android.stamp')
    inputs = [MANIFEST, os.path.abspath(__file__)] + [os.path.join(d, f) for d, _, fs in os.walk(os.path.join(BASE, 'src/main/res')) for f in fs]
    stamp = repr(sorted(os.listdir(os.path.join(TARGET, 'aar/all'))) + sorted((p, os.path.getmtime(p)) for p in inputs))
    if os.path.exists(stamp_file) and open(stamp_file).read() == stamp and os.path.isdir(GEN):
        return  # nothing changed since the last run
    main_aars = sorted(os.listdir(os.path.join(TARGET, 'aar/main')))
    all_aars = sorted(os.listdir(os.path.join(TARGET, 'aar/all')))
    roots = []
    for a in main_aars:
        roots.append(unpack(os.path.join(TARGET, 'aar/main', a), os.path.join(TARGET, 'classes')))
    for a in all_aars:
        if a not in main_aars:
            unpack(os.path.join(TARGET, 'aar/all', a), os.path.join(TARGET, 'test-classes'))

    res_dirs, packages = [], []
    for r in roots:
        if os.path.isdir(os.path.join(r, 'res')):
            res_dirs += ['-S', os.path.join(r, 'res')]
        rtxt = os.path.join(r, 'R.txt')
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            p = package_of(r)
            if p not in packages:
                packages.append(p)
    raw = os.path.join(TARGET, 'aapt-r')
    shutil.rmtree(raw, ignore_errors=True)
    os.makedirs(raw)
    subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
                    '-M', MANIFEST, '-I', FRAMEWORK, '-I', lstar_stub(),
                    '-S', os.path.join(BASE, 'src/main/res')] + res_dirs +
                   ['--custom-package', APP_R, '--extra-packages', ':'.join(packages),
                    '-J', raw, '-F', os.path.join(TARGET, 'resources.ap_')], check=True)

    # The app's R stays the committed one; aapt's must agree with it.
    committed = ids(os.path.join(BASE, 'src/main/java', *APP_R.split('.'), 'R.java'))
    made = ids(os.path.join(raw, *APP_R.split('.'), 'R.java'))
    drift = [f'{c}.{n}: R.java {v:#x}, aapt {made.get((c, n), 0):#x}'
             for (c, n), v in committed.items() if made.get((c, n)) != v]
    if drift:
        sys.exit('R.java and res/ disagree:\n  ' + '\n  '.join(drift))
    shutil.rmtree(GEN, ignore_errors=True)
    for p in packages:
        rel = os.path.join(*p.split('.'), 'R.java')
        os.makedirs(os.path.dirname(os.path.join(GEN, rel)), exist_ok=True)
        shutil.copy(os.path.join(raw, rel), os.path.join(GEN, rel))

    cfg = os.path.join(TARGET, 'test-classes/com/android/tools/test_config.properties')
    os.makedirs(os.path.dirname(cfg), exist_ok=True)
    open(cfg, 'w').write(f'android_merged_manifest={MANIFEST}\n'
                         f'android_resource_apk={os.path.join(TARGET, "resources.ap_")}\n'
                         f'android_custom_package={APP_R}\n')
    open(stamp_file, 'w').write(stamp)


main()
