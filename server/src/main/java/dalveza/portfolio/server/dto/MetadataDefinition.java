/*
 * Describes one metadata field: its ids, tag, display names, metadata family, data type,
 * multiplicity, parent id, and embed and edit flags. Callers fill it through the bean accessors
 * and then call isValid. isValid needs the three type fields and a non-empty display name, and for
 * XMP only it also runs the tag through isValidXmpTag. computeCanEmbedValue works out
 * embeddability from the family alone.
 */
package dalveza.portfolio.server.dto;

import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlTransient;

public class MetadataDefinition implements java.io.Serializable
{
    private static final long serialVersionUID = -8499319533446132905L;

    protected String id;
    protected String tag;
    protected String displayName;
    protected MetadataType metadataType;
    protected DataType dataType;
    protected MultiValueType multiValueType;
    protected boolean canEmbed;
    protected String parentId;
    protected boolean isEditable;

    protected Attribute[] displayNames;

    public MetadataDefinition()
    {
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getTag()
    {
        return tag;
    }

    public void setTag(String tag)
    {
        this.tag = tag;
    }

    public Attribute[] getDisplayNames()
    {
        return displayNames;
    }

    public void setDisplayNames(Attribute[] names)
    {
        this.displayNames = names;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public MetadataType getMetadataType()
    {
        return metadataType;
    }

    public void setMetadataType(MetadataType metadataType)
    {
        this.metadataType = metadataType;
    }

    public DataType getDataType()
    {
        return dataType;
    }

    public void setDataType(DataType dataType)
    {
        this.dataType = dataType;
    }

    public MultiValueType getMultiValueType()
    {
        return multiValueType;
    }

    public void setMultiValueType(MultiValueType multiValueType)
    {
        this.multiValueType = multiValueType;
    }

    public String getParentId()
    {
        return parentId;
    }

    public void setParentId(String parentId)
    {
        this.parentId = parentId;
    }

    public boolean getCanEmbed()
    {
        return canEmbed;
    }

    public void setCanEmbed(boolean value)
    {
        this.canEmbed = value;
    }

    public boolean getIsEditable()
    {
        return isEditable;
    }

    public void setIsEditable(boolean value)
    {
        this.isEditable = value;
    }

    /**
     * Works from the metadata type only: true for XMP and false for any other type, including
     * null. It neither reads nor updates the canEmbed field.
     */
    public boolean computeCanEmbedValue()
    {
        return (getMetadataType() == MetadataType.XMP);
    }

    @XmlTransient
    public boolean isValid()
    {
        boolean result = ((null != dataType) && (null != multiValueType) && (null != metadataType) && (null != displayName) && (!displayName.isEmpty()));
        if(result && MetadataType.XMP.equals(metadataType))
        {
            result = isValidXmpTag(tag);
        }
        return result;
    }

    /**
     * Needs at least two colon-separated parts. Each part must start with a letter, an underscore
     * or one of the listed Unicode ranges, then continue with those plus digits, hyphen, dot and
     * further ranges. Example: "dc:title" splits into "dc" and "title", both match, so the result
     * is true. "title", ":x", "dc:" and "dc::x" give false, and "1dc:x" fails because a digit
     * cannot start a part.
     */
    public static boolean isValidXmpTag(String tag)
    {
        if(null == tag)
        {
            return false;
        }
        int colon = tag.indexOf(':');
        // A result of -1 (no colon at all) also lands here, so a bare name with no prefix is
        // rejected.
        if(0 >= colon) // 0 is an empty namespace, not a valid XMP tag.
        {
            return false;
        }
        if(':' == tag.charAt(tag.length() - 1))
        {
            return false;
        }

        String nameStartChar = "A-Za-z_" +
                               "\u00C0-\u00D6\u00D8-\u00F6" +
                               "\u00F8-\u02FF" +
                               "\u0370-\u037D\u037F-\u1FFF" +
                               "\u200C-\u200D" +
                               "\u2070-\u218F\u2C00-\u2FEF" +
                               "\u3001-\uD7FF" +
                               "\uF900-\uFDCF" +
                               "\uFDF0-\uFFFD" ;
        String nameChar = nameStartChar + "\\-.0-9\u00B7\u0300-\u036F\u203F-\u2040";
        String regex = "[" + nameStartChar + "][" + nameChar + "]*";
        Pattern pattern = Pattern.compile(regex);
        // Each pass checks the text from pos up to colon, or the rest of the tag once no colon
        // remains. colon always holds the next separator at or after pos.
        int pos = 0;
        do{
            String part;
            if(-1 == colon)
            {
                part = tag.substring(pos);
            }
            else
            {
                part = tag.substring(pos, colon);
            }
            if(!pattern.matcher(part).matches())
            {
                return false;
            }
            if(colon == -1)
            {
                return true;
            }
            pos = colon + 1;
            colon = tag.indexOf(':', pos);
            // Two adjacent colons, as in "dc::x", would leave an empty part.
            if(pos == colon)
            {
                return false;
            }
        }while(true);
    }
}
