# Sourced by the HTTP test scripts: check NAME EXPECTED ACTUAL counts a pass when ACTUAL holds
# EXPECTED; report prints the counts and fails when a check failed. soap URL NAMESPACE OPERATION BODY
# posts one SOAP call. rsa_encrypt MODULUS_HEX EXPONENT TEXT prints TEXT encrypted with that public
# key (RSA, PKCS#1 v1.5), base64, as clients send passwords.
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
rsa_encrypt() {
  printf 'asn1=SEQUENCE:k\n[k]\nn=INTEGER:0x%s\ne=INTEGER:%s\n' "$1" "$2" > run/test-key.conf
  openssl asn1parse -genconf run/test-key.conf -out run/test-key.der -noout
  openssl rsa -pubin -RSAPublicKey_in -inform DER -in run/test-key.der -out run/test-key.pem 2> /dev/null
  printf '%s' "$3" | openssl pkeyutl -encrypt -pubin -inkey run/test-key.pem | base64 -w0
}
