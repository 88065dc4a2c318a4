/*
 * A tree node holding a string value, its own id, a parent id and a list of children that starts
 * empty. The two static helpers walk the tree recursively: one flattens it, the other keeps its
 * shape as nested lists.
 */
package dalveza.portfolio.server.dto;

import java.util.ArrayList;
import java.util.List;

public class NestedValue implements java.io.Serializable
{
    /* For serialization compliance */
    private static final long serialVersionUID = 8726980085051471251L;

    protected String nvid;
    protected String parentId;
    protected String value;

    protected List<NestedValue> children = new ArrayList<NestedValue>();

    public NestedValue()
    {
    }

    public NestedValue(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    /**
     * Walks the tree in pre-order: A with children B (which holds C) and D yields [A, B, C, D].
     * Null values are kept.
     */
    public static List<String> getAllValueStringsForNestedValue(NestedValue nv)
    {
        List<String> valueStrings = new ArrayList<String>();
        valueStrings.add(nv.value);
        for(NestedValue child : nv.children)
        {
            valueStrings.addAll(NestedValue.getAllValueStringsForNestedValue(child));
        }
        return valueStrings;
    }

    /**
     * Each value is followed by a sublist of its children only when it has any. So A(B(C)), D
     * becomes [A, [B, [C]], D].
     */
    public static List<Object> getNestedValueListForPlist(List<NestedValue> nvs)
    {
        List<Object> nvList = new ArrayList<Object>();
        for(NestedValue nv : nvs)
        {
            nvList.add(nv.getValue());
            if(nv.getChildren().size() > 0)
            {
                nvList.add(NestedValue.getNestedValueListForPlist(nv.getChildren()));
            }
        }
        return nvList;
    }

    public List<NestedValue> getChildren()
    {
        return children;
    }

    public void setChildren(List<NestedValue> children)
    {
        this.children = children;
    }

    public String getId() {
        return nvid;
    }

    public void setId(String nvid) {
       this.nvid = nvid;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
