#!/bin/bash
# Starts the Eclipse IDE workbench on the bundles of runtime/target/plugins (build first: mvn -DskipTests install).
# Usage: ./eclipse.sh [workspace-dir]; env: ECLIPSE_VMARGS (extra JVM args), EXTRA_BUNDLES (more bundle jars).
set -e
root=$(cd "$(dirname "$0")" && pwd)
plugins=$root/runtime/target/plugins
workspace=$(realpath -m "${1:-$root/target/workspace}")
config=$workspace-config

java=$(ls -d /usr/lib/jvm/temurin-25-jdk-*/bin/java 2>/dev/null | head -1)
[ -n "$java" ] || java=${JAVA_HOME:+$JAVA_HOME/bin/}java
osgi=$(ls "$plugins"/org.eclipse.osgi-[0-9]*.jar 2>/dev/null | head -1)
launcher=$(ls "$plugins"/org.eclipse.equinox.launcher-[0-9]*.jar 2>/dev/null | head -1)
[ -n "$osgi" ] && [ -n "$launcher" ] || { echo "$plugins is not built: run mvn -DskipTests install" >&2; exit 1; }

bundles=
for jar in "$plugins"/*.jar $EXTRA_BUNDLES; do
  jar=$(realpath "$jar")
  bsn=$(unzip -p "$jar" META-INF/MANIFEST.MF 2>/dev/null | tr -d '\r' | sed -n 's/^Bundle-SymbolicName: *\([^; ]*\).*/\1/p')
  case "$bsn" in
    ''|org.eclipse.osgi|org.eclipse.equinox.launcher) continue ;;
    org.apache.felix.scr|org.eclipse.equinox.common|org.eclipse.equinox.event) start=@2:start ;;
    org.eclipse.core.runtime) start=@start ;;
    *) start= ;;
  esac
  bundles+=${bundles:+,}reference:file:$jar$start
done

rm -rf "$config" && mkdir -p "$config" "$workspace"
printf 'osgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\n' "$bundles" > "$config/config.ini"

# the Equinox launcher (unlike java -jar org.eclipse.osgi) stops the framework and exits when the workbench closes
cmd=("$java" -Dosgi.framework="file:$osgi" $ECLIPSE_VMARGS -jar "$launcher" -configuration "$config"
     -application org.eclipse.ui.ide.workbench -data "$workspace" -consoleLog -nosplash)
[ -n "$DISPLAY" ] || cmd=(xvfb-run -a -s "-screen 0 1400x1000x24" "${cmd[@]}")
set +e
"${cmd[@]}"
