#!/usr/bin/env python3
"""Build step run before Maven (re-run when tools/aars.txt changes; skipped when up to date).

Maven fetches AARs but puts none on a class path, and AndroidX POMs name their AAR dependencies
without the aar type, so tools/aars.txt is a flat set of artifacts that resolve together. This:
  - fetches them through Maven into ~/.m2 (a generated pom with no transitive resolution),
  - writes build/aar-classes.jar: the classes of every listed AAR (classes.jar + libs/*.jar) and jar,
    merged; pom.xml puts it on the compile and test class path as one system-scope dependency,
  - writes build/test-libs/*.jar: classes of the AARs that Robolectric itself needs,
  - sanitizes each AAR's res/ for Debian's aapt v1 into build/aar-res/NNN__g__a/res (NNN = overlay order),
    with build/aar-packages.txt and build/dropped-styleable-attrs.txt for tools/build_res.py.
"""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
M2 = os.path.expanduser('~/.m2/repository')
BUILD = os.path.join(ROOT, 'build')
LIST = os.path.join(ROOT, 'tools', 'aars.txt')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MAX_API = 29          # framework-res.apk the resources are linked against
TEST_AARS = ['androidx.test:monitor:1.8.0', 'androidx.test.espresso:espresso-idling-resource:3.7.0']
CLASSES = os.path.join(BUILD, 'aar-classes.jar')


def m2file(gav, ext):
    g, a, v = gav.split(':')
    return os.path.join(M2, *g.split('.'), a, v, f'{a}-{v}.{ext}')


def read_list():
    out = []
    for line in open(LIST):
        line = line.strip()
        if line and not line.startswith('#'):
            gav, kind = line.split('\t')[:2]
            out.append((gav, kind))
    return out


def fetch(entries):
    """Download whatever ~/.m2 lacks, in one Maven run."""
    missing = [(gav, kind) for gav, kind in entries if not os.path.exists(m2file(gav, kind))]
    if not missing:
        return
    deps = ''.join(
        f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{kind}</type>'
        f'<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n'
        for (g, a, v), kind in ((gav.split(':'), kind) for gav, kind in missing))
    os.makedirs(BUILD, exist_ok=True)
    pom = os.path.join(BUILD, 'fetch-pom.xml')
    open(pom, 'w').write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                         '<groupId>fetch</groupId><artifactId>fetch</artifactId><version>1</version>'
                         f'<dependencies>\n{deps}</dependencies></project>\n')
    subprocess.run(['mvn', '-q', '-B', '-f', pom, 'dependency:resolve'], check=True)


# ---------------------------------------------------------------- classes
def class_jars(gav):
    """(name, bytes) of the classes.jar and libs/*.jar of an AAR, or of the jar itself."""
    aar = m2file(gav, 'aar')
    if not os.path.exists(aar):
        return [(gav, open(m2file(gav, 'jar'), 'rb').read())]
    z = zipfile.ZipFile(aar)
    return [(gav + '/' + n, z.read(n)) for n in z.namelist()
            if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar'))]


def merge_classes(gavs, dest):
    import io
    seen = set()
    with zipfile.ZipFile(dest + '.tmp', 'w', zipfile.ZIP_DEFLATED) as out:
        for gav in gavs:
            for _, data in class_jars(gav):
                z = zipfile.ZipFile(io.BytesIO(data))
                for info in z.infolist():
                    if info.is_dir() or info.filename in seen or info.filename.upper().startswith('META-INF/MANIFEST'):
                        continue
                    seen.add(info.filename)
                    out.writestr(info.filename, z.read(info))
    os.replace(dest + '.tmp', dest)


# ---------------------------------------------------------------- overlay order
def pom_deps(gav):
    """g:a of compile/runtime deps named in the artifact's POM."""
    try:
        root = ET.parse(m2file(gav, 'pom')).getroot()
    except Exception:
        return []
    ns = {'m': 'http://maven.apache.org/POM/4.0.0'}
    out = []
    for d in root.findall('m:dependencies/m:dependency', ns):
        scope = (d.findtext('m:scope', default='compile', namespaces=ns) or 'compile').strip()
        if scope not in ('test', 'provided', 'system'):
            out.append(d.findtext('m:groupId', namespaces=ns).strip() + ':' + d.findtext('m:artifactId', namespaces=ns).strip())
    return out


def overlay_order(gavs):
    """Dependents before their dependencies (aapt v1: first -S wins)."""
    ga = {':'.join(x.split(':')[:2]): x for x in gavs}
    deps = {x: [ga[d] for d in pom_deps(x) if d in ga and ga[d] != x] for x in gavs}
    order, state = [], {}

    def visit(n):                      # post-order = dependencies first
        if state.get(n):
            return
        state[n] = 1
        for d in sorted(deps[n]):
            visit(d)
        order.append(n)
    for n in sorted(gavs):
        visit(n)
    return list(reversed(order))


# ---------------------------------------------------------------- res sanitizer
def public_android_attrs():
    out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'spec resource 0x0101[0-9a-f]{4} android:attr/(\w+): flags=0x4', out))


def api_of(dirname):
    m = re.search(r'-v(\d+)(?:-|$)', dirname)
    return int(m.group(1)) if m else 0


MACRO_RE = re.compile(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', re.S)


def collect_macros(res_dirs):
    macros = {}
    for res in res_dirs:
        for d in os.listdir(res):
            if d.startswith('values'):
                for f in os.listdir(os.path.join(res, d)):
                    if f.endswith('.xml'):
                        for name, val in MACRO_RE.findall(open(os.path.join(res, d, f), encoding='utf-8').read()):
                            macros[name] = val.strip()
    return macros


def inline_macros(text, macros):
    for _ in range(10):                # macros may refer to macros
        new = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
        if new == text:
            break
        text = new
    return text


def sanitize_values(text, macros, android_attrs, stats):
    text = inline_macros(MACRO_RE.sub('', text), macros)
    text = re.sub(r'<id(\s[^>]*?)\s*/>', r'<item type="id"\1/>', text)
    text = re.sub(r'<id(\s[^>]*?)>\s*</id>', r'<item type="id"\1/>', text)
    text = re.sub(r'<dimen(\s[^>]*)>\s*([-0-9.]+%p?)\s*</dimen>', r'<item type="dimen" format="fraction"\1>\2</item>', text)

    def fix_styleable(m):
        block = m.group(0)
        styleable = re.match(r'<declare-styleable\s+name="([^"]+)"', block).group(1)

        def fix_attr(am):
            tag = am.group(0)
            name = re.search(r'\sname="([^"]+)"', tag).group(1)    # format="..." may come first
            if name.startswith('android:'):
                if name[8:] not in android_attrs:          # e.g. android:lStar (API 31)
                    stats['dropped_pairs'].add((styleable, name))   # build_res.py puts it back into R
                    return ''
                tag = re.sub(r'\s+format="[^"]*"', '', tag)
            return tag
        return re.sub(r'<attr\s[^>]*?/>', fix_attr, block)
    text = re.sub(r'<declare-styleable\b.*?</declare-styleable>', fix_styleable, text, flags=re.S)

    def fix_item(m):                   # style items naming android attrs that framework-res 29 lacks
        return m.group(0) if m.group(1)[8:] in android_attrs else ''
    return re.sub(r'<item\s+name="(android:\w+)"[^>]*?(?:/>|>.*?</item>)', fix_item, text, flags=re.S)


def sanitize_res(src, dst, macros, android_attrs, stats):
    for d in sorted(os.listdir(src)):
        if api_of(d) > MAX_API:        # -v30 and later need newer framework attrs
            continue
        os.makedirs(os.path.join(dst, d), exist_ok=True)
        for f in os.listdir(os.path.join(src, d)):
            s, t = os.path.join(src, d, f), os.path.join(dst, d, f)
            if not f.endswith('.xml'):
                shutil.copy(s, t)
                continue
            text = open(s, encoding='utf-8').read()
            if d.startswith('values'):
                text = sanitize_values(text, macros, android_attrs, stats)
            else:
                text = inline_macros(text.replace('"@id/', '"@+id/'), macros)    # aapt v1 wants ids declared
            open(t, 'w', encoding='utf-8').write(text)


def main():
    stamp = os.path.join(BUILD, 'prepare.stamp')
    if os.path.exists(stamp) and os.path.getmtime(stamp) > max(os.path.getmtime(LIST), os.path.getmtime(__file__)):
        return
    entries = read_list()
    fetch(entries + [(gav, 'aar') for gav in TEST_AARS])
    test_libs, ares = os.path.join(BUILD, 'test-libs'), os.path.join(BUILD, 'aar-res')
    for d in (test_libs, ares):
        shutil.rmtree(d, ignore_errors=True)
        os.makedirs(d)
    merge_classes([gav for gav, _ in entries], CLASSES)
    for gav in TEST_AARS:
        for _, data in class_jars(gav):
            open(os.path.join(test_libs, gav.split(':')[1] + '.jar'), 'wb').write(data)

    raw, packages = {}, []
    tmp = os.path.join(BUILD, 'aar-raw')
    shutil.rmtree(tmp, ignore_errors=True)
    for gav in [gav for gav, kind in entries if kind == 'aar']:
        z = zipfile.ZipFile(m2file(gav, 'aar'))
        if not any(n.startswith('res/') and not n.endswith('/') for n in z.namelist()):
            continue
        d = os.path.join(tmp, gav.replace(':', '__'))
        z.extractall(d, [n for n in z.namelist() if n.startswith('res/') or n == 'AndroidManifest.xml'])
        raw[gav] = d
        pkg = re.search(r'package="([^"]+)"', open(os.path.join(d, 'AndroidManifest.xml'), encoding='utf-8').read()).group(1)
        if pkg not in packages:
            packages.append(pkg)
    macros = collect_macros([os.path.join(d, 'res') for d in raw.values()])
    stats = {'dropped_pairs': set()}
    android_attrs = public_android_attrs()
    for i, gav in enumerate(g for g in overlay_order(list(raw)) if g in raw):
        g, a, _ = gav.split(':')
        sanitize_res(os.path.join(raw[gav], 'res'), os.path.join(ares, f'{i:03d}__{g}__{a}', 'res'), macros, android_attrs, stats)
    shutil.rmtree(tmp)
    open(os.path.join(BUILD, 'aar-packages.txt'), 'w').write('\n'.join(packages) + '\n')
    open(os.path.join(BUILD, 'dropped-styleable-attrs.txt'), 'w').write(
        ''.join(f'{s} {a}\n' for s, a in sorted(stats['dropped_pairs'])))
    open(stamp, 'w').close()
    print(f'prepare: {len(entries)} artifacts, {len(raw)} res dirs, {len(packages)} packages')


if __name__ == '__main__':
    main()
