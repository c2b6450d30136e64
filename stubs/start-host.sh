#!/bin/bash
# Starts the stand-in host program (not the real host) with the plug-ins, for example
#   stubs/start-host.sh --design stubs/designs/architecture.json
# It registers stubs/browser.sh as the desktop's http handler, so the plug-ins' Desktop.browse
# works, runs in a D-Bus session, and under Xvfb when there is no display.
set -e
cd "$(dirname "$0")/.."
export XDG_DATA_HOME="$PWD/target/xdg/data" XDG_CONFIG_HOME="$PWD/target/xdg/config" XDG_CURRENT_DESKTOP=GNOME
mkdir -p "$XDG_DATA_HOME/applications" "$XDG_CONFIG_HOME"
printf '[Desktop Entry]\nType=Application\nName=Stand-in browser\nExec=%s %%u\nMimeType=x-scheme-handler/http;\n' \
	"$PWD/stubs/browser.sh" > "$XDG_DATA_HOME/applications/standin-browser.desktop"
printf '[Default Applications]\nx-scheme-handler/http=standin-browser.desktop\n' > "$XDG_CONFIG_HOME/mimeapps.list"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
run=(java -cp "target/classes:$(cat target/classpath.txt)" standin.host.StandInHost "$@")
if [ -z "$DISPLAY" ]; then run=(xvfb-run -a "${run[@]}"); fi
exec dbus-run-session -- "${run[@]}"
