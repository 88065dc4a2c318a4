/*
 * Links a field definition to a metadata definition in one direction, extract or embed, with an
 * integer priority that defaults to 0. isValid requires both ids to be non-empty and a type to be
 * set. makeKey turns the id pair and the direction into a string identity.
 */
package dalveza.portfolio.server.dto;

public class MetadataMapping implements java.io.Serializable
{
    private static final long serialVersionUID = 5588663193595255601L;

    private String fieldDefinitionId;
    private String metadataDefinitionId;
    private MetadataMappingType type;
    private int priority = 0;

    public MetadataMapping()
    {
    }

    /**
     * Builds a new instance through the setters rather than Object.clone. The id strings are
     * shared references.
     */
    @Override
    public MetadataMapping clone()
    {
        MetadataMapping result = new MetadataMapping();

        result.setFieldDefinitionId(this.fieldDefinitionId);
        result.setMetadataDefinitionId(this.metadataDefinitionId);
        result.setType(getType());
        result.setPriority(getPriority());

        return result;
    }

    /**
     * Example: field "f1", metadata "m2" and type embed give "f1;m2;embed". Priority is left out,
     * so mappings that differ only in priority share a key. A null field id or type throws
     * NullPointerException.
     */
    public String makeKey()
    {
        StringBuilder sb = new StringBuilder(this.fieldDefinitionId);
        sb.append(";");
        sb.append(this.metadataDefinitionId);
        sb.append(";");
        sb.append(this.type.toString());
        return sb.toString();
    }

    public String getFieldDefinitionId()
    {
        return fieldDefinitionId;
    }

    public void setFieldDefinitionId(String id)
    {
        this.fieldDefinitionId = id;
    }

    public String getMetadataDefinitionId()
    {
        return metadataDefinitionId;
    }

    public void setMetadataDefinitionId(String id)
    {
        this.metadataDefinitionId = id;
    }

    public MetadataMappingType getType()
    {
        return type;
    }

    public void setType(MetadataMappingType type)
    {
        this.type = type;
    }

    public int getPriority()
    {
        return priority;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public boolean isValid()
    {
        return ((null != this.fieldDefinitionId) && (!this.fieldDefinitionId.isEmpty()) &&
                (null != this.metadataDefinitionId) && (!this.metadataDefinitionId.isEmpty()) &&
                (null != this.type));
    }

}
