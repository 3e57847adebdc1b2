#!/bin/sh
# Unpacks the AAR dependencies, puts their classes on the class path, and has Debian's aapt build R
# (for the app and the libraries' packages) and the resource table that Robolectric reads.
set -e
T=target
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
S=""; P="android.support.v4"
for f in $T/aars/*.aar; do
  d=$T/aar/$(basename $f .aar)
  if [ ! -f $d.done ]; then
    rm -rf $d; mkdir -p $d; unzip -q -o $f -d $d
    case $(basename $f) in androidx.*) out=$T/test-classes;; *) out=$T/classes;; esac
    [ -f $d/classes.jar ] && { unzip -q -o $d/classes.jar -d $out -x 'META-INF/*' || [ $? = 11 ]; }
    touch $d.done
  fi
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
    S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
A=""; [ -d src/main/assets ] && A="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S $A \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r --extra-packages $P -F $T/resources.ap_
