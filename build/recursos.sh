#!/usr/bin/env bash
# Lo que el build de Android hace y Maven no: saca las clases de los AAR, arma R y el APK
# de recursos con aapt (recursos propios, los del anfitrión de stubs/ y los de los AAR)
# y crea el certificado del servidor de stubs/ para los nombres de stubs/hosts.
set -euo pipefail
T=target
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=(); pk=()
for f in "$T"/aar/test/*.aar; do
  n=$(basename "$f" .aar); d="$T/aar-x/$n"
  unzip -qo "$f" -d "$d"
  out="$T/test-classes"; [ -f "$T/aar/main/$n.aar" ] && out="$T/classes"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*'
  done
  # aapt 1 no conoce android:lStar ni la forma corta <id name=".."/>.
  if [ "$out" = "$T/classes" ] && [ -n "$(find "$d/res" -type f 2>/dev/null)" ]; then
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
    pk+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S stubs/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pk[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

if [ ! -f "$T/stubs-trust.p12" ]; then
  san=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' stubs/hosts)
  keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs \
    -ext "SAN=$san" -keystore "$T/stubs-key.p12" -storetype PKCS12 -storepass stubs123 -keypass stubs123
  keytool -exportcert -alias stubs -keystore "$T/stubs-key.p12" -storepass stubs123 -file "$T/stubs.cer"
  keytool -importcert -noprompt -alias stubs -file "$T/stubs.cer" -keystore "$T/stubs-trust.p12" \
    -storetype PKCS12 -storepass stubs123
fi
