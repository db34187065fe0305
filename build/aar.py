#!/usr/bin/env python3
"""Run by Maven in generate-sources: unpacks the AARs' classes onto the class paths and links the app's
resources with theirs by Debian's aapt into target/app.ap_ (R classes for the AAR packages included).
Usage: aar.py <target dir> <framework-res.apk>"""
import glob, os, re, shutil, subprocess, sys, zipfile

target, framework = sys.argv[1], sys.argv[2]
root = os.path.dirname(target)


def unpack(aar, out):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                with zipfile.ZipFile(z.open(name)) as jar:
                    for entry in jar.namelist():
                        if not entry.endswith('/') and entry != 'META-INF/MANIFEST.MF':
                            path = os.path.join(out, entry)
                            os.makedirs(os.path.dirname(path), exist_ok=True)
                            with open(path, 'wb') as f:
                                f.write(jar.read(entry))


def fix_res(src, dst):
    """aapt v1 with the API 29 framework: no <id name/> form, no -v30+ folders, no lStar."""
    for d in os.listdir(src):
        m = re.search(r'-v(\d+)', d)
        if m and int(m.group(1)) >= 30:
            continue
        os.makedirs(os.path.join(dst, d), exist_ok=True)
        for f in os.listdir(os.path.join(src, d)):
            data = open(os.path.join(src, d, f), 'rb').read()
            if f.endswith('.xml'):
                text = data.decode('utf-8')
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
                text = re.sub(r'\s+android:lStar="[^"]*"|<attr name="android:lStar"\s*/>', '', text)
                data = text.encode('utf-8')
            open(os.path.join(dst, d, f), 'wb').write(data)


main_aars = sorted(glob.glob(os.path.join(target, 'aar/main/*.aar')))
main_names = {os.path.basename(a) for a in main_aars}
test_aars = [a for a in sorted(glob.glob(os.path.join(target, 'aar/test/*.aar'))) if os.path.basename(a) not in main_names]
stamp, names = os.path.join(target, 'aar/.unpacked'), '\n'.join(map(os.path.basename, main_aars + test_aars))
if not os.path.exists(stamp) or open(stamp).read() != names:
    for a in main_aars:
        unpack(a, os.path.join(target, 'classes'))
    for a in test_aars:
        unpack(a, os.path.join(target, 'test-classes'))
    open(stamp, 'w').write(names)

res_root = os.path.join(target, 'aar-res')
shutil.rmtree(res_root, ignore_errors=True)
res_dirs, packages = [], []
for a in main_aars:
    with zipfile.ZipFile(a) as z:
        manifest = z.read('AndroidManifest.xml').decode('utf-8')
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
        names = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        if not names:
            continue
        tmp = os.path.join(res_root, 'raw', os.path.basename(a))
        z.extractall(tmp, names)
        out = os.path.join(res_root, os.path.basename(a))
        fix_res(os.path.join(tmp, 'res'), out)
        res_dirs.append(out)

gen = os.path.join(target, 'generated-sources/aapt')
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
os.makedirs(os.path.join(target, 'aapt-r'), exist_ok=True)
cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
       '-M', os.path.join(root, 'src/main/AndroidManifest.xml'), '-I', framework,
       '-S', os.path.join(root, 'src/main/res')]
for d in res_dirs:
    cmd += ['-S', d]
subprocess.run(cmd + ['-F', os.path.join(target, 'app.ap_'), '-J', os.path.join(target, 'aapt-r'), '--output-text-symbols', target], check=True)

# R classes of the AAR packages (the app's own are checked in): each with the symbols of its R.txt, final ids.
final = {}
for line in open(os.path.join(target, 'R.txt')):
    kind, rtype, name, value = line.rstrip('\n').split(' ', 3)
    final[(rtype, name)] = (kind, value)
own = {os.path.dirname(p)[len(os.path.join(root, 'src/main/java')) + 1:].replace('/', '.')
       for p in glob.glob(os.path.join(root, 'src/main/java/**/R.java'), recursive=True)}
for a, pkg in zip(main_aars, packages):
    with zipfile.ZipFile(a) as z:
        if pkg in own or 'R.txt' not in z.namelist():
            continue
        types = {}
        for line in z.read('R.txt').decode('utf-8').splitlines():
            rtype, name = line.split(' ')[1:3]
            if (rtype, name) in final:
                kind, value = final[(rtype, name)]
                types.setdefault(rtype, []).append(f'        public static {kind} {name} = {value.replace("{", "new int[] {")};')
    out = os.path.join(gen, pkg.replace('.', '/'))
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, 'R.java'), 'w') as f:
        f.write(f'package {pkg};\n\npublic final class R {{\n')
        for rtype, fields in sorted(types.items()):
            f.write(f'    public static final class {rtype} {{\n' + '\n'.join(fields) + '\n    }\n')
        f.write('}\n')
