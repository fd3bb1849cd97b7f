#!/usr/bin/env python3
"""Build step, run by maven-antrun-plugin in generate-sources.

1. Resolves the libraries of ivy.xml with Apache Ivy. Every module is pinned to the highest version
   asked for anywhere in the graph or by a POM's <dependencyManagement> (Gradle's rule, not Ivy's
   nearest-wins); the pins are kept in deps.lock, whose first line is a hash of ivy.xml.
2. Unpacks the AARs: their jars go on the class path, their res/ to aapt.
3. Runs aapt over the app's and the libraries' resources: target/board/resources.ap_, and the
   libraries' R.java files (the committed R.java of the app stays; its ids must match aapt's).
4. Writes the class paths (target/board/paths.properties) and Robolectric's test_config.properties.

Usage: deps.py <ivy jar> <Maven compile class path> <Maven test class path>
"""
import functools
import hashlib
import os
import re
import shutil
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

IVY_JAR, MAVEN_MAIN_CP, MAVEN_TEST_CP = sys.argv[1:4]
BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(BASE, "target", "board")
LOCK = os.path.join(BASE, "deps.lock")
IVY_CACHE = os.path.expanduser("~/.ivy2/cache")
FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(BASE, "src", "main", "AndroidManifest.xml")
APP_R = os.path.join(BASE, "src", "main", "java", "com", "bravetra", "board", "R.java")


def version_key(v):
    """Orders like Gradle: numeric parts by value; a qualifier (alpha, rc) sorts before a release."""
    def cmp(a, b):
        pa, pb = re.split(r"[.\-+_]", a), re.split(r"[.\-+_]", b)
        for x, y in zip(pa, pb):
            if x == y:
                continue
            if x.isdigit() and y.isdigit():
                return (int(x) > int(y)) - (int(x) < int(y))
            if x.isdigit() != y.isdigit():
                return 1 if x.isdigit() else -1
            return (x > y) - (x < y)
        if len(pa) == len(pb):
            return 0
        longer, sign = (pa, 1) if len(pa) > len(pb) else (pb, -1)
        return sign if longer[min(len(pa), len(pb))].isdigit() else -sign
    return functools.cmp_to_key(cmp)(v)


def ivy(ivy_file, *args):
    cmd = ["java", "-jar", IVY_JAR, "-settings", os.path.join(BASE, "ivysettings.xml"),
           "-ivy", ivy_file, "-confs", "main", "test", *args]
    subprocess.run(cmd, check=True, stdout=None if os.environ.get("BOARD_DEPS_VERBOSE") else subprocess.DEVNULL)


def ivy_file_with(pins, conflict_all):
    text = open(os.path.join(BASE, "ivy.xml")).read()
    extra = "".join(f'    <override org="{g}" module="{m}" rev="{v}"/>\n' for (g, m), v in sorted(pins.items()))
    if conflict_all:
        extra += '    <conflict manager="all"/>\n'
    os.makedirs(OUT, exist_ok=True)
    path = os.path.join(OUT, "ivy-resolve.xml")
    with open(path, "w") as f:
        f.write(text.replace("  </dependencies>", extra + "  </dependencies>"))
    return path


def plain_version(rev):
    rev = (rev or "").strip()
    if rev.startswith("[") and rev.endswith("]") and "," not in rev:
        rev = rev[1:-1]
    return rev if rev and not re.search(r"[\[\](),]", rev) and "latest" not in rev else None


def resolved_modules():
    seen = set()
    for conf in ("main", "test"):
        report = ET.parse(os.path.join(IVY_CACHE, f"com.bravetra-board-{conf}.xml"))
        for mod in report.iter("module"):
            for rev in mod.iter("revision"):
                seen.add((mod.get("organisation"), mod.get("name"), rev.get("name")))
    return seen


def asked_versions(modules):
    """Versions that the resolved modules' own metadata asks for: dependencies and constraints."""
    in_graph = {(g, m) for g, m, _ in modules}
    asked = [((g, m), v) for g, m, v in modules]
    for g, m, v in modules:
        path = os.path.join(IVY_CACHE, g, m, f"ivy-{v}.xml")
        if not os.path.exists(path):
            continue
        root = ET.parse(path).getroot()
        for dep in root.iter("dependency"):
            conf = dep.get("conf", "")
            if conf and not (conf.startswith("compile") or conf.startswith("runtime") or conf.startswith("default")):
                continue
            rev = plain_version(dep.get("rev"))
            if rev and (dep.get("org"), dep.get("name")) in in_graph:
                asked.append(((dep.get("org"), dep.get("name")), rev))
        for el in root.find("info"):
            match = re.match(r".*dependency\.management__(.+)__(.+)__version$", el.tag)
            if match and (match.group(1), match.group(2)) in in_graph:
                rev = plain_version(el.text)
                if rev:
                    asked.append(((match.group(1), match.group(2)), rev))
    return asked


def lock_pins(ivy_hash):
    if os.path.exists(LOCK):
        lines = open(LOCK).read().split("\n")
        if lines[0] == ivy_hash:
            return {(g, m): v for g, m, v in (l.split() for l in lines[1:] if l.strip())}
    pins = {}
    while True:
        ivy(ivy_file_with(pins, True), "-types", "none")
        highest = dict(pins)
        for module, rev in asked_versions(resolved_modules()):
            if module not in highest or version_key(rev) > version_key(highest[module]):
                highest[module] = rev
        if highest == pins:
            break
        pins = highest
    with open(LOCK, "w") as f:
        f.write(ivy_hash + "\n" + "".join(f"{g} {m} {v}\n" for (g, m), v in sorted(pins.items())))
    return pins


def retrieve(pins, stamp):
    lib = os.path.join(OUT, "lib")
    stamp_file = os.path.join(lib, ".stamp")
    if os.path.exists(stamp_file) and open(stamp_file).read() == stamp:
        return lib
    shutil.rmtree(lib, ignore_errors=True)
    ivy(ivy_file_with(pins, False), "-types", "jar", "aar", "bundle",
        "-retrieve", os.path.join(lib, "[conf]", "[organisation]+[artifact]-[revision](-[classifier]).[ext]"))
    with open(stamp_file, "w") as f:
        f.write(stamp)
    return lib


def patch_values(res_dir):
    """aapt v1 and the API 29 framework-res know neither <id name=.../> nor android:lStar."""
    for folder in os.listdir(res_dir):
        if not folder.startswith("values"):
            continue
        for name in os.listdir(os.path.join(res_dir, folder)):
            path = os.path.join(res_dir, folder, name)
            text = open(path, encoding="utf-8").read()
            fixed = re.sub(r"<id name=", '<item type="id" name=', text)
            fixed = "\n".join(l for l in fixed.split("\n") if "android:lStar" not in l)
            if fixed != text:
                open(path, "w", encoding="utf-8").write(fixed)


def unpack(lib_dir):
    """Returns the jars of one conf's libraries, and the res folders and packages of its AARs."""
    jars, res, packages = [], [], []
    for name in sorted(os.listdir(lib_dir)):
        path = os.path.join(lib_dir, name)
        if name.endswith(".jar"):
            jars.append(path)
            continue
        if not name.endswith(".aar"):
            continue
        into = os.path.join(OUT, "aar", name[:-4])
        if not os.path.isdir(into):
            with zipfile.ZipFile(path) as z:
                z.extractall(into + ".tmp")
            if os.path.isdir(os.path.join(into + ".tmp", "res")):
                patch_values(os.path.join(into + ".tmp", "res"))
            os.rename(into + ".tmp", into)
        if os.path.exists(os.path.join(into, "classes.jar")):
            jars.append(os.path.join(into, "classes.jar"))
        libs = os.path.join(into, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
        if os.path.isdir(os.path.join(into, "res")):
            res.append(os.path.join(into, "res"))
        r_txt = os.path.join(into, "R.txt")
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            package = re.search(r'package="([^"]+)"', open(os.path.join(into, "AndroidManifest.xml")).read())
            packages.append(package.group(1))
    return jars, res, packages


def r_ids(path):
    ids, kind = {}, None
    for line in open(path):
        cls = re.search(r"class (\w+) \{", line)
        if cls:
            kind = cls.group(1)
        field = re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", line)
        if field:
            ids[(kind, field.group(1))] = int(field.group(2), 16)
    return ids


def run_aapt(res_dirs, packages):
    gen = os.path.join(OUT, "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-I", FRAMEWORK_RES,
           "-S", os.path.join(BASE, "src", "main", "res")]
    for res in res_dirs:
        cmd += ["-S", res]
    if packages:
        cmd += ["--extra-packages", ":".join(sorted(set(packages)))]
    cmd += ["-J", gen, "-F", os.path.join(OUT, "resources.ap_")]
    subprocess.run(cmd, check=True)
    made = os.path.join(gen, "com", "bravetra", "board", "R.java")
    theirs = r_ids(made)
    missing = [f"R.{k}.{n}" for (k, n), v in r_ids(APP_R).items() if theirs.get((k, n)) != v]
    if missing:
        sys.exit("resource ids of the committed R.java missing from aapt's table: " + ", ".join(missing))
    os.remove(made)


def main():
    ivy_hash = hashlib.sha256(open(os.path.join(BASE, "ivy.xml"), "rb").read()).hexdigest()
    pins = lock_pins(ivy_hash)
    lib = retrieve(pins, open(LOCK).read())
    main_jars, _, _ = unpack(os.path.join(lib, "main"))
    test_jars, res_dirs, packages = unpack(os.path.join(lib, "test"))
    run_aapt(res_dirs, packages)
    config_dir = os.path.join(OUT, "test-config")
    os.makedirs(os.path.join(config_dir, "com", "android", "tools"), exist_ok=True)
    with open(os.path.join(config_dir, "com", "android", "tools", "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={MANIFEST}\n"
                f"android_resource_apk={os.path.join(OUT, 'resources.ap_')}\n"
                "android_custom_package=com.bravetra.board\n")
    with open(os.path.join(OUT, "paths.properties"), "w") as f:
        f.write("board.main.cp=" + os.pathsep.join([MAVEN_MAIN_CP] + main_jars) + "\n")
        f.write("board.test.cp=" + os.pathsep.join([MAVEN_TEST_CP] + test_jars + [config_dir]) + "\n")
        f.write("board.test.extra=" + ",".join(test_jars + [config_dir]) + "\n")


main()
