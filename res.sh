#!/usr/bin/env bash
# Called by the pom: unpacks the AARs that Maven resolved (their classes into target/classes, the
# test ones into target/test-aar-classes), links their resources with src/main/res through aapt v1
# into target/pckaiteki.ap_ and writes an R.java for each library package to target/r.
# Args: framework-res.apk, the compile AARs, the test AARs (space-separated paths).
set -e
fw=$1
res=()
pkgs=()
rm -rf target/aar target/r target/test-aar-classes
mkdir -p target/aar target/classes target/r target/test-aar-classes
for aar in $2; do
    d=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
    if [ -d "$d/res" ]; then
        # aapt v1 knows no short <id name="x"/> tag.
        find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$d/res")
    fi
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
    # androidx.fragment's R.java is checked in.
    [ "$pkg" = androidx.fragment ] || pkgs+=("$pkg")
done
for aar in $3; do
    unzip -p "$aar" classes.jar > target/test-aar.jar
    unzip -qo target/test-aar.jar -d target/test-aar-classes
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$fw" -F target/pckaiteki.ap_ -J target/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own R.java is checked in.
rm -rf target/r/com/garvotix
