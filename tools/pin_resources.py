#!/usr/bin/env python3
"""Pins every resource that src/main/res defines to its value in the committed R.java.

Writes res/values/ids.xml (every id the layouts and menus name) and res/values/public.xml
(one <public> line per resource), so that aapt gives each resource the id the code was
compiled against. Fails when res/ holds a name that R.java does not list.
Run from the project's root: python3 tools/pin_resources.py
"""
import os
import re
import sys

RES = "src/main/res"
R_JAVA = "src/main/java/com/zalsatia/evaluation/R.java"
GENERATED = ("public.xml", "ids.xml")
VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "style": "style",
              "string-array": "array", "integer-array": "array", "array": "array", "attr": "attr",
              "integer": "integer", "bool": "bool"}


def r_values():
    values, kind = {}, None
    for line in open(R_JAVA, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r"\s*public static final int (\w+) = (\d+);", line)
        if m and kind != "styleable":
            values[(kind, m.group(1))] = int(m.group(2))
    return values


def defined():
    found, ids = set(), set()
    for folder in sorted(os.listdir(RES)):
        kind = folder.split("-")[0]
        for name in sorted(os.listdir(os.path.join(RES, folder))):
            path = os.path.join(RES, folder, name)
            text = open(path, encoding="utf-8", errors="ignore").read() if not name.endswith((".png", ".jpg", ".ttf")) else ""
            if kind == "values":
                if name in GENERATED:
                    continue
                for tag, attrs in re.findall(r"<([\w-]+)\s([^>]*?)/?>", text):
                    n = re.search(r'\bname="([^"]+)"', attrs)
                    if not n:
                        continue
                    if tag == "item":
                        t = re.search(r'\btype="(\w+)"', attrs)
                        if t and t.group(1) == "id":
                            ids.add(n.group(1))
                    elif tag in VALUE_TAGS and not (tag == "attr" and "android:" in n.group(1)):
                        found.add((VALUE_TAGS[tag], n.group(1)))
            else:
                found.add((kind, os.path.splitext(name)[0].replace(".9", "")))
                ids.update(re.findall(r"@\+?id/(\w+)", text))
    return found, ids


def main():
    values = r_values()
    found, ids = defined()
    found |= {("id", i) for i in ids}
    unknown = sorted(f"{k}/{n}" for k, n in found if (k, n) not in values)
    if unknown:
        sys.exit("not in R.java: " + ", ".join(unknown))
    out = os.path.join(RES, "values")
    with open(os.path.join(out, "ids.xml"), "w", encoding="utf-8") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- written by tools/pin_resources.py -->\n<resources>\n')
        f.writelines(f'    <item type="id" name="{i}" />\n' for i in sorted(ids))
        f.write("</resources>\n")
    with open(os.path.join(out, "public.xml"), "w", encoding="utf-8") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- written by tools/pin_resources.py -->\n<resources>\n')
        for kind, name in sorted(found, key=lambda k: values[k]):
            f.write(f'    <public type="{kind}" name="{name}" id="0x{values[(kind, name)]:08x}" />\n')
        f.write("</resources>\n")


if __name__ == "__main__":
    main()
