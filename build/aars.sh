#!/usr/bin/env bash
# Maven puts no AAR on a class path: this step fetches every Android library (AAR) that the build
# uses, installs its classes.jar into the local repository as the library's jar, and leaves its
# res/ and AndroidManifest.xml under target/aars/ for build/resources.sh. Run it before mvn.
set -euo pipefail
cd "$(dirname "$0")/.."
repo="$HOME/.m2/repository"
mkdir -p target
mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree -DoutputFile=target/tree.txt
# Every g:a:v of the tree that is an AAR: typed aar, or a jar whose POM is an aar and has no
# -android variant in the tree (Kotlin multiplatform roots have a real jar).
grep -oE '[A-Za-z0-9._-]+:[A-Za-z0-9._-]+:(jar|aar):[^: ]+' target/tree.txt | grep -v '^ru.obrizo:' |
  sort -u | awk -F: '!($1":"$2 in n) || $3 == "jar" { n[$1":"$2] = $0 } END { for (k in n) print n[k] }' |
  sort > target/nodes.txt   # one node per g:a, the jar-typed one where there is one
: > target/aar-list.txt
while IFS=: read -r g a t v; do
  pom="$repo/${g//.//}/$a/$v/$a-$v.pom"
  if [ "$t" = aar ] || { grep -q '<packaging>aar</packaging>' "$pom" && ! grep -q ":$a-android:" target/nodes.txt; }; then
    echo "$g:$a:$v" >> target/aar-list.txt
  fi
done < target/nodes.txt
sort -u -o target/aar-list.txt target/aar-list.txt
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>b</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
  while IFS=: read -r g a v; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < target/aar-list.txt
  echo '</dependencies></project>'
} > target/aar-pom.xml
mvn -B -q -f target/aar-pom.xml dependency:resolve
rm -rf target/aars && mkdir -p target/aars
while IFS=: read -r g a v; do
  dir="$repo/${g//.//}/$a/$v"
  out="target/aars/$g-$a"
  mkdir -p "$out"
  unzip -q -o "$dir/$a-$v.aar" 'classes.jar' 'res/*' AndroidManifest.xml -d "$out" 2>/dev/null || true
  [ -f "$dir/$a-$v.jar" ] || cp "$out/classes.jar" "$dir/$a-$v.jar"
  rm -f "$out/classes.jar"
done < target/aar-list.txt
echo "aars: $(wc -l < target/aar-list.txt) libraries"
