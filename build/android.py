#!/usr/bin/env python3
"""The Android steps Maven has no plugin for, run in its initialize phase.

1. Unpacks each AAR the class path lists (target/aar-main.txt, target/aar-test.txt, written by
   maven-dependency-plugin): classes.jar and libs/*.jar into target/classes (test-only AARs into
   target/test-classes), res/ kept for aapt.
2. Down-levels the library resources for Debian's aapt v1 (API 29 framework).
3. Runs aapt once over the app's and the libraries' res: target/childmoney.ap_ and the libraries'
   R classes (target/generated-sources/r). The app's R stays src/main/java/.../R.java.
4. Stops the build when an id of that R.java differs from aapt's resource table.
5. Writes Robolectric's test_config.properties.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.abspath(sys.argv[1]) if len(sys.argv) > 1 else os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.example.childmoney"
APP_R = os.path.join(ROOT, "src/main/java/com/example/childmoney/R.java")


def read_paths(name):
    path = os.path.join(TARGET, name)
    if not os.path.exists(path):
        return []
    text = open(path).read().strip()
    return [p for p in text.split(os.pathsep) if p.endswith(".aar")] if text else []


def unpack(aar, classes_dir):
    name = os.path.splitext(os.path.basename(aar))[0]
    out = os.path.join(TARGET, "aars", name)
    stamp = os.path.join(out, ".stamp")
    if not os.path.exists(stamp):
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        open(stamp, "w").close()
    os.makedirs(classes_dir, exist_ok=True)
    jars = [os.path.join(out, "classes.jar")]
    libs = os.path.join(out, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if entry.endswith((".class", ".kotlin_module")) and not entry.startswith("META-INF/versions/"):
                        z.extract(entry, classes_dir)
    return out


def downlevel(src, dst):
    """The rewrites aapt v1 needs in these libraries' res."""
    if os.path.exists(dst):
        return
    for folder, _, files in os.walk(src):
        rel = os.path.relpath(folder, src)
        if re.search(r"-v(3\d|[4-9]\d)\b", rel):
            continue
        os.makedirs(os.path.join(dst, rel), exist_ok=True)
        for f in files:
            s, d = os.path.join(folder, f), os.path.join(dst, rel, f)
            if not f.endswith(".xml"):
                shutil.copy(s, d)
                continue
            text = open(s, encoding="utf-8").read()
            text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
            text = re.sub(r'(<attr name="android:[^"]*")\s+format="[^"]*"', r"\1", text)
            text = re.sub(r'<attr format="[^"]*" (name="android:)', r"<attr \1", text)
            text = text.replace('"@id/', '"@+id/')
            open(d, "w", encoding="utf-8").write(text)


def r_ids(text):
    """{type/name: id} of an R.java."""
    ids = {}
    for block in re.finditer(r"static final class (\w+) \{(.*?)\n    \}", text, re.S):
        for name, value in re.findall(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", block.group(2)):
            ids[block.group(1) + "/" + name] = int(value, 16)
    return ids


def pin_ids(app_ids):
    """target/res-public: ids.xml declaring every id the layouts make, public.xml pinning each
    app resource to R.java's id. A resource that R.java lacks stops the build."""
    res = os.path.join(ROOT, "src/main/res")
    found = {}
    for folder in os.listdir(res):
        kind = folder.split("-")[0]
        for f in os.listdir(os.path.join(res, folder)):
            text = open(os.path.join(res, folder, f), encoding="utf-8", errors="ignore").read() \
                if f.endswith(".xml") else ""
            found.update(("id/" + i, i) for i in re.findall(r'"@\+id/(\w+)"', text))
            if kind == "values":
                for t, n in re.findall(r'<(string-array|integer-array|array|string|color|style|dimen|item type="id")\s+name="([^"]+)"', text):
                    t = {"string-array": "array", "integer-array": "array", 'item type="id"': "id"}.get(t, t)
                    found[t + "/" + n.replace(".", "_")] = n
            else:
                found[kind + "/" + f.split(".")[0]] = f.split(".")[0]
    missing = sorted(k for k in found if k not in app_ids)
    if missing:
        sys.exit("resources without an entry in R.java: " + ", ".join(missing))
    out = os.path.join(TARGET, "res-public", "values")
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "ids.xml"), "w") as f:
        f.write("<resources>\n" + "".join(f'  <item type="id" name="{k[3:]}"/>\n'
                                           for k in sorted(found) if k.startswith("id/")) + "</resources>\n")
    with open(os.path.join(out, "public.xml"), "w") as f:
        f.write("<resources>\n")
        for k in sorted(found):
            f.write(f'  <public type="{k.split("/")[0]}" name="{found[k]}" id="{app_ids[k]:#010x}"/>\n')
        f.write("</resources>\n")
    return os.path.dirname(out), found


def main():
    main_aars = read_paths("aar-main.txt")
    test_aars = [a for a in read_paths("aar-test.txt") if a not in main_aars]
    res_dirs, packages = [], []
    for aar in main_aars:
        out = unpack(aar, os.path.join(TARGET, "classes"))
        res = os.path.join(out, "res")
        rtxt = os.path.join(out, "R.txt")
        if os.path.isdir(res):
            fixed = os.path.join(out, "res-fixed")
            downlevel(res, fixed)
            res_dirs.append(fixed)
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    for aar in test_aars:
        unpack(aar, os.path.join(TARGET, "test-classes"))

    gen = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(TARGET, "childmoney.ap_")
    os.makedirs(os.path.join(TARGET, "classes"), exist_ok=True)
    public_res, own = pin_ids(r_ids(open(APP_R).read()))
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"),
           "-S", os.path.join(ROOT, "src/main/res"), "-S", public_res]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-I", FRAMEWORK, "-J", gen, "-F", apk]
    if packages:
        cmd += ["--extra-packages", ":".join(sorted(set(packages)))]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit("aapt failed")

    generated_app_r = os.path.join(gen, *APP_PACKAGE.split("."), "R.java")
    aapt_ids = r_ids(open(generated_app_r).read())
    os.remove(generated_app_r)
    app_ids = r_ids(open(APP_R).read())
    wrong = [f"{k}: R.java {app_ids.get(k, 0):#x}, aapt {v:#x}" for k, v in aapt_ids.items() if k in own and app_ids.get(k) != v]
    if wrong:
        sys.exit("R.java and the resource table disagree:\n  " + "\n  ".join(wrong))

    config_dir = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={os.path.join(ROOT, 'src/main/AndroidManifest.xml')}\n")
        f.write(f"android_resource_apk={apk}\n")
        f.write(f"android_custom_package={APP_PACKAGE}\n")


if __name__ == "__main__":
    main()
