#!/usr/bin/env python3
"""Android part of the Maven build (run by exec-maven-plugin in generate-sources).

1. Unpacks each AAR of target/aars (and the test-only ones of target/aars-test): classes.jar and
   libs/*.jar go into target/classes (target/test-classes), keeping META-INF/*.kotlin_module.
2. Copies each AAR's res with the fix-ups Debian's aapt (v1, API 29 framework) needs.
3. Links the app's, Capacitor's and the libraries' resources with aapt: the resources apk that
   Robolectric loads (with the app's and Capacitor's assets) and R.java for com.se.eeo. The R of
   every library package (and of the packages the app's code names) derives from it, and javac
   compiles them into target/classes.
4. Writes com/android/tools/test_config.properties for Robolectric.
5. Mirrors the sources that build/sources.txt lets in to target/app-src.
"""
import hashlib
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
TARGET = os.path.join(BASE, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
CAPACITOR = os.path.join(BASE, 'node_modules/@capacitor/android/capacitor/src/main')
APP_PACKAGE = 'com.se.eeo'
# Capacitor's library package, compiled here from its sources, reads its own R.
APP_R_PACKAGES = ['com.getcapacitor.android']
MAX_API = 29


def read(path):
    with open(path, encoding='utf-8') as f:
        return f.read()


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w', encoding='utf-8') as f:
        f.write(text)


def unzip_classes(jar_bytes, dest):
    import io
    with zipfile.ZipFile(io.BytesIO(jar_bytes)) as jar:
        for name in jar.namelist():
            if name.endswith('/') or (name.startswith('META-INF/') and not name.endswith('.kotlin_module')):
                continue
            out = os.path.join(dest, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, 'wb') as f:
                f.write(jar.read(name))


def unpack_aars():
    """Returns [(package, res folder)] of every AAR on the main class path."""
    main = sorted(os.listdir(os.path.join(TARGET, 'aars')))
    test = [a for a in sorted(os.listdir(os.path.join(TARGET, 'aars-test'))) if a not in main]
    libs = []
    for aar, classes in [(a, 'classes') for a in main] + [(a, 'test-classes') for a in test]:
        folder = os.path.join(TARGET, 'aar', aar[:-4])
        stamp = os.path.join(folder, '.unpacked')
        if not os.path.exists(stamp):
            shutil.rmtree(folder, ignore_errors=True)
            with zipfile.ZipFile(os.path.join(TARGET, 'aars' if classes == 'classes' else 'aars-test', aar)) as z:
                z.extractall(folder)
            write(stamp, '')
        dest = os.path.join(TARGET, classes)
        done = os.path.join(dest, '.aar-' + aar[:-4])
        if not os.path.exists(done):
            libs_dir = os.path.join(folder, 'libs')
            jars = ['classes.jar'] + (['libs/' + j for j in sorted(os.listdir(libs_dir))] if os.path.isdir(libs_dir) else [])
            for jar in jars:
                path = os.path.join(folder, jar)
                if os.path.exists(path):
                    with open(path, 'rb') as f:
                        unzip_classes(f.read(), dest)
            write(done, '')
        if classes == 'classes':
            package = re.search(r'package="([^"]+)"', read(os.path.join(folder, 'AndroidManifest.xml'))).group(1)
            libs.append((package, os.path.join(folder, 'res')))
    return libs


def framework_attrs():
    out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'android:attr/(\w+)', out))


ALL_FORMATS = 'reference|string|color|dimension|boolean|integer|float|fraction'


def fix_values(text, known, macros):
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'\s*<macro\s+name="[^"]+"\s*>[^<]*</macro>', '', text)
    text = inline_macros(text, macros)
    text = re.sub(r'<dimen\s+name="([^"]+)"\s*>([^<]*%)</dimen>',
                  r'<item type="dimen" name="\1" format="fraction">\2</item>', text)

    def styleable(m):
        body = m.group(0)

        def attr(a):
            name = re.search(r'name="([^"]+)"', a.group(0)).group(1)
            if name.startswith('android:'):
                if name[8:] in known:
                    return re.sub(r'\s+format="[^"]*"', '', a.group(0))
                return '<attr name="android_%s" format="%s"/>' % (name[8:], ALL_FORMATS)
            return a.group(0)
        return re.sub(r'<attr\s[^>]*?/>', attr, body)
    text = re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', styleable, text, flags=re.S)

    def item(m):
        return '' if m.group(1) not in known else m.group(0)
    text = re.sub(r'\s*<item\s+name="android:(\w+)"[^>]*>[^<]*</item>', item, text)
    text = re.sub(r'\s*<item\s+name="android:(\w+)"\s*/>', item, text)
    return text


def inline_macros(text, macros):
    for _ in range(3):
        text = re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)], text)
    return text


def fix_xml(text, known, macros):
    text = inline_macros(text, macros)
    text = re.sub(r'"@id/', '"@+id/', text)
    return re.sub(r'\s+android:(\w+)="[^"]*"',
                  lambda m: m.group(0) if m.group(1) in known else '', text)


def api_of(folder):
    m = re.search(r'-v(\d+)$', folder)
    return int(m.group(1)) if m else 0


def fix_res(libs):
    """Copies each library's res, fixed up for aapt v1. Returns the fixed folders."""
    known = framework_attrs()
    macros = {}
    for _, res in libs:
        for folder in sorted(os.listdir(res)) if os.path.isdir(res) else []:
            if folder.startswith('values'):
                for name in os.listdir(os.path.join(res, folder)):
                    for m in re.finditer(r'<macro\s+name="([^"]+)"\s*>([^<]*)</macro>',
                                         read(os.path.join(res, folder, name))):
                        macros[m.group(1)] = m.group(2).strip()
    fixed = []
    for _, res in libs:
        if not os.path.isdir(res) or not os.listdir(res):
            continue
        out = res + '-fixed'
        fixed.append(out)
        if os.path.exists(out + '.stamp'):
            continue
        shutil.rmtree(out, ignore_errors=True)
        for folder in sorted(os.listdir(res)):
            if api_of(folder) > MAX_API:
                continue
            for name in os.listdir(os.path.join(res, folder)):
                src, dst = os.path.join(res, folder, name), os.path.join(out, folder, name)
                os.makedirs(os.path.dirname(dst), exist_ok=True)
                if name.endswith('.xml'):
                    text = read(src)
                    write(dst, fix_values(text, known, macros) if folder.startswith('values') else fix_xml(text, known, macros))
                else:
                    shutil.copy(src, dst)
        write(out + '.stamp', '')
    return fixed


def digest(paths):
    h = hashlib.sha1()
    for top in paths:
        for root, dirs, files in os.walk(top):
            dirs.sort()
            for name in sorted(files):
                p = os.path.join(root, name)
                st = os.stat(p)
                h.update(('%s %d %d\n' % (p, st.st_size, st.st_mtime_ns)).encode())
    return h.hexdigest()


def link(libs, fixed):
    app_res = os.path.join(BASE, 'src/main/res')
    manifest = os.path.join(BASE, 'src/main/AndroidManifest.xml')
    assets = os.path.join(TARGET, 'assets')
    apk = os.path.join(TARGET, 'resources.ap_')
    gen = os.path.join(TARGET, 'generated-sources/r')
    inputs = [app_res, os.path.join(BASE, 'src/main/assets'), os.path.join(CAPACITOR, 'res'), manifest] + fixed
    stamp = os.path.join(TARGET, 'resources.digest')
    key = digest(inputs)
    if os.path.exists(stamp) and read(stamp) == key and os.path.exists(apk):
        return apk, manifest
    shutil.rmtree(assets, ignore_errors=True)
    shutil.copytree(os.path.join(CAPACITOR, 'assets'), assets)
    if os.path.isdir(os.path.join(BASE, 'src/main/assets')):
        shutil.copytree(os.path.join(BASE, 'src/main/assets'), assets, dirs_exist_ok=True)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest, '-I', FRAMEWORK, '-A', assets, '-F', apk, '-J', gen]
    for res in [app_res, os.path.join(CAPACITOR, 'res')] + fixed:
        if os.path.isdir(res):
            cmd += ['-S', res]
    subprocess.run(cmd, check=True)
    # The app's R, its inner classes opened so that every other package's R derives from it.
    r_file = os.path.join(gen, APP_PACKAGE.replace('.', '/'), 'R.java')
    text = read(r_file).replace('public static final class', 'public static class')
    write(r_file, text)
    inner = re.findall(r'public static class (\w+)', text)
    packages = sorted(set([p for p, _ in libs] + APP_R_PACKAGES) - {APP_PACKAGE})
    for package in packages:
        body = ''.join('    public static final class %s extends %s.R.%s {}\n' % (c, APP_PACKAGE, c) for c in inner)
        write(os.path.join(gen, package.replace('.', '/'), 'R.java'),
              'package %s;\n\npublic final class R {\n%s}\n' % (package, body))
    sources = [os.path.join(r, f) for r, _, fs in os.walk(gen) for f in fs if f.endswith('.java')]
    subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '--release', '17',
                    '-d', os.path.join(TARGET, 'classes')] + sources, check=True)
    write(stamp, key)
    return apk, manifest


def robolectric_config(apk, manifest):
    write(os.path.join(TARGET, 'test-classes/com/android/tools/test_config.properties'),
          'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n'
          % (apk, manifest, APP_PACKAGE))


def mirror_sources():
    """build/sources.txt: '+ path' lets a file or folder of src/main/java in, '- path' keeps it out;
    the last rule that matches a file wins; a file no rule matches stays out."""
    rules = []
    for line in read(os.path.join(BASE, 'build/sources.txt')).splitlines():
        line = line.split('#')[0].strip()
        if line:
            rules.append((line[0] == '+', line[1:].strip().rstrip('/')))
    top = os.path.join(BASE, 'src/main/java')
    out = os.path.join(TARGET, 'app-src')
    shutil.rmtree(out, ignore_errors=True)
    for root, _, files in os.walk(top):
        for name in files:
            rel = os.path.relpath(os.path.join(root, name), top)
            keep = False
            for plus, path in rules:
                if path in ('', '.') or rel == path or rel.startswith(path + '/'):
                    keep = plus
            if keep:
                dst = os.path.join(out, rel)
                os.makedirs(os.path.dirname(dst), exist_ok=True)
                os.symlink(os.path.join(root, name), dst)


def main():
    libs = unpack_aars()
    fixed = fix_res(libs)
    apk, manifest = link(libs, fixed)
    robolectric_config(apk, manifest)
    mirror_sources()


if __name__ == '__main__':
    main()
