#!/usr/bin/env python3
"""Android build step, run by Maven in generate-sources (see pom.xml).

Maven's transitive resolution of AndroidX fails here and Maven puts no AAR on a class path, so the
flat, pinned list in build/libraries.txt is fetched by a generated pom (each entry without its
dependencies) into target/aars/{main,test} and unpacked: the classes go to target/classes or
target/test-classes, the AARs' resources are patched for Debian's aapt (v1) and compiled with the
app's own by one aapt run, which also writes the libraries' R classes. The app's own R.java is the hand-written one in
src/main/java, so aapt's copy is deleted. Last, Robolectric's test_config.properties is written.
"""
import os
import re
import shutil
import subprocess
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
UNPACKED = os.path.join(TARGET, "aar")
R_DIR = os.path.join(TARGET, "generated-sources", "r")
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
GIVEN_R = ["com/lt/lpee/R.java", "androidx/fragment/R.java"]


def fetch():
    """Copies the listed libraries, unless the list is unchanged since the last copy."""
    listing = open(os.path.join(ROOT, "build", "libraries.txt")).read()
    stamp = os.path.join(TARGET, "aars", "libraries.txt")
    if os.path.exists(stamp) and open(stamp).read() == listing:
        return
    entries = []
    for line in listing.split("\n"):
        if line.strip():
            scope, coordinates = line.split()
            group, artifact, version, kind = coordinates.split(":")
            entries.append(f"<dependency><groupId>{group}</groupId><artifactId>{artifact}</artifactId>"
                           f"<version>{version}</version><type>{kind}</type><scope>{scope.replace('main', 'compile')}</scope>"
                           "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>")
    pom = os.path.join(TARGET, "aars", "pom.xml")
    os.makedirs(os.path.dirname(pom), exist_ok=True)
    with open(pom, "w") as f:
        f.write("<project><modelVersion>4.0.0</modelVersion><groupId>lpee</groupId><artifactId>libraries</artifactId>"
                "<version>1</version><dependencies>%s</dependencies></project>" % "".join(entries))
    for scope in ("main", "test"):
        shutil.rmtree(os.path.join(TARGET, "aars", scope), ignore_errors=True)
        subprocess.run(["mvn", "-B", "-q", "-f", pom, "org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy-dependencies",
                        "-Dmdep.prependGroupId=true", "-DincludeScope=" + scope.replace("main", "compile"),
                        "-DoutputDirectory=" + os.path.join(TARGET, "aars", scope)], check=True)
    open(stamp, "w").write(listing)


def unpack(library, classes_dir):
    """Unpacks an AAR (returning where its resources are) or a jar's classes."""
    if library.endswith(".jar"):
        extract_classes(library, classes_dir)
        return None
    name = os.path.basename(library)[:-4]
    out = os.path.join(UNPACKED, name)
    if not os.path.isdir(out):
        with zipfile.ZipFile(library) as z:
            z.extractall(out)
        patch_res(os.path.join(out, "res"))
    jars = [os.path.join(out, "classes.jar")]
    libs = os.path.join(out, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
    for jar in jars:
        if os.path.exists(jar):
            extract_classes(jar, classes_dir)
    return out


def extract_classes(jar, classes_dir):
    with zipfile.ZipFile(jar) as z:
        for entry in z.namelist():
            if not entry.startswith("META-INF/") or entry.endswith(".kotlin_module"):
                z.extract(entry, classes_dir)


def patch_res(res):
    """aapt v1 knows neither aapt2's <id name="x"/> shorthand nor API 31's android:lStar."""
    for folder, _, files in os.walk(res):
        for f in files:
            if not f.endswith(".xml"):
                continue
            path = os.path.join(folder, f)
            text = open(path, encoding="utf-8").read()
            patched = re.sub(r"<id name=", '<item type="id" name=', text)
            patched = re.sub(r'\s*android:lStar="[^"]*"', "", patched)
            patched = re.sub(r'<item name="android:lStar">[^<]*</item>|<attr name="android:lStar"\s*/>', "", patched)
            if patched != text:
                open(path, "w", encoding="utf-8").write(patched)


def package_of(manifest):
    return re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)


def main():
    classes = os.path.join(TARGET, "classes")
    test_classes = os.path.join(TARGET, "test-classes")
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)
    fetch()
    main_dir = os.path.join(TARGET, "aars", "main")
    test_dir = os.path.join(TARGET, "aars", "test")
    main_aars = sorted(os.listdir(main_dir)) if os.path.isdir(main_dir) else []
    libraries = [lib for lib in (unpack(os.path.join(main_dir, a), classes) for a in main_aars) if lib]
    if os.path.isdir(test_dir):
        for a in sorted(os.listdir(test_dir)):
            if a not in main_aars:
                unpack(os.path.join(test_dir, a), test_classes)

    res_args, packages = [], []
    for lib in libraries:
        if os.path.isdir(os.path.join(lib, "res")):
            res_args += ["-S", os.path.join(lib, "res")]
        package = package_of(os.path.join(lib, "AndroidManifest.xml"))
        if package not in packages:
            packages.append(package)
    shutil.rmtree(R_DIR, ignore_errors=True)
    os.makedirs(R_DIR)
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
                    "-M", MANIFEST, "-S", os.path.join(ROOT, "src", "main", "res")] + res_args +
                   ["-A", os.path.join(ROOT, "src", "main", "assets"), "-I", FRAMEWORK,
                    "--extra-packages", ":".join(packages), "-J", R_DIR,
                    "-F", os.path.join(TARGET, "resources.ap_")], check=True)
    for given in GIVEN_R:
        path = os.path.join(R_DIR, given)
        if os.path.exists(path):
            os.remove(path)

    config = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.lt.lpee\n"
                % (MANIFEST, os.path.join(TARGET, "resources.ap_")))


if __name__ == "__main__":
    main()
