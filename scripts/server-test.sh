#!/bin/bash
# Starts the server with scripts/start.sh, waits until CoreServiceLifecycleServlet reports the started
# state, logs in as the local administrator through the Core SOAP service (SystemFacade), lists the
# domains (DomainFacade), checks the asset SOAP service's WSDL and the media engine's thumbnail, runs scripts/web-test.sh and scripts/admin-test.sh, and stops the server. Exits non-zero on any failure.
cd "$(dirname "$0")/.."
URL=http://127.0.0.1:8090
LOG=run/start.log
mkdir -p run
bash scripts/start.sh > "$LOG" 2>&1 &
trap 'bash scripts/stop.sh > /dev/null 2>&1' EXIT

for i in $(seq 1 300); do
  state=$(curl -s "$URL/CoreServiceLifecycleServlet")
  [ "$state" = "[[started]]" ] && break
  sleep 1
done
echo "CoreServiceLifecycleServlet: $state"
[ "$state" = "[[started]]" ] || { tail -50 "$LOG"; exit 1; }

soap() {
  curl -s -H 'Content-Type: text/xml' --data @- "$URL/services/Core" <<SOAP_EOF
<e:Envelope xmlns:e="http://schemas.xmlsoap.org/soap/envelope/" xmlns:c="http://dalveza.com/service/core"><e:Body>$1</e:Body></e:Envelope>
SOAP_EOF
}
CREDS='<attributes name="credentials.esp.user.name" value="administrator"/><attributes name="credentials.esp.group.name" value="esp.default.all-users"/>'
# The administrator's password as the insert-domain script stores it.
login=$(soap "<c:login><arg0>$CREDS<attributes name=\"credentials.esp.password\" value=\"5f933566e6a228758725650790720349\"/></arg0><arg1><isActive>true</isActive><machineIP>127.0.0.1</machineIP><machineUUID>6F2D8F3C-2B8E-4C59-9D0A-1B2C3D4E5F60</machineUUID></arg1></c:login>")
LOGIN_ID=$(echo "$login" | sed -n 's/.*<return>\([0-9A-F-]*\)<\/return>.*/\1/p')
echo "login: ${LOGIN_ID:-$login}"
[ -n "$LOGIN_ID" ] || exit 1
domains=$(soap "<c:getDomains><arg0>$CREDS<attributes name=\"credentials.esp.loginID\" value=\"$LOGIN_ID\"/></arg0><arg1><item>esp.core</item></arg1></c:getDomains>")
echo "$domains" | grep -q '<item name="esp.core"' || { echo "getDomains: $domains"; exit 1; }
echo "getDomains: esp.core with $(echo "$domains" | grep -o '<entityDefs name=' | wc -l) entity definitions"
# The portfolio side is deployed too: its asset SOAP service publishes its WSDL.
curl -s "$URL/AssetService?wsdl" | grep -q 'AssetSEIService' || { echo "AssetService WSDL missing"; exit 1; }
echo "AssetService: WSDL published"
# The built-in media engine beside the server (port 40372) makes thumbnails: engine_thumbnail FILE SIZE
# [ATTRIBUTES] asks it for FILE's thumbnail within SIZE pixels into run/engine-test-thumbnail.jpg.
engine_thumbnail() {
  curl -s -F action=processFile -F "path=$PWD/$1" --form-string "components=<components transId=\"1\" \
path=\"$PWD/$1\"><comp name=\"thumbnail\" type=\"derivative\" format=\"JPEG\" $3 max-dimension-x=\"$2\" \
max-dimension-y=\"$2\"/></components>" http://127.0.0.1:40372/portfolio-media-processor/MediaProcessor/ -o run/engine-test.out
  # The answer per component: its name, its length and its bytes, each of the first two on a line.
  name=$(head -1 run/engine-test.out); length=$(sed -n 2p run/engine-test.out)
  tail -c +$((${#name} + ${#length} + 3)) run/engine-test.out | head -c "${length:-0}" > run/engine-test-thumbnail.jpg
}
# a picture
convert -size 320x240 gradient:orange-blue run/engine-test.jpg
engine_thumbnail run/engine-test.jpg 64
[ "$name" = thumbnail ] && [ "$(identify -format %wx%h run/engine-test-thumbnail.jpg)" = 64x48 ] \
  || { echo "media engine: no thumbnail"; exit 1; }
echo "media engine: thumbnail 64x48"
# An EPS two inches by one, which Ghostscript renders at 56 dpi to fit 112 pixels: the thumbnail keeps that resolution.
printf '%%!PS-Adobe-3.0 EPSF-3.0\n%%%%BoundingBox: 0 0 144 72\n%%%%EndComments\n0 0 144 72 rectfill showpage\n' > run/engine-test.eps
engine_thumbnail run/engine-test.eps 112 'save-metadata="false"'
[ "$(identify -format '%wx%h %x' run/engine-test-thumbnail.jpg)" = "112x56 56" ] || { echo "media engine: EPS thumbnail not at 56 dpi"; exit 1; }
echo "media engine: EPS thumbnail 112x56 at 56 dpi"
# The main web app's endpoints, one test a job group.
bash scripts/web-test.sh || exit 1
# The admin web app's services, one test a job group (it stops and starts the server last).
bash scripts/admin-test.sh || exit 1
echo "server-test: 1 passed, 0 failed"
