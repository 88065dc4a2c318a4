# Sourced by the HTTP test scripts: check NAME EXPECTED ACTUAL counts a pass when ACTUAL holds
# EXPECTED; report prints the counts and fails when a check failed. soap URL NAMESPACE OPERATION BODY
# posts one SOAP call.
passed=0; failed=0
check() {
  if [[ "$3" == *"$2"* ]]; then passed=$((passed + 1)); else failed=$((failed + 1)); echo "FAIL $1: expected '$2' in: ${3:0:400}"; fi
}
report() {
  echo "$1: $passed passed, $failed failed"
  [ "$failed" = 0 ]
}
soap() {
  curl -s -H 'Content-Type: text/xml' "$1" --data "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:s=\"$2\"><e:Body><s:$3>$4</s:$3></e:Body></e:Envelope>"
}
