#!/usr/bin/env bash
# Starts an Eclipse workbench with the QXLiveView plug-in and the stand-ins of stubs/ (builds them first).
# Usage: releng/start-workbench.sh [workspace folder]
# The stand-ins' settings: qx.chipType (the current chip) and qx.peripheralsDefPath (the peripheral definitions).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
run=$root/target/workbench
workspace=${1:-$run/workspace}

mvn -q -B -f "$root/releng/pom.xml" package
rm -rf "$run/plugins" "$run/configuration"
mkdir -p "$run/plugins" "$run/configuration"
mvn -q -B -N -f "$root/releng/pom.xml" dependency:copy-dependencies -DincludeScope=runtime \
	-DoutputDirectory="$run/plugins"
cp "$root"/releng/batik-css/target/org.apache.batik.css-*.jar "$root"/stubs/target/QXLiveView.stubs-*.jar \
	"$root"/target/QXLiveView-*-SNAPSHOT.jar "$run/plugins/"

cd "$run/plugins"
rm -f junit-*.jar opentest4j-*.jar apiguardian-*.jar
# a jar without an OSGi manifest is replaced by the bundle that Tycho's wrapAsBundle made of it
for jar in *.jar; do
	if ! unzip -p "$jar" META-INF/MANIFEST.MF | grep Bundle-SymbolicName >/dev/null; then
		rm "$jar"
		find ~/.m2/repository -name "${jar%.jar}-wrapped.jar" -exec cp {} . \;
	fi
done

framework=$(ls "$run"/plugins/org.eclipse.osgi-*.jar)
launcher=$(ls "$run"/plugins/org.eclipse.equinox.launcher-*.jar)
bundles=()
for jar in "$run"/plugins/*.jar; do
	case $(basename "$jar") in
	org.eclipse.osgi-*|org.eclipse.equinox.launcher-*) ;;
	org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) bundles+=("reference:file:$jar@2:start") ;;
	org.eclipse.core.runtime-*) bundles+=("reference:file:$jar@4:start") ;;
	*) bundles+=("reference:file:$jar") ;;
	esac
done
cat > "$run/configuration/config.ini" <<INI
osgi.framework=file:$framework
osgi.bundles=$(IFS=,; echo "${bundles[*]}")
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
INI

exec java -Dqx.chipType="${QX_CHIP_TYPE:-STM32F407}" -Dqx.peripheralsDefPath="$root/peripherals/" \
	-jar "$launcher" -install "$run" -configuration "$run/configuration" -data "$workspace" -clean -consoleLog
