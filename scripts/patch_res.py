#!/usr/bin/env python3
"""Patches the unpacked copies of AAR resources (under the build folder, never the app's own) so
that Debian's aapt 10 accepts them, and the R.java it writes so that AndroidX finds what it reads.

  patch_res.py RES_DIR     rewrites the AAR's res files in place
  patch_res.py --r GEN     adds R.styleable.ColorStateListItem_android_lStar where it is missing
"""
import os, re, sys

def patch_values(text):
    text = re.sub(r'<macro\b[^>]*>.*?</macro>', '', text, flags=re.S)
    text = re.sub(r'<macro\b[^>]*/>', '', text)
    # <id name="x"/> → <item type="id" name="x"/>
    text = re.sub(r'<id\s+name=("[^"]*")\s*/>', r'<item type="id" name=\1/>', text)
    text = re.sub(r'<id\s+name=("[^"]*")\s*>\s*</id>', r'<item type="id" name=\1/>', text)
    # a format on a framework attr is refused
    text = re.sub(r'<attr\b[^>]*name="android:[^>]*>', lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), text)
    # API 31 attributes and colours that framework-res 10 does not know
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
    text = re.sub(r'@android:color/system_[a-z_0-9]+', '#FF808080', text)
    text = re.sub(r'<item name="android:[a-zA-Z]*(lStar)">[^<]*</item>', '', text)
    # aapt 10 refuses fractions as dimens: a fixed size stands in (30% of a 56dp button ≈ 17dp)
    text = re.sub(r'<dimen name="([^"]+)">([-0-9.]+)%</dimen>',
                  lambda m: '<dimen name="%s">%ddp</dimen>' % (m.group(1), round(float(m.group(2)) * 0.56)), text)
    return text

def patch_xml(text):
    text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
    text = re.sub(r'@android:color/system_[a-z_0-9]+', '#FF808080', text)
    # forward references: let aapt create the id where it is first named
    text = text.replace('"@id/', '"@+id/')
    return text

def macros_of(res):
    """aapt 10 has no <macro>: their values are put where @macro/ names them."""
    found = {}
    for dirpath, _, files in os.walk(res):
        for f in files:
            if f.endswith('.xml') and os.path.basename(dirpath).startswith('values'):
                text = open(os.path.join(dirpath, f), encoding='utf-8').read()
                for m in re.finditer(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', text, flags=re.S):
                    found[m.group(1)] = m.group(2).strip()
    for _ in range(5):
        for k, v in found.items():
            found[k] = re.sub(r'@macro/([\w.]+)', lambda m: found.get(m.group(1), m.group(0)), v)
    return found

def patch_res(res):
    macros = macros_of(res)
    for dirpath, _, files in os.walk(res):
        for f in files:
            if not f.endswith('.xml'):
                continue
            p = os.path.join(dirpath, f)
            text = open(p, encoding='utf-8').read()
            new = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
            new = patch_values(new) if os.path.basename(dirpath).startswith('values') else patch_xml(new)
            if new != text:
                open(p, 'w', encoding='utf-8').write(new)

def patch_r(gen):
    for dirpath, _, files in os.walk(gen):
        if 'R.java' not in files:
            continue
        p = os.path.join(dirpath, 'R.java')
        text = open(p, encoding='utf-8').read()
        if 'ColorStateListItem_lStar' in text and 'ColorStateListItem_android_lStar' not in text:
            # The framework attr was dropped from the styleable; read the library's own lStar there.
            text = re.sub(r'(\n(\s*)public static (final )?int ColorStateListItem_lStar\s*=\s*(\d+);)',
                          r'\1\n\2public static \3int ColorStateListItem_android_lStar=\4;', text)
            open(p, 'w', encoding='utf-8').write(text)

if __name__ == '__main__':
    if sys.argv[1] == '--r':
        patch_r(sys.argv[2])
    else:
        patch_res(sys.argv[1])
