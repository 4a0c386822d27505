#!/usr/bin/env python3
"""Build step run by Maven in generate-sources: puts the AARs' classes on the class paths and
links the app's resources with theirs using Debian's aapt (v1, against framework-res API 29).

Usage: android_resources.py <project dir> <target dir>
- target/aars/main/*.aar: classes.jar (and libs/*.jar) unpacked into target/classes
- target/aars/test/*.aar not in main: unpacked into target/test-classes
- every res/ patched for aapt v1, linked with src/main/res into R.java for the app and each
  library package, and a resource apk that Robolectric reads through test_config.properties.
"""
import os, re, shutil, subprocess, sys, zipfile

project, target = sys.argv[1], sys.argv[2]
work = os.path.join(target, "aar-work")
gen = os.path.join(target, "generated-sources", "r")
classes = os.path.join(target, "classes")
test_classes = os.path.join(target, "test-classes")
manifest = os.path.join(project, "src", "main", "AndroidManifest.xml")
framework = "/usr/share/android-framework-res/framework-res.apk"
apk = os.path.join(target, "resources.ap_")
app_package = "com.bratalix.skysportsff"


def sources():
    yield manifest
    for root, _, files in os.walk(os.path.join(project, "src", "main", "res")):
        for f in files:
            yield os.path.join(root, f)
    for kind in ("main", "test"):
        folder = os.path.join(target, "aars", kind)
        for f in os.listdir(folder):
            yield os.path.join(folder, f)


def unpack_jars(aar, into):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with z.open(name) as jar, zipfile.ZipFile(jar) as j:
                    for entry in j.namelist():
                        # Kotlin finds top-level functions through META-INF/*.kotlin_module.
                        if (not entry.startswith("META-INF/") or entry.endswith(".kotlin_module")) and not entry.endswith("/"):
                            j.extract(entry, into)


def patch_values(text):
    text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<id name=\"([^\"]+)\"\s*>\s*</id>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<dimen name=\"([^\"]+)\">([-\d.]+%)</dimen>",
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r"\s*<item name=\"android:lStar\">[^<]*</item>", "", text)

    def styleable(m):
        seen, out = set(), []
        for attr in re.finditer(r"<attr\b[^>]*?(?:/>|>.*?</attr>)", m.group(2), re.S):
            a = attr.group(0)
            name = re.search(r'name="([^"]+)"', a).group(1)
            if name in seen:
                continue
            seen.add(name)
            if name == "android:lStar":
                a = '<attr name="android_lStar"/>'
            elif name.startswith("android:"):
                a = '<attr name="%s"/>' % name
            out.append(a)
        return m.group(1) + "".join(out) + m.group(3)

    return re.sub(r"(<declare-styleable[^>]*[^/]>)(.*?)(</declare-styleable>)", styleable, text, flags=re.S)


def patch_file(path, macros, values):
    with open(path, encoding="utf-8") as f:
        text = f.read()
    for name, value in macros.items():
        text = text.replace("@macro/" + name, value)
    if values:
        text = re.sub(r"\s*<macro name=\"[^\"]+\">[^<]*</macro>", "", text)
        text = patch_values(text)
    else:
        text = re.sub(r"=\"@id/", '="@+id/', text)
        text = re.sub(r"\s+android:lStar=\"[^\"]*\"", "", text)
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)


def patch_res(res):
    for d in os.listdir(res):
        m = re.search(r"-v(\d+)(-|$)", d)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, d))
    macros = {}
    for root, _, files in os.walk(res):
        for f in files:
            if f.endswith(".xml") and os.path.basename(root).startswith("values"):
                with open(os.path.join(root, f), encoding="utf-8") as fh:
                    for m in re.finditer(r"<macro name=\"([^\"]+)\">([^<]*)</macro>", fh.read()):
                        macros[m.group(1)] = m.group(2)
    for root, _, files in os.walk(res):
        for f in files:
            if f.endswith(".xml"):
                patch_file(os.path.join(root, f), macros, os.path.basename(root).startswith("values"))


def main():
    stamp = os.path.join(gen, ".stamp")
    if os.path.exists(stamp) and all(os.path.getmtime(s) <= os.path.getmtime(stamp) for s in sources()):
        return
    shutil.rmtree(work, ignore_errors=True)
    shutil.rmtree(gen, ignore_errors=True)
    for d in (work, gen, classes, test_classes):
        os.makedirs(d, exist_ok=True)

    main_aars = sorted(os.listdir(os.path.join(target, "aars", "main")))
    res_dirs, packages = [os.path.join(project, "src", "main", "res")], []
    for name in main_aars:
        aar = os.path.join(target, "aars", "main", name)
        unpack_jars(aar, classes)
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            if not any(n.startswith("res/") and not n.endswith("/") for n in names):
                continue
            out = os.path.join(work, name[:-4])
            z.extractall(out, [n for n in names if n.startswith("res/") or n in ("R.txt", "AndroidManifest.xml")])
        patch_res(os.path.join(out, "res"))
        res_dirs.append(os.path.join(out, "res"))
        r_txt = os.path.join(out, "R.txt")
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            with open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8") as f:
                packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
    extra = os.path.join(work, "lstar", "values")
    os.makedirs(extra)
    with open(os.path.join(extra, "attrs.xml"), "w", encoding="utf-8") as f:
        f.write('<resources><attr name="android_lStar" format="float"/></resources>\n')
    res_dirs.append(os.path.dirname(extra))
    for name in sorted(os.listdir(os.path.join(target, "aars", "test"))):
        if name not in main_aars:
            unpack_jars(os.path.join(target, "aars", "test", name), test_classes)

    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", manifest, "-I", framework, "-J", gen, "-F", apk,
               "--custom-package", app_package, "--extra-packages", ":".join(sorted(set(packages)))]
    for res in res_dirs:
        command += ["-S", res]
    subprocess.run(command, check=True)

    config = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (manifest, apk, app_package))
    open(stamp, "w").close()


main()
