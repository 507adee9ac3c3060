#!/usr/bin/env bash
# Fails when an id in the hand-written R.java is missing or different in the R.java aapt generated.
set -eu
ids() { perl -ne 'if (/class (\w+) \{/) { $c = $1 } elsif (/int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);/) { my $v = $2; print "$c.$1 ", ($v =~ /^0x/ ? hex($v) : $v), "\n" }' "$1" | sort; }
hand=$(ids src/main/java/com/velnenor/musicslideshow/R.java)
packed=$(ids "$1")
[ -n "$hand" ] && [ -n "$packed" ] || { echo "no resource ids read"; exit 1; }
missing=$(comm -23 <(echo "$hand") <(echo "$packed"))
if [ -n "$missing" ]; then echo "resource ids differ from R.java:"; echo "$missing"; exit 1; fi
