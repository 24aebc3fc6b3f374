#!/usr/bin/env python3
"""Pins every resource under src/main/res to the id that src/main/java/com/zaldatia/R.java gives it.

R.java is the app's one R (aapt writes none), so each resource written to res/ must get R.java's id:
this writes res/values/public.xml (one <public> per resource found in res/) and res/values/ids.xml
(one <item type="id"> per id that a layout or menu declares with @+id). Run it after adding or
removing resources: python3 tools/pin_resources.py"""
import os, re, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, "src/main/res")
R_JAVA = os.path.join(ROOT, "src/main/java/com/zaldatia/R.java")
FILE_TYPES = {"drawable", "layout", "anim", "xml", "raw", "menu", "color"}
VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "string-array": "array",
              "integer-array": "array", "array": "array", "attr": "attr"}

def read_r():
    ids, kind = {}, None
    for line in open(R_JAVA, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r"\s*public static final int (\w+) = (\d+);", line)
        if m and kind != "styleable":
            ids.setdefault(kind, {})[m.group(1)] = int(m.group(2))
    return ids

def scan():
    found, declared_ids = set(), set()
    for d in sorted(os.listdir(RES)):
        kind = d.split("-")[0]
        path = os.path.join(RES, d)
        for f in sorted(os.listdir(path)):
            text = open(os.path.join(path, f), encoding="utf-8", errors="replace").read() if f.endswith(".xml") else ""
            if kind in FILE_TYPES:
                found.add((kind, f.split(".")[0]))
            if kind == "values" and f not in ("public.xml", "ids.xml"):
                for tag, name in re.findall(r"<(string-array|integer-array|string|color|dimen|array|attr)\s+name=\"(\w+)\"", text):
                    found.add((VALUE_TAGS[tag], name))
                for t, name in re.findall(r"<item\s+type=\"(\w+)\"\s+name=\"(\w+)\"", text):
                    found.add((t, name))
            declared_ids.update(re.findall(r"@\+id/(\w+)", text))
    return found, declared_ids

def main():
    r = read_r()
    found, declared_ids = scan()
    found |= {("id", i) for i in declared_ids}
    missing = sorted(f"{k}/{n}" for k, n in found if n not in r.get(k, {}) and not (k == "attr" and n.startswith("android:")))
    if missing:
        sys.exit("not in R.java, add them there first: " + ", ".join(missing))
    pub = ['<?xml version="1.0" encoding="utf-8"?>', "<!-- Written by tools/pin_resources.py: each resource keeps its R.java id. -->", "<resources>"]
    for kind, name in sorted(found, key=lambda x: r[x[0]][x[1]]):
        pub.append(f'    <public type="{kind}" name="{name}" id="0x{r[kind][name]:08x}"/>')
    pub.append("</resources>")
    ids = ['<?xml version="1.0" encoding="utf-8"?>', "<!-- Written by tools/pin_resources.py: the ids that layouts and menus declare. -->", "<resources>"]
    ids += [f'    <item type="id" name="{i}"/>' for i in sorted(declared_ids)]
    ids.append("</resources>")
    os.makedirs(os.path.join(RES, "values"), exist_ok=True)
    for name, lines in (("public.xml", pub), ("ids.xml", ids)):
        with open(os.path.join(RES, "values", name), "w", encoding="utf-8") as f:
            f.write("\n".join(lines) + "\n")

main()
