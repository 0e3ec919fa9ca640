#!/usr/bin/env python3
"""Maven puts no AAR on a class path: this unpacks each AAR that Maven copied to target/aar-files,
adds the classes of its classes.jar (and libs/*.jar) to target/classes, and runs Debian's aapt over
the app's res/ and the AARs' res/ to make R (app and library packages) and the resource APK that
Robolectric loads through com/android/tools/test_config.properties.
Usage (from pom.xml): aars.py TARGET_DIR FRAMEWORK_RES_APK"""
import io, os, re, shutil, subprocess, sys, zipfile

target, framework = sys.argv[1], sys.argv[2]
base = os.path.dirname(os.path.abspath(target))
classes = os.path.join(target, "classes")
unpacked = os.path.join(target, "aars")
gen = os.path.join(target, "generated-sources", "r")
shutil.rmtree(unpacked, ignore_errors=True)
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(classes, exist_ok=True)
os.makedirs(gen)

def extract_jar(data):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.namelist():
            if entry.endswith("/") or entry.startswith("META-INF/"):
                continue
            out = os.path.join(classes, entry)
            if not os.path.exists(out):
                os.makedirs(os.path.dirname(out), exist_ok=True)
                with open(out, "wb") as f:
                    f.write(jar.read(entry))

res_dirs, packages = [], []
aar_dir = os.path.join(target, "aar-files")
for name in sorted(os.listdir(aar_dir)):
    if not name.endswith(".aar"):
        continue
    lib = os.path.join(unpacked, name[:-4])
    with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
        for entry in aar.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                extract_jar(aar.read(entry))
            elif entry.startswith("res/") and not entry.endswith("/"):
                aar.extract(entry, lib)
                if entry.startswith("res/values"):
                    # Debian's aapt reads ids only in their long form
                    path = os.path.join(lib, entry)
                    with open(path, encoding="utf-8") as f:
                        text = f.read()
                    with open(path, "w", encoding="utf-8") as f:
                        f.write(re.sub(r"<id name=", '<item type="id" name=', text))
        manifest = aar.read("AndroidManifest.xml").decode("utf-8")
    if os.path.isdir(os.path.join(lib, "res")):
        res_dirs.append(os.path.join(lib, "res"))
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", os.path.join(base, "AndroidManifest.xml"), "-I", framework,
       "-S", os.path.join(base, "src", "main", "res")]
for d in res_dirs:
    cmd += ["-S", d]
assets = os.path.join(base, "src", "main", "assets")
if os.path.isdir(assets):
    cmd += ["-A", assets]
cmd += ["--extra-packages", ":".join(packages), "-J", gen, "-F", os.path.join(target, "resources.ap_")]
subprocess.run(cmd, check=True)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
    f.write("android_merged_manifest=%s\n" % os.path.join(base, "AndroidManifest.xml"))
    f.write("android_custom_package=com.brivetor.sgxhgs\n")
