"""Copies a library's res/ folder in a form that Debian's aapt (v1) links: the rewrites below
undo aapt2-only forms. Usage: aapt1-res.py <res dir> <output dir>"""
import os
import re
import sys

src, out = sys.argv[1], sys.argv[2]
newest_api = 29  # the framework that aapt links against

def api_level(folder):
    m = re.search(r'-v(\d+)(-|$)', folder)
    return int(m.group(1)) if m else 0

os.makedirs(out, exist_ok=True)
macros = {}
for folder in os.listdir(src):
    if folder.startswith('values'):
        for name in os.listdir(os.path.join(src, folder)):
            text = open(os.path.join(src, folder, name), encoding='utf-8').read()
            for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                macros[m.group(1)] = m.group(2).strip()

def inline_macros(text):
    while '@macro/' in text:
        text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
    return text

for folder in os.listdir(src):
    if api_level(folder) > newest_api:
        continue
    os.makedirs(os.path.join(out, folder), exist_ok=True)
    for name in os.listdir(os.path.join(src, folder)):
        path = os.path.join(src, folder, name)
        if not name.endswith('.xml'):
            with open(path, 'rb') as f, open(os.path.join(out, folder, name), 'wb') as g:
                g.write(f.read())
            continue
        text = inline_macros(open(path, encoding='utf-8').read())
        if folder.startswith('values'):
            text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<attr format="[^"]*" (name="android:)', r'<attr \1', text)
            text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
            text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                          r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
        else:
            text = text.replace('="@id/', '="@+id/')
        with open(os.path.join(out, folder, name), 'w', encoding='utf-8') as g:
            g.write(text)
