#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

1. Copies src/main/java to target/compiled-src, less the files listed in build/not-yet-compiled.txt.
2. Unpacks each AAR's classes (classes.jar, libs/*.jar) into target/classes, test-only AARs into
   target/test-aar-classes.
3. Rewrites each AAR's res into the dialect of Debian's aapt (v1) and runs aapt over the app's res and
   theirs: R.java for the app and every library package, and the resources apk Robolectric loads.
4. Writes com/android/tools/test_config.properties for Robolectric.
"""
import os, re, shutil, subprocess, sys, zipfile

base, target = sys.argv[1], sys.argv[2]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def copy_sources():
    skip = set()
    listing = os.path.join(base, "build", "not-yet-compiled.txt")
    if os.path.exists(listing):
        for line in open(listing):
            line = line.split("#")[0].strip()
            if line:
                skip.add(line)
    src = os.path.join(base, "src", "main", "java")
    out = os.path.join(target, "compiled-src")
    wanted = set()
    for root, _, names in os.walk(src):
        for n in names:
            rel = os.path.relpath(os.path.join(root, n), src)
            if rel in skip or any(rel.startswith(s.rstrip("/") + "/") for s in skip if s.endswith("/")):
                continue
            wanted.add(rel)
            dst = os.path.join(out, rel)
            if not os.path.exists(dst) or os.path.getmtime(dst) < os.path.getmtime(os.path.join(src, rel)):
                os.makedirs(os.path.dirname(dst), exist_ok=True)
                shutil.copy2(os.path.join(src, rel), dst)
    for root, _, names in os.walk(out):
        for n in names:
            if os.path.relpath(os.path.join(root, n), out) not in wanted:
                os.remove(os.path.join(root, n))


def unpack_classes(aar_dir, dest):
    os.makedirs(dest, exist_ok=True)
    stamp_dir = os.path.join(dest, ".unpacked")
    os.makedirs(stamp_dir, exist_ok=True)
    for name in sorted(os.listdir(aar_dir)) if os.path.isdir(aar_dir) else []:
        stamp = os.path.join(stamp_dir, name)
        if os.path.exists(stamp):
            continue
        with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
            for entry in aar.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    with zipfile.ZipFile(aar.open(entry)) as jar:
                        for item in jar.namelist():
                            if item.endswith(".class") or (not item.endswith("/") and not item.startswith("META-INF/")):
                                path = os.path.join(dest, item)
                                if not os.path.exists(path):
                                    os.makedirs(os.path.dirname(path), exist_ok=True)
                                    with open(path, "wb") as f:
                                        f.write(jar.read(item))
        open(stamp, "w").close()


MACRO = re.compile(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', re.S)


def rewrite_values(text, macros):
    text = MACRO.sub("", text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', text)
    text = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'<dimen\s+name="([^"]+)"\s*>([^<]*%)</dimen>', r'<item type="dimen" name="\1" format="fraction">\2</item>', text)
    text = text.replace('<attr name="android:lStar"', '<attr name="android_lStar"')
    text = re.sub(r'<item name="android:lStar">[^<]*</item>', '', text)
    return inline_macros(text, macros)


def inline_macros(text, macros):
    return re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)


def prepare_library_res(aar, out_res, macros_all):
    """Extracts and rewrites one AAR's res; returns its manifest package or None."""
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        if "AndroidManifest.xml" not in names:
            return None
        manifest = z.read("AndroidManifest.xml").decode("utf-8")
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        res_entries = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        macros = {}
        for n in res_entries:
            if n.endswith(".xml") and "/values" in n:
                for m in MACRO.finditer(z.read(n).decode("utf-8")):
                    macros[m.group(1)] = m.group(2).strip()
        macros_all.update(macros)
        for n in res_entries:
            folder = n.split("/")[1]
            v = re.search(r'-v(\d+)$', folder)
            if v and int(v.group(1)) >= 30:
                continue
            data = z.read(n)
            if n.endswith(".xml"):
                text = data.decode("utf-8")
                if folder.startswith("values"):
                    text = rewrite_values(text, macros)
                else:
                    text = re.sub(r'"@id/', '"@+id/', text)
                    text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
                    text = inline_macros(text, macros)
                data = text.encode("utf-8")
            path = os.path.join(out_res, n[len("res/"):])
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(data)
    return package


def run_aapt():
    aar_dir = os.path.join(target, "aars")
    lib_root = os.path.join(target, "aar-res")
    shutil.rmtree(lib_root, ignore_errors=True)
    packages, res_dirs, macros = [], [], {}
    for name in sorted(os.listdir(aar_dir)) if os.path.isdir(aar_dir) else []:
        out_res = os.path.join(lib_root, name[:-4], "res")
        package = prepare_library_res(os.path.join(aar_dir, name), out_res, macros)
        if package and package not in packages:
            packages.append(package)
        if os.path.isdir(out_res):
            res_dirs.append(out_res)
    if res_dirs:
        # the local stand-in for android:lStar (framework API 29 has no such attr)
        extra = os.path.join(lib_root, "lstar", "res", "values")
        os.makedirs(extra)
        with open(os.path.join(extra, "lstar.xml"), "w") as f:
            f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources><attr name="android_lStar" format="float"/></resources>\n')
        res_dirs.append(os.path.dirname(extra))
    gen = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
    apk = os.path.join(target, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-I", FRAMEWORK, "-S", os.path.join(base, "src", "main", "res")]
    for d in res_dirs:
        cmd += ["-S", d]
    assets = os.path.join(base, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    if packages:
        cmd += ["--extra-packages", ":".join(packages)]
    cmd += ["-J", gen, "-F", apk]
    subprocess.run(cmd, check=True)
    config = os.path.join(target, "test-config", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (manifest, apk, ":".join(packages)))


copy_sources()
unpack_classes(os.path.join(target, "aars"), os.path.join(target, "classes"))
test_only = os.path.join(target, "test-aars")
if os.path.isdir(test_only):
    runtime = set(os.listdir(os.path.join(target, "aars"))) if os.path.isdir(os.path.join(target, "aars")) else set()
    for n in os.listdir(test_only):
        if n in runtime:
            os.remove(os.path.join(test_only, n))
unpack_classes(test_only, os.path.join(target, "test-aar-classes"))
run_aapt()
