# Run by `mvn test` (phase initialize, in the project directory). 1) If libs.txt changed: fetch it with one Maven
# call on a throwaway pom, no transitives; unpack all classes into target/classes. 2) aapt: R classes, resource apk.
set -euo pipefail
T=target A=target/aar L=src/build/libs.txt
if ! cmp -s $L $A/libs.txt; then
  rm -rf $A $T/classes $T/maven-status
  mkdir -p $A $T/classes
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>0</version><dependencies>'
    grep '^[^#]' $L | while IFS=: read g a v t; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-aar}</type>
<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
    echo '</dependencies></project>'; } > $A/pom.xml
  mvn -q -f $A/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy-dependencies -Dmdep.prependGroupId -DoutputDirectory=.
  for f in $A/*.jar; do unzip -qo $f -d $T/classes; done
  for f in $A/*.aar; do
    d=${f%.aar}
    unzip -qo $f -d $d
    # aapt v1 reads no '<id name=".."/>' and knows no attribute newer than API 29 (androidx.core's android:lStar)
    [ ! -d $d/res ] || find $d/res -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $T/classes; done
  done
  cp $L $A/libs.txt
fi
S=() P=
for d in $A/*/; do
  [ ! -d $d/res ] || S+=(-S $d/res)
  [ ! -s $d/R.txt ] || P+=:$(grep -om1 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
done
[ ! -d src/main/assets ] || S+=(-A src/main/assets)
# the app's manifest plus the activity createComposeRule() launches
rm -rf $T/r
mkdir -p $T/r $T/test-manifest
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>#' \
  src/main/AndroidManifest.xml > $T/test-manifest/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/test-manifest/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/r --extra-packages ${P#:} -F $T/moliya.ap_
javac --release 17 -d $T/classes $(find $T/r -name '*.java')
