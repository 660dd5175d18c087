#!/usr/bin/env bash
# Makes every AAR in the dependency closure usable as a plain jar:
#  1. installs the tiny build extension (components.xml only) that maps type aar -> extension jar, on classpath
#  2. collects the dependency graph (dependency:tree does not download artifacts)
#  3. downloads each AAR (helper pom, no transitives) and puts its classes.jar beside it as <a>-<v>.jar
set -euo pipefail
cd "$(dirname "$0")/.."
MVN="mvn -B -q"
W=target/bootstrap; rm -rf "$W"; mkdir -p "$W"
# (run outside the project: its pom needs the extension that is installed below)
REPO=$(cd "$W" && mvn -B -q help:evaluate -Dexpression=settings.localRepository -DforceStdout 2>/dev/null | sed "s/\x1b\[[0-9;]*m//g" || echo "$HOME/.m2/repository")
# 1. the extension
(cd build-ext && jar cf "../$W/aar-as-jar.jar" META-INF)
(cd "$W" && $MVN install:install-file -Dfile=aar-as-jar.jar -DgroupId=local.build -DartifactId=aar-as-jar -Dversion=1.0 -Dpackaging=jar -DgeneratePom=true)
# 2. graph (collection only)
$MVN dependency:tree -DoutputFile="$PWD/$W/tree.txt" -DoutputType=text
grep -oE '[a-zA-Z0-9_.-]+:[a-zA-Z0-9_.-]+:(jar|aar):[^:]+:(compile|runtime|test|provided)' "$W/tree.txt" \
  | awk -F: '{print $1":"$2":"$4}' | sort -u > "$W/coords.txt"
# keep those whose POM says packaging aar
: > "$W/aars.txt"
while IFS=: read -r g a v; do
  pom="$REPO/${g//.//}/$a/$v/$a-$v.pom"
  [ -f "$pom" ] && grep -q '<packaging>aar</packaging>' "$pom" && echo "$g:$a:$v" >> "$W/aars.txt"
done < "$W/coords.txt"
echo "AARs in closure: $(wc -l < "$W/aars.txt")"
# 3. download the .aar files (no transitives), then classes.jar -> <a>-<v>.jar
{
  echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion><groupId>local.build</groupId><artifactId>aar-fetch</artifactId><version>1</version><packaging>pom</packaging><dependencies>'
  while IFS=: read -r g a v; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < "$W/aars.txt"
  echo '</dependencies></project>'
} > "$W/pom.xml"
$MVN -f "$W/pom.xml" dependency:resolve
n=0
while IFS=: read -r g a v; do
  d="$REPO/${g//.//}/$a/$v"; aar="$d/$a-$v.aar"; jarf="$d/$a-$v.jar"
  if [ ! -f "$jarf" ] || [ "$aar" -nt "$jarf" ]; then
    if unzip -l "$aar" classes.jar >/dev/null 2>&1; then unzip -p "$aar" classes.jar > "$jarf.tmp" && mv "$jarf.tmp" "$jarf"
    else (cd "$W" && rm -rf empty && mkdir -p empty && jar cf "$jarf" -C empty .); fi
    n=$((n+1))
  fi
done < "$W/aars.txt"
echo "classes.jar installed for $n AARs"
