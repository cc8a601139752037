#!/usr/bin/env python3
"""Build step, run by Maven in generate-sources from the project's root.

Unpacks the AARs that Maven copied to target/aar (classes.jar and libs/*.jar into target/classes,
or target/test-classes for the test-side ones), rewrites their res/ for Debian's aapt 10 (API 29),
and links them with the app's res/ into target/resources.ap_, which Robolectric loads. aapt writes
the libraries' R classes to target/generated-sources/aapt; the app's own R classes are committed,
and res/values/public.xml pins their ids.
"""
import glob
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
T = "target"
GEN = T + "/generated-sources/aapt"
APP_RES = ["src/main/res", "stubs/applib/res"]


def framework_names():
    """Public resources of API 29's framework, as 'type/name'."""
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK],
                          capture_output=True, text=True, check=True).stdout
    return set(re.findall(r"spec resource 0x\w+ android:(\w+/\w+): flags=0x4", dump))


def unpack_jar(data, into):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.namelist():
            if not entry.endswith("/") and entry != "module-info.class":
                jar.extract(entry, into)


def too_new(folder):
    """Folders for API 30 and up, which aapt 10 doesn't know."""
    version = re.search(r"-v(\d+)$", folder)
    return version is not None and int(version.group(1)) >= 30


def rewrite_values(text, known):
    text = re.sub(r"<macro\b.*?</macro>", "", text, flags=re.S)
    text = re.sub(r"<id name=\"(\w+)\"\s*/>", r'<item type="id" name="\1"/>', text)

    def framework_attr(match):
        # A styleable's framework attribute that API 29 lacks is dropped; a format given to one
        # reads to aapt 10 as a second definition.
        if f"attr/{match.group(1)}" not in known:
            return ""
        return re.sub(r" format=\"\w+\"", "", match.group(0))

    return re.sub(r"<attr\b[^>]*name=\"android:(\w+)\"[^>]*/>", framework_attr, text)


def rewrite_xml(text):
    # aapt 10 takes no forward @id/ reference in a layout: @+id/ declares it where it's used.
    return re.sub(r"\"@id/", "\"@+id/", text)


def unpack_aars(known):
    packages = []
    resources = []
    macros = {}
    shutil.rmtree(T + "/aar-res", ignore_errors=True)
    for scope, classes in (("main", T + "/classes"), ("test", T + "/test-classes")):
        for aar in sorted(glob.glob(f"{T}/aar/{scope}/*.aar")):
            name = os.path.basename(aar)[:-4]
            with zipfile.ZipFile(aar) as z:
                for entry in z.namelist():
                    if entry == "classes.jar" or re.fullmatch(r"libs/.*\.jar", entry):
                        unpack_jar(z.read(entry), classes)
                    elif entry.startswith("res/") and not entry.endswith("/") and not too_new(entry.split("/")[1]):
                        data = z.read(entry)
                        macros.update((b"@macro/" + k, v) for k, v in re.findall(rb"<macro name=\"(\w+)\">([^<]*)</macro>", data))
                        macros.update((b"@dimen/" + k, v) for k, v in re.findall(rb"<dimen name=\"(\w+)\">([\d.]+%)</dimen>", data))
                        resources.append((f"{T}/aar-res/{name}/{entry[4:]}", data))
                symbols = z.read("R.txt").strip() if "R.txt" in z.namelist() else b""
                manifest = z.read("AndroidManifest.xml").decode("utf-8")
            if symbols:
                packages.append(re.search(r"package=\"([\w.]+)\"", manifest).group(1))
    for target, data in resources:
        if target.endswith(".xml"):
            # aapt 10 has no macros, nor fractions in a <dimen>: a reference to either takes its text.
            data = re.sub(rb"<dimen name=\"\w+\">[\d.]+%</dimen>", b"", data)
            while True:
                expanded = re.sub(rb"@(?:macro|dimen)/\w+", lambda m: macros.get(m.group(0), m.group(0)).strip(), data)
                if expanded == data:
                    break
                data = expanded
            text = data.decode("utf-8")
            folder = target.split("/")[3]
            text = rewrite_values(text, known) if folder.startswith("values") else rewrite_xml(text)
            data = text.encode("utf-8")
        os.makedirs(os.path.dirname(target), exist_ok=True)
        with open(target, "wb") as f:
            f.write(data)
    return packages, sorted(glob.glob(T + "/aar-res/*"))


def alias_lstar():
    """androidx.core reads ColorStateListItem_android_lStar, an API 31 attribute that API 29 lacks:
    the field stays, pointing at the library's own lStar."""
    for path in glob.glob(GEN + "/**/R.java", recursive=True):
        with open(path) as f:
            text = f.read()
        text = re.sub(r"(public static final int ColorStateListItem_lStar = \d+;)",
                      r"\1\n    public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;",
                      text)
        with open(path, "w") as f:
            f.write(text)


def main():
    known = framework_names()
    packages, res_dirs = unpack_aars(known)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    os.makedirs(T + "/assets", exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-A", T + "/assets"]
    for res in APP_RES + res_dirs:
        command += ["-S", res]
    command += ["--extra-packages", ":".join(packages), "-J", GEN, "-F", T + "/resources.ap_"]
    if subprocess.run(command).returncode:
        sys.exit("aapt failed")
    os.remove(GEN + "/pl/norlatra/photog/R.java")
    alias_lstar()


if __name__ == "__main__":
    main()
