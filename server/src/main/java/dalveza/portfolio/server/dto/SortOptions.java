/*
 * Carries a sort field name and an ascending flag. The JAXB annotations mark both elements as
 * required. A null field name is written as a nil element, and the Boolean wrapper lets the order
 * be null as well.
 */
package dalveza.portfolio.server.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;

public class SortOptions
    implements Serializable
{
    private static final long serialVersionUID = -5892718643537219966L;
    private String sortFieldName;
    private Boolean sortOrderAscending;

    @XmlElement(nillable=true, required=true)
    public String getSortFieldName()
    {
        return sortFieldName;
    }

    public void setSortFieldName(String sortFieldName)
    {
        this.sortFieldName = sortFieldName;
    }

    @XmlElement(required=true)
    public Boolean getSortOrderAscending()
    {
        return sortOrderAscending;
    }

    public void setSortOrderAscending(Boolean sortOrderAscending)
    {
        this.sortOrderAscending = sortOrderAscending;
    }
}
