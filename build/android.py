#!/usr/bin/env python3
"""Android side of the Maven build (generate-sources).

Unpacks the AARs' classes into target/classes (test-only AARs into target/test-classes), links the
app's and the libraries' resources with aapt v1 into target/resources.ap_, pins the app's
resources to the ids of the hand-written R.java (res/values/public.xml, made here from R.java),
writes each library's R class into target/generated-sources/r, and checks that every R.java
field that names a shipped resource has aapt's id.

usage: android.py FRAMEWORK_RES_APK MAIN_AARS TEST_AARS   (class paths, ':'-separated)
"""
import os, re, shutil, subprocess, sys, zipfile

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(base, "target")
work = os.path.join(target, "android")
app_res = os.path.join(base, "src", "main", "res")
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
r_java = os.path.join(base, "src", "main", "java", "ins", "app", "ins_nfc_ble", "R.java")

framework, main_aars, test_aars = sys.argv[1], sys.argv[2], sys.argv[3]
main_aars = [a for a in main_aars.split(os.pathsep) if a]
test_aars = [a for a in test_aars.split(os.pathsep) if a and a not in main_aars]

shutil.rmtree(work, ignore_errors=True)
os.makedirs(work)


def unpack_classes(aar, dest):
    """Puts the classes of an AAR (classes.jar and libs/*.jar) into dest."""
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                tmp = os.path.join(work, "jar.tmp")
                with open(tmp, "wb") as f:
                    f.write(z.read(name))
                with zipfile.ZipFile(tmp) as j:
                    for entry in j.namelist():
                        if entry.endswith(".class") or entry.endswith(".kotlin_module"):
                            j.extract(entry, dest)


# aapt2-only syntax met in the AARs, rewritten for aapt v1
REWRITES = [
    (re.compile(r'<id\s+name="([^"]+)"\s*/>'), r'<item type="id" name="\1"/>'),
    (re.compile(r'<id\s+name="([^"]+)"\s*>\s*</id>'), r'<item type="id" name="\1"/>'),
    (re.compile(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"'), r'\1'),
    (re.compile(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")'), r'<attr \1'),
    (re.compile(r'<dimen\s+name="([^"]+)">(-?[0-9.]+%)</dimen>'),
     r'<item type="dimen" format="fraction" name="\1">\2</item>'),
]
MACRO = re.compile(r'<macro\s+name="([^"]+)">([^<]*)</macro>')

libraries = []  # (package, R.txt text)
lib_res = []
for i, aar in enumerate(main_aars):
    unpack_classes(aar, os.path.join(target, "classes"))
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        if "R.txt" in names:
            pkg = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
            libraries.append((pkg, z.read("R.txt").decode()))
        res_entries = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        if res_entries:
            dest = os.path.join(work, "lib-res", "%02d" % i)
            for n in res_entries:
                z.extract(n, dest)
            lib_res.append(os.path.join(dest, "res"))
for aar in test_aars:
    unpack_classes(aar, os.path.join(target, "test-classes"))

macros = {}
for res in lib_res:
    for root, _, files in os.walk(res):
        for f in files:
            if f.endswith(".xml") and os.path.basename(root).startswith("values"):
                text = open(os.path.join(root, f), encoding="utf-8").read()
                for m in MACRO.finditer(text):
                    macros[m.group(1)] = m.group(2).strip()
for res in lib_res:
    for root, _, files in os.walk(res):
        for f in files:
            if not f.endswith(".xml"):
                continue
            path = os.path.join(root, f)
            text = open(path, encoding="utf-8").read()
            new = MACRO.sub("", text)
            for pattern, repl in REWRITES:
                new = pattern.sub(repl, new)
            new = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], new)
            if new != text:
                open(path, "w", encoding="utf-8").write(new)

# The app's resources, with public.xml (ids from R.java) and ids.xml (every @+id/ seen)
res_dir = os.path.join(work, "app-res")
shutil.copytree(app_res, res_dir)
r_fields = {}
kind = None
for line in open(r_java, encoding="utf-8"):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        kind = m.group(1)
    m = re.match(r"\s*public static int (\w+) = (-?\d+);", line)
    if m:
        r_fields[(kind, m.group(1))] = int(m.group(2))

shipped = set()
ids = set()
for root, _, files in os.walk(app_res):
    folder = os.path.basename(root)
    for f in files:
        path = os.path.join(root, f)
        if folder.startswith("values"):
            text = open(path, encoding="utf-8").read()
            for tag, name in re.findall(r'<(string|color|style|item type="\w+")\s+name="([^"]+)"', text):
                t = re.sub(r'item type="(\w+)"', r"\1", tag)
                shipped.add((t, name))
        else:
            shipped.add((folder.split("-")[0], os.path.splitext(f)[0]))
        if f.endswith(".xml"):
            ids.update(re.findall(r'@\+id/(\w+)', open(path, encoding="utf-8").read()))
for res in lib_res:
    for root, _, files in os.walk(res):
        for f in files:
            if f.endswith(".xml"):
                ids.update(re.findall(r'@\+?id/(\w+)', open(os.path.join(root, f), encoding="utf-8").read()))
shipped.update(("id", i) for i in ids if ("id", i) in r_fields)

pins = []
for (t, name) in sorted(shipped):
    field = name.replace(".", "_")
    if (t, field) not in r_fields:
        sys.exit("android.py: %s/%s is shipped but R.java has no id for it" % (t, name))
    pins.append('  <public type="%s" name="%s" id="0x%08x"/>' % (t, name, r_fields[(t, field)]))
values = os.path.join(res_dir, "values")
os.makedirs(values, exist_ok=True)
with open(os.path.join(values, "public.xml"), "w") as f:
    f.write("<resources>\n%s\n</resources>\n" % "\n".join(pins))
with open(os.path.join(values, "ids.xml"), "w") as f:
    f.write("<resources>\n%s\n</resources>\n" % "\n".join(
        '  <item type="id" name="%s"/>' % i for i in sorted(ids)))

symbols = os.path.join(work, "symbols")
scratch = os.path.join(work, "aapt-r")
os.makedirs(symbols)
os.makedirs(scratch)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", framework,
       "-S", res_dir]
for res in lib_res:
    cmd += ["-S", res]
assets = os.path.join(base, "src", "main", "assets")
if os.path.isdir(assets):
    cmd += ["-A", assets]
cmd += ["-F", os.path.join(target, "resources.ap_"), "-J", scratch, "--output-text-symbols", symbols]
subprocess.run(cmd, check=True)

final = {}
for line in open(os.path.join(symbols, "R.txt")):
    parts = line.split(None, 3)
    final[(parts[1], parts[2])] = (parts[0], parts[3].strip())

for t, name in shipped:
    key = (t, name.replace(".", "_"))
    if key not in final or int(final[key][1], 16) != r_fields[key]:
        sys.exit("android.py: %s/%s has not R.java's id in aapt's R.txt" % (t, name))

# Each library's R, with the final ids
by_package = {}
for pkg, text in libraries:
    entries = by_package.setdefault(pkg, set())
    for line in text.splitlines():
        parts = line.split(None, 3)
        if len(parts) >= 3:
            entries.add((parts[1], parts[2]))
out = os.path.join(target, "generated-sources", "r")
shutil.rmtree(out, ignore_errors=True)
for pkg, entries in by_package.items():
    types = {}
    for t, name in sorted(entries):
        if (t, name) in final:
            types.setdefault(t, []).append((name,) + final[(t, name)])
    lines = ["package %s;" % pkg, "", "public final class R {"]
    for t in sorted(types):
        lines.append("  public static final class %s {" % t)
        for name, jtype, value in types[t]:
            if jtype == "int[]":
                value = "new int[] " + value
            lines.append("    public static %s %s = %s;" % (jtype, name, value))
        lines.append("  }")
    lines.append("}")
    folder = os.path.join(out, *pkg.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w") as f:
        f.write("\n".join(lines) + "\n")
