#!/bin/bash
# Installs Debian's slapd and MIT Kerberos KDC if needed, then creates and starts the test directory
# of the identity tests on this machine (settings in config/directory.properties): an LDAP tree with
# users in ou=people and a group of them, and a Kerberos realm with the same users and a service
# principal whose key is in a keytab. What exists is kept and what is stopped is started; when the
# settings or this script change, the directory is made anew. The daemons are started directly.
set -e
cd "$(dirname "$0")/.."
. config/directory.properties
D=$DIRECTORY_DIR
export KRB5_CONFIG=$D/krb5.conf KRB5_KDC_PROFILE=$D/kdc.conf

# a live process (not a zombie) has the pid in the file
running() { [ -f "$1" ] && grep -qs '^State:\s*[^Z]' "/proc/$(cat "$1")/status"; }

PACKAGES="slapd ldap-utils libsasl2-modules krb5-kdc krb5-admin-server"
if dpkg-query -W -f='${db:Status-Status}\n' $PACKAGES 2>&1 | grep -qvx installed; then
  debconf-set-selections <<EOF
slapd slapd/no_configuration boolean true
krb5-config krb5-config/default_realm string $KRB5_REALM
krb5-config krb5-config/kerberos_servers string $LDAP_HOST
krb5-config krb5-config/admin_server string $LDAP_HOST
EOF
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $PACKAGES >/dev/null
fi

# settings or script changed: stop and drop the old directory
if [ -d "$D" ] && ! cat config/directory.properties scripts/directory.sh | cmp -s - "$D/settings"; then
  for p in "$D/slapd.pid" "$D/krb5kdc.pid"; do running "$p" && kill "$(cat "$p")"; done
  sleep 1
  rm -rf "$D"
fi

if [ ! -d "$D/slapd.d" ]; then
  mkdir -p "$D/slapd.d" "$D/ldap-data"
  # Passwords are kept in clear so that slapd can answer CRAM-MD5 binds by short user name, as Open
  # Directory does; the authz-regexp maps a SASL name to its entry in ou=people.
  slapadd -n0 -F "$D/slapd.d" <<EOF
dn: cn=config
objectClass: olcGlobal
cn: config
olcPidFile: $D/slapd.pid
olcAuthzRegexp: {0}"uid=([^,]+),.*cn=auth" "uid=\$1,ou=people,$LDAP_BASE_DN"

dn: cn=module{0},cn=config
objectClass: olcModuleList
cn: module{0}
olcModulePath: /usr/lib/ldap
olcModuleLoad: back_mdb

dn: cn=schema,cn=config
objectClass: olcSchemaConfig
cn: schema

include: file:///etc/ldap/schema/core.ldif

include: file:///etc/ldap/schema/cosine.ldif

include: file:///etc/ldap/schema/inetorgperson.ldif

# Active Directory's classes 'group' and 'computer', which the identity queries' filters name
dn: cn=adclasses,cn=schema,cn=config
objectClass: olcSchemaConfig
cn: adclasses
olcObjectClasses: ( 1.2.840.113556.1.5.8 NAME 'group' SUP top AUXILIARY MAY member )
olcObjectClasses: ( 1.2.840.113556.1.3.30 NAME 'computer' SUP top AUXILIARY )

dn: olcDatabase={1}mdb,cn=config
objectClass: olcDatabaseConfig
objectClass: olcMdbConfig
olcDatabase: {1}mdb
olcDbDirectory: $D/ldap-data
olcSuffix: $LDAP_BASE_DN
olcRootDN: $LDAP_ADMIN_DN
olcRootPW: $LDAP_ADMIN_PASSWORD
olcAccess: {0}to attrs=userPassword by self write by anonymous auth by * none
olcAccess: {1}to * by * read
EOF
  DC=${LDAP_BASE_DN#dc=}
  {
    printf 'dn: %s\nobjectClass: dcObject\nobjectClass: organization\ndc: %s\no: %s\n\n' "$LDAP_BASE_DN" "${DC%%,*}" "${DC%%,*}"
    printf 'dn: ou=people,%s\nobjectClass: organizationalUnit\nou: people\n\n' "$LDAP_BASE_DN"
    printf 'dn: ou=groups,%s\nobjectClass: organizationalUnit\nou: groups\n\n' "$LDAP_BASE_DN"
    printf 'dn: cn=%s,ou=groups,%s\nobjectClass: groupOfNames\nobjectClass: group\ncn: %s\n' \
      "$DIRECTORY_GROUP" "$LDAP_BASE_DN" "$DIRECTORY_GROUP"
    for u in ${DIRECTORY_USERS//,/ }; do printf 'member: uid=%s,ou=people,%s\n' "$u" "$LDAP_BASE_DN"; done
    for u in ${DIRECTORY_USERS//,/ }; do
      printf '\ndn: uid=%s,ou=people,%s\nobjectClass: person\nobjectClass: organizationalPerson\n' "$u" "$LDAP_BASE_DN"
      printf 'objectClass: inetOrgPerson\nuid: %s\ncn: %s\nsn: %s\n' "$u" "$u" "$u"
      printf 'mail: %s@%s\nuserPassword: %s\n' "$u" "${KRB5_REALM,,}" "$DIRECTORY_USER_PASSWORD"
    done
  } | slapadd -n1 -F "$D/slapd.d" -q
fi

if [ ! -f "$D/krb5/principal" ]; then
  mkdir -p "$D/krb5"
  cat > "$D/krb5.conf" <<EOF
[libdefaults]
 default_realm = $KRB5_REALM
[realms]
 $KRB5_REALM = {
  kdc = $LDAP_HOST
  admin_server = $LDAP_HOST
 }
EOF
  cat > "$D/kdc.conf" <<EOF
[kdcdefaults]
 kdc_ports = 88
 kdc_tcp_ports = 88
[realms]
 $KRB5_REALM = {
  database_name = $D/krb5/principal
  key_stash_file = $D/krb5/stash
 }
[logging]
 kdc = FILE:$D/krb5kdc.log
EOF
  kdb5_util create -s -r "$KRB5_REALM" -P "$(head -c 24 /dev/urandom | base64)" >/dev/null
  for u in ${DIRECTORY_USERS//,/ }; do
    kadmin.local -r "$KRB5_REALM" -q "addprinc -clearpolicy -pw $DIRECTORY_USER_PASSWORD $u" >/dev/null
  done
  kadmin.local -r "$KRB5_REALM" -q "addprinc -clearpolicy -randkey $KRB5_SERVICE_PRINCIPAL" >/dev/null
  kadmin.local -r "$KRB5_REALM" -q "ktadd -k $KRB5_KEYTAB $KRB5_SERVICE_PRINCIPAL" >/dev/null
fi
cat config/directory.properties scripts/directory.sh > "$D/settings"

# (re)start whichever daemon is not running, until both answer
for i in $(seq 1 30); do
  running "$D/slapd.pid" || slapd -F "$D/slapd.d" -h "ldap://$LDAP_HOST:$LDAP_PORT/" || true
  running "$D/krb5kdc.pid" || krb5kdc -P "$D/krb5kdc.pid" || true
  ldapsearch -x -H "ldap://$LDAP_HOST:$LDAP_PORT/" -b "$LDAP_BASE_DN" -s base >/dev/null 2>&1 &&
    (: </dev/tcp/$LDAP_HOST/88) 2>/dev/null && exit 0
  sleep 1
done
echo "directory.sh: slapd ($LDAP_HOST:$LDAP_PORT) or the KDC ($LDAP_HOST:88) does not answer" >&2
exit 1
