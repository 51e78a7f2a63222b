#!/usr/bin/env bash
# generate-sources step (run by Maven from the project dir): unpack libraries, run aapt, write BuildConfig.
set -euo pipefail
T=target FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "prepare.sh: needs 'apt-get install aapt android-framework-res'" >&2; exit 1; }
rm -rf $T/aar $T/generated-sources/aapt
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/aapt
res=() pkgs=()
for f in $T/deps/main/* $T/deps/test/*; do
  out=$T/classes; [[ $f == $T/deps/test/* ]] && out=$T/test-classes
  jars=("$f")
  if [[ $f == *.aar ]]; then
    d=$T/aar/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
    jars=("$d"/classes.jar "$d"/libs/*.jar)
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    if compgen -G "$d/res/*/*" >/dev/null; then
      compgen -G "$d/res/values*/*.xml" >/dev/null && sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"[[:space:]]*\/>/d' "$d"/res/values*/*.xml
      res+=(-S "$d/res")
    fi
  fi
  for j in "${jars[@]}"; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
done
rm -rf $T/classes/META-INF/versions $T/test-classes/META-INF/versions
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vxE '|cy\.com\.taxi\.limassol\.driver' | sort -u | paste -sd:)
[ -d src/main/res ] && res=(-S src/main/res "${res[@]}")
aapt package -f -m --auto-add-overlay -I $FW -M src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages "$extra" -J $T/generated-sources/aapt -F $T/resources.ap_
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/generated-sources/aapt -name R.java)

esc() { local v=${1//\\/\\\\}; v=${v//\"/\\\"}; printf '%s' "${v//\$/\\\$}"; }
d=$T/generated-sources/buildconfig/cy/com/taxi/limassol/driver
mkdir -p $d
cat > $d/BuildConfig.kt.tmp <<EOF
package cy.com.taxi.limassol.driver

object BuildConfig {
    const val APPLICATION_ID = "cy.com.taxi.limassol.driver"
    const val FIREBASE_APP_ID = "$(esc "${FIREBASE_APP_ID:-}")"
    const val FIREBASE_API_KEY = "$(esc "${FIREBASE_API_KEY:-}")"
    const val FIREBASE_PROJECT_ID = "$(esc "${FIREBASE_PROJECT_ID:-}")"
    const val FIREBASE_MESSAGING_SENDER_ID = "$(esc "${FIREBASE_MESSAGING_SENDER_ID:-}")"
}
EOF
mv $d/BuildConfig.kt.tmp $d/BuildConfig.kt
