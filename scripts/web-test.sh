#!/bin/bash
# HTTP tests of the main web app against a started server (scripts/server-test.sh runs them): the asset
# SOAP service through the address its WSDL publishes, the REST API with curl, file transfer, the
# web-service URL resolver, the Swagger listing, the login page and the vault form. The server is
# unlicensed, so each asset job's test begins behind the licence gate: the logins answer NotSerialized,
# and each job group then answers the session fault for a session the gate did not give.
# Prints "web-test: N passed, M failed"; exits non-zero on a failure.
cd "$(dirname "$0")/.."
URL=${URL:-http://127.0.0.1:8090}
API=$URL/api/v1
. scripts/http-test-lib.sh

wsdl=$(curl -s "$URL/AssetService?wsdl")
ASSET=$(echo "$wsdl" | sed -n 's/.*soap:address location="\([^"]*\)".*/\1/p')
check "WSDL publishes the asset service" "/AssetService" "$ASSET"
check "WSDL addresses follow clientLocation" 'location="http://client.example:9999/AssetService"' \
  "$(curl -s "$URL/AssetService?wsdl&clientLocation=http://client.example:9999")"
asset() { soap "$ASSET" http://portfolio.dalveza/service/asset "$@"; }

check "resolver: asset service path" "/AssetService" "$(curl -s "$URL/getwebserviceurl?name=AssetService")"
check "resolver: unknown name" "UnknownServiceName" "$(curl -s "$URL/getwebserviceurl?name=NoSuchService")"
check "resolver: no name" "ServiceNameRequired" "$(curl -s "$URL/getwebserviceurl")"

# Sessions and key: the password is sent RSA-encrypted with the server's public key.
check "SOAP RSA key" "<modulusBase16>" "$(asset getRSAPublicEncryptionKey)"
key=$(curl -s "$API/auth/public-key")
PASSWORD=$(rsa_encrypt "$(echo "$key" | sed 's/.*"modulusBase16":"\([0-9a-f]*\)".*/\1/')" \
  "$(echo "$key" | sed 's/.*"exponent":"\([0-9]*\)".*/\1/')" 'any password')
check "SOAP login behind the licence gate" ">NotSerialized</faultCode>" "$(asset login "<userName>administrator</userName><encryptedPassword>$PASSWORD</encryptedPassword>")"
check "REST login behind the licence gate" '{"faultCode":"NotSerialized"' \
  "$(curl -s -H 'Content-Type: application/json' -d "{\"userName\":\"administrator\",\"encryptedPassword\":\"$PASSWORD\"}" "$API/auth/login")"

# Each SOAP job group with the session the gate refused: catalogs, server facts and jobs answer the
# session fault; those that name a catalog (watch folders, assets, fields, galleries) look the
# catalog up first and answer that it is unknown.
S="<sessionId>no-session</sessionId>"
for op in getCatalogs getServerFeatures getJobIDs; do
  check "SOAP $op: session fault" ">InvalidCredentials</faultCode>" "$(asset $op "$S")"
done
for op in getWatchFolders getAssets getFieldDefinitions getGalleries; do
  check "SOAP $op: unknown catalog" ">ItemNotFound</faultCode>" "$(asset $op "$S<catalogId>X</catalogId>")"
done

# REST job groups: the session fault (401), an unknown catalog (404), bad JSON (400), CORS headers.
for path in catalog/ catalog/permissions catalog/X/asset/Y/_original job/J/_status server/_features \
    server/getCatalogChangeStatus netpublish-admin/site report/netpublish-usage user; do
  check "REST $path: session fault" '401 {"faultCode":"InvalidCredentials"' "$(curl -s -w '%{http_code} ' -o run/web-test.out "$API/$path?session=no-session"; cat run/web-test.out)"
done
for path in catalog/X/asset/Y/thumbnail catalog/X/galleries/ catalog/X/field_definition; do
  check "REST $path: unknown catalog" '404 {"faultCode":"ItemNotFound","message":"catalog X not found"}' "$(curl -s -w '%{http_code} ' -o run/web-test.out "$API/$path?session=no-session"; cat run/web-test.out)"
done
check "REST bad JSON" "400" "$(curl -s -o /dev/null -w '%{http_code}' -H 'Content-Type: application/json' -d '{bad' "$API/auth/login")"
check "REST CORS headers" "Access-Control-Allow-Origin: *" "$(curl -s -D - -o /dev/null "$API/auth/public-key")"
check "Swagger listing" '"path":"/v1"' "$(curl -s "$URL/api/api-docs")"
check "Swagger API declaration" '"path":"/v1/auth/login"' "$(curl -s "$URL/api/api-docs/v1")"

# File transfer: an upload without its action and session fields is refused.
check "upload without action" "400" "$(curl -s -o /dev/null -w '%{http_code}' -F filename=a.txt -F file=@README.md "$URL/FileTransfer/upload")"

# Login page and vault form: the administrator's login (not licence-gated) sets the session cookie.
check "login page" 'name="passwordHashed"' "$(curl -s "$URL/login")"
check "bad login" "Sorry, bad login" "$(curl -s -d username=administrator -d passwordHashed=bad "$URL/login")"
check "vault without session" "Location: $URL/login?ref=/vault" "$(curl -s -D - -o /dev/null "$URL/vault" | tr -d '\r')"
SID=$(curl -s -D - -o /dev/null -d username=administrator -d passwordHashed=5f933566e6a228758725650790720349 "$URL/login?ref=/vault" \
  | tr -d '\r' | sed -n 's/^Set-Cookie: sid=\([^;]*\);.*/\1/p')
check "vault form" 'name="path"' "$(curl -s -b "sid=$SID" "$URL/vault")"
check "vault post" "TODO: Ingest /tmp/x" "$(curl -s -b "sid=$SID" -d path=/tmp/x "$URL/vault")"

# Single sign-on: the page under /sso/ (it loads /sso/ without a session), and /sso/ itself, which
# answers the unlicensed server's refusal before any Kerberos exchange.
check "sso page" 'src="/sso/"' "$(curl -s "$URL/sso/index.html")"
check "sso page: request id" 'function getId() { return "42"; }' "$(curl -s "$URL/sso/index.html?id=42")"
check "sso refused unlicensed" '{"error":' "$(curl -s "$URL/sso/")"

report web-test
