package dalveza.esp.core.identity;

/**
 * Shared string constants for the identity code: LDAP attribute and object class names, entity and
 * attribute definition names, and JNDI and Kerberos property keys.
 */
public class IdentityConstants
{
    public static final String EXCEPTION_UNKNOWNIDENTITYSERVICE          = "UnknownIdentityService";

    public static final String LDAPATTR_DISTINGUISHEDNAME                = "distinguishedName";
    public static final String LDAPATTR_CN                               = "cn";
    public static final String LDAPATTR_OBJECTCLASS                      = "objectClass";
    public static final String LDAPATTR_NAME                             = "name";
    public static final String LDAPATTR_MAIL                             = "mail";
    public static final String LDAPATTR_AD_ACCOUNTNAME                   = "sAMAccountName";
    public static final String LDAPATTR_MEMBEROF                         = "memberOf";
    public static final String LDAPATTR_MEMBER                           = "member";
    public static final String LDAPATTR_USERPRINCIPALNAME                = "userPrincipalName";  //user@realm 
    public static final String LDAPATTR_GROUPTYPE                        = "groupType";
    public static final String LDAPATTR_UID                              = "uid";
    public static final String LDAPATTR_APPLEGUID                        = "apple-generateduid";
    public static final String LDAPATTR_MEMBERUID                        = "memberUid";
    // Attribute optionally containing group members' GUIDs.
    public static final String LDAPATTR_APPLEMEMBERGUID                  = "apple-group-memberguid";
    public static final String LDAPATTR_APPLENESTEDGROUP                 = "apple-group-nestedgroup";
    public static final String LDAPATTR_APPLE_GROUP_NAME                 = "apple-group-realname";

    // records how the object is authenticated (basic vs. Kerberos)
    public static final String LDAPATTR_AUTHAUTHORITY                    = "authAuthority";

    // The name of the attribute for email address on these user objects:
    public static final String LDAPATTR_APPLEMAILATTRIBUTE               = "apple-user-mailattribute";

    //  this attribute in the LDAP server root DSE is the incoming point of entry
    //  in LDAP infrastructure - meaning a list of things that teach you entry points
    //  to the ldap tree 
    public static final String LDAPATTR_NAMINGCONTEXTS           = "namingContexts";

    //  the name of the default entry point into the tree, if one is defined
    public static final String LDAPATTR_DEFAULTNAMINGCONTEXT     = "defaultNamingContext";

    // what is the serviceName or kerberos realm for this server or domain
    public static final String LDAPATTR_LDAPSERVICENAME          = "ldapServiceName";
    // what is the <objectGUID>@<realmName> for this object
    public static final String LDAPATTR_KRB5NAME                 = "krbName";
    // this says whether you can connect with kerberos SASL
    public static final String LDAPATTR_SUPPORTEDSASLMECHANISMS  = "supportedSASLMechanisms";
    /**
     * These two differ only in letter case. They are kept as separate constants for the OD and AD
     * service types, and Java string comparison treats them as distinct keys.
     */
    public static final String LDAPATTR_DNSHOSTNAME_OD  = "dNSHostName";
    public static final String LDAPATTR_DNSHOSTNAME_AD  = "dnsHostName";
    
    /**
     * Values compared against the objectClass attribute of directory entries.
     */
    public static final String LDAP_OBJECTCLASS_USER              = "user";
    public static final String LDAP_OBJECTCLASS_PERSON            = "person";
    public static final String LDAP_OBJECTCLASS_COMPUTER          = "computer";
    public static final String LDAP_OBJECTCLASS_GROUP             = "group";            // AD
    public static final String LDAP_OBJECTCLASS_POSIXGROUP        = "posixGroup";       // OD
    public static final String LDAP_OBJECTCLASS_ORGANIZATIONALUNIT= "organizationalUnit";


    /**
     * Attribute definition names under the "esp.user" prefix.
     */
    public static final String USER_EMAIL_ATTR_DEF            = "esp.user.email";
    public static final String USER_SHORTHAME_ATTR_DEF        = "esp.user.shortname";
    public static final String USER_FULLNAME_ATTR_DEF         = "esp.user.fullname";

    /**
     * Suffixes are appended to an entity definition name to form an attribute definition name. For
     * example, "dam.user" + ".identSvcUuid" gives USER_IDENTSVCUUID_ATTR_DEF.
     */
    public static final String USER_IDENTSVCUUID_ATTR_SUFFIX  = ".identSvcUuid";
    public static final String USER_LDAPSOURCEDN_ATTR_SUFFIX  = ".ldapSourceDN";
    public static final String USER_FROMLDAP_ATTR_SUFFIX      = ".fromLdap";
    public static final String USER_USESSSO_ATTR_SUFFIX       = ".usesSSO";
    public static final String USER_SSOPRINCIPAL_ATTR_SUFFIX  = ".ssoPrincipal";

    /**
     * Each attribute constant below equals USER_ENTITY_DEF plus the matching suffix above. Change
     * both sides together or they stop agreeing.
     */
    public static final String USER_ENTITY_DEF                = "dam.user";
    public static final String USER_IDENTSVCUUID_ATTR_DEF     = "dam.user.identSvcUuid";
    public static final String USER_LDAPSOURCEDN_ATTR_DEF     = "dam.user.ldapSourceDN";
    public static final String USER_FROMLDAP_ATTR_DEF         = "dam.user.fromLdap";
    public static final String USER_USESSSO_ATTR_DEF          = "dam.user.usesSSO";
    public static final String USER_SSOPRINCIPAL_ATTR_DEF     = "dam.user.ssoPrincipal";


    /**
     * Names of the two supported directory service types.
     */
    public static final String LDAP_SERVICETYPE_ACTIVEDIRECTORY  = "ActiveDirectory";
    public static final String LDAP_SERVICETYPE_OPENDIRECTORY    = "OpenDirectory";

    /**
     * Bind mechanism names. "simple" is the plain LDAP bind; the other two are SASL mechanism
     * names.
     */
    public static final String LDAP_AUTHTYPE_SIMPLE       = "simple";
    public static final String LDAP_AUTHTYPE_CRAM_MD5     = "CRAM-MD5";
    public static final String LDAP_AUTHTYPE_DIGEST_MD5   = "DIGEST-MD5";

    // JNDI environment keys and values.
    public static final String JNDI_LDAP_CONTEXT_FACTORY  = "com.sun.jndi.ldap.LdapCtxFactory";
    /**
     * JNDI values: "follow" is a setting for referral handling and "ssl" is a setting for the
     * security protocol.
     */
    public static final String JNDI_LDAP_REFFERAL_FOLLOW  = "follow";
    public static final String JNDI_LDAP_PROTOCOL_SSL     = "ssl";
    /**
     * JNDI environment key that names the SocketFactory class used for LDAP connections.
     */
    public static final String JNDI_LDAP_ENV_SOCKET_FACTORY   = "java.naming.ldap.factory.socket";
    public static final String JNDI_LDAP_ENV_SASL_REALM   = "java.naming.security.sasl.realm";
    
    // Kerberos system properties
    public static final String JAAS_KRB5_KDC= "java.security.krb5.kdc";
    /**
     * The KDC and realm properties are used as a pair; Java's Kerberos support expects both to be
     * set or neither.
     */
    public static final String JAAS_KRB5_REALM= "java.security.krb5.realm";
}
