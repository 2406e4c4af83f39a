#!/usr/bin/env bash
# Makes R.java for the app, the cast framework and every library with res (Debian's aapt v1) and the
# resource apk target/app.ap_.
set -euo pipefail
base=$1; aars=$2
args=(); pkgs=(com.google.android.gms.cast.framework)
for dir in "$aars"/*/; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
out="$base/target/generated-sources/aapt"
rm -rf "$out"; mkdir -p "$out"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$out" -F "$base/target/app.ap_"
