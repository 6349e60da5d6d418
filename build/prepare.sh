#!/usr/bin/env bash
# Build step run by Maven in generate-sources: fetches the Android libraries of build/android-deps.txt,
# unpacks their classes onto the class path, links the resources with Debian's aapt so that every id
# of the committed R.java keeps its value, compiles the libraries' R classes and writes the
# configuration through which Robolectric finds the app.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
work=target/android
pkg=hu.drareto.myozekiandroid
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $work/public/values $work/gen target/classes target/test-classes/com/android/tools

if [ ! $work/libs.done -nt build/android-deps.txt ]; then
  rm -rf $work/lib $work/aar
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>android-deps</artifactId>'
    echo '<version>1</version><dependencies>'
    grep -v '^#' build/android-deps.txt | while read -r coordinate scope; do
      IFS=: read -r group artifact version type <<<"$coordinate"
      echo "<dependency><groupId>$group</groupId><artifactId>$artifact</artifactId><version>$version</version>"
      echo "<type>${type:-aar}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
    echo '</dependencies></project>'
  } >$work/pom.xml
  mvn -q -B -f $work/pom.xml dependency:copy-dependencies -DoutputDirectory=lib
  grep -v '^#' build/android-deps.txt | while read -r coordinate scope; do
    IFS=: read -r group artifact version type <<<"$coordinate"
    classes=target/classes
    [ "$scope" = test ] && classes=target/test-classes
    file=$work/lib/$artifact-$version.${type:-aar}
    if [ "${type:-aar}" = jar ]; then
      unzip -qo "$file" -d $classes
      continue
    fi
    dir=$work/aar/$artifact
    mkdir -p $dir
    unzip -qo "$file" -d $dir
    [ -f $dir/classes.jar ] && unzip -qo $dir/classes.jar -d $classes
    # aapt 10 takes <item type="id"> but not the newer <id> element
    [ -d $dir/res ] && find $dir/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  done
  touch $work/libs.done
fi

# values/public.xml from the committed R.java, so that aapt gives every resource its id there
awk '
  /static final class/ { type = $5 }
  /static final int/ { name = $5; id = $7; sub(/;/, "", id)
    if (type == "style") gsub(/_/, ".", name)
    if (type == "id") print "  <item type=\"id\" name=\"" name "\"/>"
    print "  <public type=\"" type "\" name=\"" name "\" id=\"" id "\"/>" }
  BEGIN { print "<resources>" } END { print "</resources>" }
' src/main/java/hu/drareto/myozekiandroid/R.java >$work/public/values/public.xml

libraryRes=()
for res in $work/aar/*/res; do libraryRes+=(-S "$res"); done
rm -rf $work/gen/*
aapt package -f -m --auto-add-overlay --no-crunch --custom-package $pkg.r -M src/main/AndroidManifest.xml \
  -I $framework -S src/main/res -S $work/public "${libraryRes[@]}" -J $work/gen -F $work/resources.ap_

# The app keeps its committed R; each library package gets an R whose classes extend aapt's
appR=$work/gen/${pkg//.//}/r/R.java
sed -i 's/public static final class/public static class/' $appR
classes=$(grep -o 'public static class [a-z_]*' $appR | awk '{print $4}')
for manifest in $work/aar/*/AndroidManifest.xml; do
  grep -o 'package="[^"]*"' "$manifest" | head -n 1 | cut -d'"' -f2
done | sort -u | while read -r library; do
  mkdir -p $work/gen/${library//.//}
  {
    echo "package $library;"
    echo "public final class R {"
    for class in $classes; do echo "  public static class $class extends $pkg.r.R.$class {}"; done
    echo "}"
  } >$work/gen/${library//.//}/R.java
done
javac -nowarn -d target/classes $(find $work/gen -name R.java)

cat >target/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$top/$work/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=$pkg
android_merged_assets=$top/src/main/assets
EOF
