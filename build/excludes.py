#!/usr/bin/env python3
"""Rewrites the compiler excludes in pom.xml.
  excludes.py set FILE...   : the list becomes these paths (sorted, one a line)
  excludes.py show          : prints the list
  excludes.py merge OURS THEIRS : pom.xml's list becomes the paths in both lists (the list only shrinks)"""
import re, sys
POM = 'pom.xml'
def read(text):
    m = re.search(r'<excludes>(.*?)</excludes>', text, re.S)
    return [x for x in re.findall(r'<exclude>(.*?)</exclude>', m.group(1))]
def write(text, paths):
    body = ''.join(f'            <exclude>{p}</exclude>\n' for p in sorted(set(paths)))
    return re.sub(r'<excludes>.*?</excludes>', '<excludes>\n' + body + '          </excludes>', text, flags=re.S)
t = open(POM).read()
if sys.argv[1] == 'show':
    print('\n'.join(read(t)))
elif sys.argv[1] == 'set':
    open(POM, 'w').write(write(t, sys.argv[2:]))
elif sys.argv[1] == 'merge':
    a = set(read(open(sys.argv[2]).read())); b = set(read(open(sys.argv[3]).read()))
    open(POM, 'w').write(write(t, a & b))
