#!/bin/bash
# Stand-in web browser (not a real browser): the default http handler that start-host.sh registers.
# It logs the URL it is sent, fetches it from the stand-in server and logs the page it gets.
# The "#" of the page's client-side route is sent percent-encoded, so the server sees the whole route.
log="$(dirname "$0")/../target/browser.log"
echo "Stand-in browser: $1" | tee -a "$log"
curl -s "${1//#/%23}" | tee -a "$log"
echo >> "$log"
