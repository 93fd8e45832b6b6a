#!/usr/bin/env bash
# Maven'ın target/aar'a kopyaladığı AAR'ları açar: sınıfları target/classes'a girer, kaynakları
# uygulamanınkilerle Debian'ın aapt'si ile bağlanır. Çıktı: her paketin R.java'sı
# (target/generated-sources/r) ve Robolectric'in okuduğu kaynak apk'si (target/app.ap_).
set -euo pipefail
kok=$(cd "$(dirname "$0")/../.." && pwd)
t=$kok/target
gen=$t/generated-sources/r
rm -rf "$t/aar-acik" "$gen"
mkdir -p "$t/aar-acik" "$gen" "$t/classes"
paketler=()
kaynaklar=()
for aar in "$t"/aar/*.aar; do
    d=$t/aar-acik/$(basename "$aar" .aar)
    mkdir -p "$d"
    (cd "$d" && jar xf "$aar")
    if [ -f "$d/classes.jar" ]; then (cd "$t/classes" && jar xf "$d/classes.jar"); fi
    [ -d "$d/res" ] || continue
    # Bu aapt <id name="x"/> biçimini tanımaz; <item type="id" .../> bekler.
    if [ -d "$d/res/values" ]; then
        sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$d"/res/values/*.xml
    fi
    paketler+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    kaynaklar+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay \
    -M "$kok/src/main/AndroidManifest.xml" -S "$kok/src/main/res" "${kaynaklar[@]}" \
    --extra-packages "$(IFS=:; echo "${paketler[*]}")" \
    -A "$kok/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$t/app.ap_"
# Uygulamanın R'si depoda duruyor; public.xml aynı numaraları verir.
rm -f "$gen/com/galtavia/app/R.java"
