package dalveza.esp.core.identity;

import java.util.Collection;

public class IdentityUtils {

    /**
     * replaces common xml/html encoded characters with their unescaped counterparts
     *
     * @param value The identity-service value which may contain escape character sequences
     *
     * @return the value without escape sequences encoded
     */
    public static String replaceCommonXmlEscapes( String value ) {
        // Only &amp;, &gt; and &lt; are handled; a null value throws NullPointerException.
        return value
            .replaceAll( "&amp;", "&" )
            .replaceAll( "&gt;", ">" )
            .replaceAll( "&lt;", "<" );
    }


    public static String replaceWithXmlEscapeChars( String value ) {
        // & is replaced first so the & of the generated &gt; and &lt; is not escaped again.
        return value
            .replaceAll( "&", "&amp;" )
            .replaceAll( ">", "&gt;" )
            .replaceAll( "<", "&lt;" );
    }

    /**
     * Uses sAMAccountName when present, else the only uid. With several uids it takes the one
     * whose DN starts with "uid=<value>,", else null. Null or non-user items give null.
     */
    public static String getLdapUserItemShortName( IdentityServiceQueryResultItem item ) {

        String shortName = null;

        if ( ( null == item ) || ( !item.isUser() ) ) {
            return null;
        }

        shortName = item.getAttributeValue( "sAMAccountName" );
        if ( shortName == null ) {
            Collection<String> uids = item.getValuesForAttributeName( "uid" );
            if ( ( null == uids ) || ( uids.size() == 0 ) ) {
                return null;
            } else {
                if ( uids.size() == 1 ) {
                    shortName = uids.iterator().next();
                } else {
                    // with several uids, pick the one the DN starts with
                    String dn = item.getDn();
                    for ( String uid : uids ) {
                        String dnStart = "uid=" + uid + ",";
                        if ( dn.startsWith( dnStart ) ) {
                            shortName = uid;
                            break;
                        }
                    }
                }
            }
        }

        return shortName;
    }
}
