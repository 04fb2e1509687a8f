#!/usr/bin/env python3
"""Per-build step (Maven runs it in generate-sources; it also runs stand-alone). Needs tools/prepare.py first.

  target/staged-src/             src/main/java less the files that tools/sources-out.txt keeps out of the build
  build/resources.ap_            aapt v1 over src/main/res and the sanitized AAR res (Robolectric reads it)
  target/staged-src/<pkg>/R.java the app R (inner classes non-final); each library package gets a small R whose
                                 inner classes extend the app's (JVM field lookup walks superclasses)
  build/test-config/com/android/tools/test_config.properties   where Robolectric finds manifest and resources
  build/stubs-key.p12, build/stubs-trust.p12                   the stand-ins' certificate for the names in stubs/hosts
"""
import fnmatch, os, re, shutil, subprocess, sys
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from prepare import sanitize_res, collect_macros, public_android_attrs, FRAMEWORK, BUILD, ROOT, M2

MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
SRC = os.path.join(ROOT, 'src/main/java')
APP_RES = os.path.join(ROOT, 'src/main/res')
ASSETS = os.path.join(ROOT, 'src/main/assets')
STAGED = os.path.join(ROOT, 'target/staged-src')
STAGED_RES = os.path.join(BUILD, 'app-res')
APK = os.path.join(BUILD, 'resources.ap_')
TEST_CONFIG = os.path.join(BUILD, 'test-config/com/android/tools/test_config.properties')
ANDROID_ALL = os.path.join(M2, 'org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar')


def stage_sources():
    """Hard-link (or copy) every source file that tools/sources-out.txt does not name into target/staged-src."""
    patterns = [l.strip() for l in open(os.path.join(ROOT, 'tools/sources-out.txt')) if l.strip() and not l.startswith('#')]
    shutil.rmtree(STAGED, ignore_errors=True)
    kept = 0
    for dp, _, fn in os.walk(SRC):
        for f in fn:
            rel = os.path.relpath(os.path.join(dp, f), SRC)
            out = False
            for p in patterns:             # the last line that matches decides; "!" brings a file back in
                if fnmatch.fnmatch(rel, p.lstrip('!')):
                    out = not p.startswith('!')
            if out:
                continue
            os.makedirs(os.path.join(STAGED, os.path.dirname(rel)), exist_ok=True)
            try:
                os.link(os.path.join(dp, f), os.path.join(STAGED, rel))
            except OSError:
                shutil.copy(os.path.join(dp, f), os.path.join(STAGED, rel))
            kept += 1
    return kept


def restore_dropped_attrs(src, pairs):
    """prepare.py removed android attrs newer than API 29 (android:lStar) from declare-styleables, since aapt v1
    links against framework-res 29. Library code still reads R.styleable.X_android_lStar: put the attr back into
    the styleable array (real id from android-all, sorted position) and renumber the index constants."""
    if not pairs:
        return src
    out = subprocess.run(['javap', '-constants', '-cp', ANDROID_ALL, 'android.R$attr'], capture_output=True, text=True).stdout
    ids = {m.group(1): int(m.group(2)) for m in re.finditer(r'public static final int (\w+) = (-?\d+);', out)}
    for styleable, attr in pairs:
        short = attr.split(':')[1]
        arr = re.search(r'(public static final int\[\] %s = \{)([^}]*)(\};)' % re.escape(styleable), src)
        if not arr or short not in ids:
            sys.exit(f'cannot restore {attr} in styleable {styleable}')
        vals = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', arr.group(2))]
        new_id = ids[short]
        pos = sum(1 for v in vals if v < new_id)
        vals.insert(pos, new_id)
        src = src[:arr.start(2)] + '\n            ' + ', '.join(f'0x{v:08x}' for v in vals) + '\n        ' + src[arr.end(2):]

        def bump(m):                   # index constants documented as "... in the {@link #<styleable>} array"
            idx = int(m.group(3))
            return m.group(1) + m.group(2) + ' = ' + str(idx + 1 if idx >= pos else idx) + ';'
        src = re.sub(r'(\{@link #%s\} array\.(?:(?!\*/).)*\*/\s*)(public static final int \w+) = (\d+);' % re.escape(styleable),
                     bump, src, flags=re.S)
        src = src.replace(arr.group(1), f'public static final int {styleable}_android_{short} = {pos};\n        ' + arr.group(1), 1)
    return src


def stage_app_res():
    """src/main/res through the AAR sanitizer into build/app-res. aapt v1 has no 'navigation' type: navigation*/
    becomes xml*/ and @navigation/ refs @xml/ (R.navigation is put back after aapt)."""
    shutil.rmtree(STAGED_RES, ignore_errors=True)
    tmp = STAGED_RES + '.tmp'
    shutil.rmtree(tmp, ignore_errors=True)
    nav = set()
    for d in os.listdir(APP_RES):
        dst = d
        if d == 'navigation' or d.startswith('navigation-'):
            dst = 'xml' + d[len('navigation'):]
            nav |= {f[:-4] for f in os.listdir(os.path.join(APP_RES, d)) if f.endswith('.xml')}
        for f in os.listdir(os.path.join(APP_RES, d)):
            t = os.path.join(tmp, dst, f)
            os.makedirs(os.path.dirname(t), exist_ok=True)
            if f.endswith('.xml'):
                text = open(os.path.join(APP_RES, d, f), encoding='utf-8').read()
                open(t, 'w', encoding='utf-8').write(text.replace('@navigation/', '@xml/'))
            else:
                shutil.copy(os.path.join(APP_RES, d, f), t)
    stats = {'dropped_pairs': set()}
    sanitize_res(tmp, STAGED_RES, collect_macros([tmp]), public_android_attrs(), stats)
    shutil.rmtree(tmp)
    return nav, sorted(stats['dropped_pairs'])


def add_navigation_class(src, nav):
    """R.navigation.<graph> = the id aapt gave R.xml.<graph> (NavInflater only calls getXml(id))."""
    if not nav:
        return src
    xml_block = re.search(r'public static class xml \{(.*?)\n    \}', src, re.S).group(1)
    ids = dict(re.findall(r'public static final int (\w+)=(0x[0-9a-f]+);', xml_block))
    fields = ''.join(f'        public static final int {n}={ids[n]};\n' for n in sorted(nav))
    return src.replace('    public static class xml {', f'    public static class navigation {{\n{fields}    }}\n'
                       '    public static class xml {', 1)


def resources(app_pkg):
    lib_res = sorted(os.path.join(BUILD, 'aar-res', d, 'res') for d in os.listdir(os.path.join(BUILD, 'aar-res')))
    # a package whose R the sources hold themselves (coil3/core/R.java) gets none generated
    packages = [p for p in open(os.path.join(BUILD, 'aar-packages.txt')).read().split()
                if p != app_pkg and not os.path.exists(os.path.join(SRC, *p.split('.'), 'R.java'))]
    nav, app_dropped = stage_app_res()
    gen = os.path.join(BUILD, 'r-gen')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', MANIFEST, '-S', STAGED_RES]
    for r in lib_res:                  # first -S wins: app, then dependents before dependencies
        cmd += ['-S', r]
    if os.path.isdir(ASSETS):
        cmd += ['-A', ASSETS]
    cmd += ['-I', FRAMEWORK, '-J', gen, '-F', APK]
    p = subprocess.run(cmd, capture_output=True, text=True)
    if p.returncode != 0:
        errs = [l for l in (p.stdout + p.stderr).splitlines() if 'has no default translation' not in l]
        print('\n'.join(errs[-60:]), file=sys.stderr)
        sys.exit('aapt failed')
    app_r = os.path.join(gen, *app_pkg.split('.'), 'R.java')
    pairs = [l.split() for l in open(os.path.join(BUILD, 'dropped-styleable-attrs.txt')).read().splitlines() if l]
    text = open(app_r, encoding='utf-8').read().replace('public static final class ', 'public static class ')
    text = add_navigation_class(restore_dropped_attrs(text, pairs + [list(x) for x in app_dropped]), nav)
    out = os.path.join(STAGED, *app_pkg.split('.'), 'R.java')
    os.makedirs(os.path.dirname(out), exist_ok=True)
    open(out, 'w', encoding='utf-8').write(text)
    kinds = re.findall(r'public static class (\w+) \{', text)
    for pkg in packages:
        body = ''.join(f'    public static final class {k} extends {app_pkg}.R.{k} {{ private {k}() {{}} }}\n' for k in kinds)
        d = os.path.join(STAGED, *pkg.split('.'))
        os.makedirs(d, exist_ok=True)
        open(os.path.join(d, 'R.java'), 'w').write(
            f'/* generated by tools/generate.py: resolves to the app R */\npackage {pkg};\n'
            f'public final class R {{\n    private R() {{}}\n{body}}}\n')
    os.makedirs(os.path.dirname(TEST_CONFIG), exist_ok=True)
    open(TEST_CONFIG, 'w').write(f'android_merged_manifest={MANIFEST}\nandroid_resource_apk={APK}\n'
                                 f'android_custom_package={app_pkg}\n')


def stub_certificate():
    """A self-signed certificate for every name in stubs/hosts: the stand-ins serve it, the runs trust it."""
    hosts = os.path.join(ROOT, 'stubs/hosts')
    key, trust = os.path.join(BUILD, 'stubs-key.p12'), os.path.join(BUILD, 'stubs-trust.p12')
    if os.path.exists(trust) and os.path.getmtime(trust) > os.path.getmtime(hosts):
        return
    names = sorted({n for l in open(hosts) if not l.startswith('#') for n in l.split()[1:]})
    for f in (key, trust, key + '.cer'):
        if os.path.exists(f):
            os.remove(f)
    kt = ['keytool', '-noprompt', '-storetype', 'PKCS12']
    subprocess.run(kt + ['-genkeypair', '-alias', 'stubs', '-keyalg', 'RSA', '-keysize', '2048', '-validity', '3650',
                         '-dname', 'CN=stubs', '-ext', 'SAN=' + ','.join('dns:' + n for n in names),
                         '-keystore', key, '-storepass', 'stubs-key'], check=True, capture_output=True)
    subprocess.run(kt + ['-exportcert', '-alias', 'stubs', '-keystore', key, '-storepass', 'stubs-key', '-file', key + '.cer'],
                   check=True, capture_output=True)
    subprocess.run(kt + ['-importcert', '-alias', 'stubs', '-file', key + '.cer', '-keystore', trust, '-storepass', 'stubs-trust'],
                   check=True, capture_output=True)


def main():
    app_pkg = re.search(r'package="([^"]+)"', open(MANIFEST, encoding='utf-8').read()).group(1)
    kept = stage_sources()
    resources(app_pkg)
    stub_certificate()
    print(f'generate: {kept} source files in the build, resources {os.path.getsize(APK)} bytes')


if __name__ == '__main__':
    main()
