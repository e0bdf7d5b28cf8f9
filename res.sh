#!/bin/bash
# Links the app's resources with those of its AARs (target/aar) into R and target/app.ap_ with
# Debian's aapt, and unpacks the AARs' classes into target/classes.
set -e
cd "$(dirname "$0")/target"
mkdir -p gen classes
res=() packages=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d classes
  if [ -d "$dir/res" ]; then
    # aapt 10 takes no <id name="..."/> shorthand
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -J gen -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F app.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
