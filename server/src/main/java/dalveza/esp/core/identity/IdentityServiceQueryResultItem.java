/*
 * Holds one identity-service entry as a DN plus a list of name/value attributes, where a name may
 * repeat for multi-valued attributes. The is* checks classify the entry from its objectClass
 * values, and the lookups scan the list in order, so duplicates matter: getAttributeValue and
 * getAttributesAsMap keep the last value, while getValuesForAttributeName returns all of them.
 */
package dalveza.esp.core.identity;

import dalveza.esp.dto.Attribute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This provides the results of an identity service entity
 */
public class IdentityServiceQueryResultItem implements Serializable {

    private static final long serialVersionUID = -4039489113383137218L;

    String dn;
    Collection<Attribute> attributes;

    public String getDn() {
        return dn;
    }


    public void setDn( String iDn ) {
        dn = iDn;
    }


    public boolean isUser() {
        Collection<String> classAttrs = getValuesForAttributeName( "objectClass" );
        if ( classAttrs != null ) {
            // An entry counts as a user when objectClass holds user or person but not computer;
            // for example, the values top, person, user and computer give false. Names and values
            // are matched case-sensitively.
            return ( classAttrs.contains( "user" ) || classAttrs.contains( "person" ) ) && !classAttrs.contains( "computer" );
        }

        return false;
    }


    public boolean isGroup() {
        Collection<String> classAttrs = getValuesForAttributeName( "objectClass" );
        if ( classAttrs != null ) {
            return classAttrs.contains( "group" ) || classAttrs.contains( "posixGroup" );
        }

        return false;
    }


    public boolean isOU() {
        Collection<String> classAttrs = getValuesForAttributeName( "objectClass" );
        if ( classAttrs != null ) {
            return classAttrs.contains( "organizationalUnit" );
        }

        return false;
    }


    public Collection<Attribute> getAttributes() {
        return attributes;
    }


    public Map<String,String> getAttributesAsMap() {
        Map<String,String> map = new HashMap<String,String>();
        if ( attributes != null ) {
            for ( Attribute attr : attributes ) {
                map.put( attr.getName(), attr.getValue() );
            }
        }

        return map;
    }


    public String getAttributeValue( String attributeKey ) {
        String value = null;
        if ( attributes != null ) {
            for ( Attribute attr : attributes ) {
                // Does not stop at the first match, so when the name repeats, the value of the
                // last matching attribute is returned; no match gives null.
                if ( attr.getName().equals( attributeKey ) ) {
                    value = attr.getValue();
                }
            }
        }

        return value;
    }


    /**
     * Never returns null; a missing attribute or a null attribute list gives an empty collection.
     */
    public Collection<String> getValuesForAttributeName( String name ) {
        Collection<String> values = new ArrayList<String>();
        if ( attributes != null ) {
            for ( Attribute attr : attributes ) {
                if ( attr.getName().equals( name ) ) {
                    values.add( attr.getValue() );
                }
            }
        }

        return values;
    }


    public void setAttributes( Collection<Attribute> iAttributes ) {
        attributes = iAttributes;
    }


    /**
     * The list is created lazily, so an item built only through addAttribute starts with an
     * ArrayList, while setAttributes may install any collection, including null.
     */
    public void addAttribute( Attribute attr ) {
        if ( attributes == null ) {
            attributes = new ArrayList<Attribute>();
        }
        attributes.add( attr );
    }


    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        // Writes XML-like text with the DN first, then appends each attribute's own toString after
        // four spaces of indent.
        buf.append( "<!-- LDAP query result encoded as mock-entity -->" );
        buf.append( "<entity>\n" );
        buf.append( "  <attr-list>\n" );
        buf.append( "    <attr defname=\"DN\">" + dn + "</attr>\n" );
        if ( attributes != null ) {
            for ( Attribute attr: attributes ) {
                buf.append( "    " + attr.toString() );
            }
        }
        buf.append( "  </attr-list>\n" );
        buf.append( "/<entity>\n" );

        return buf.toString();
    }
}
