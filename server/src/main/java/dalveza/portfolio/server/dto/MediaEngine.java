/*
 * Describes a media engine: its network address and port, an enabled flag, a filter, a type string
 * and a version, plus capacity and performance figures. The two static methods convert between
 * this object and a generic Entity whose attributes are keyed "dam.media-engine.*". Capacity and
 * performance index are marked @XmlTransient and never pass through the Entity conversion, so they
 * live only in memory.
 */
package dalveza.portfolio.server.dto;

import dalveza.esp.dto.Entity;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

public class MediaEngine implements Serializable  
{
    /**
     * Only one constant, BuiltIn; the type field itself is a free string, not this enum.
     */
    public static enum eType
    {
        BuiltIn
    }

    protected String uuid;
    protected String address;
    protected Integer port;
    protected boolean enabled;
    protected String filter;
    protected String type;
    protected Integer version;
    /**
     * Both default to 0 and are set only through their setters.
     */
    protected int capacity = 0;
    protected int performanceIndex = 0;

    private static final long serialVersionUID = -5262031275660780083L;

    @XmlElement(nillable = true, required = true)
    public String getUuid()
    {
        return uuid;
    }

    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    public Integer getVersion()
    {
        return this.version;
    }

    public void setVersion(Integer version)
    {
        this.version = version;
    }

    @XmlElement(nillable = true, required = true)
    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    @XmlElement(nillable = true, required = true)
    public Integer getPort()
    {
        return port;
    }

    public void setPort(Integer port)
    {
        this.port = port;
    }

    public boolean getEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    @XmlElement(nillable = true, required = true)
    public String getFilter()
    {
        return filter;
    }

    public void setFilter(String filter)
    {
        this.filter = filter;
    }

    @XmlElement(nillable = true, required = true)
    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    @XmlTransient
    public int getCapacity()
    {
        return capacity;
    }

    public void setCapacity(int c)
    {
        this.capacity = c;
    }

    @XmlTransient
    public int getPerformanceIndex()
    {
        return performanceIndex;
    }

    public void setPerformanceIndex(int x)
    {
        this.performanceIndex = x;
    }

    /**
     * Starts from a blank engine and fills each field only when its attribute is present, so a
     * missing attribute leaves null, or false for enabled.
     */
    public static MediaEngine createFromEntity(Entity e)
    {
        dalveza.esp.dto.Attribute a = null;
        MediaEngine me = new MediaEngine();
        me.setUuid( e.getGUID() );
        me.setVersion( e.getVersion() );
        a = e.getAttribute("dam.media-engine.address");
        if (a != null) {
            me.setAddress(a.getValue());
        }
        a = e.getAttribute("dam.media-engine.port");
        if (a != null) {
            // A non-numeric port value makes Integer.valueOf throw NumberFormatException, which
            // leaves this method without a result.
            me.setPort(Integer.valueOf(a.getValue()));
        }
        a = e.getAttribute("dam.media-engine.enabled");
        if (a != null) {
            // Only the exact lowercase "true" enables; "TRUE", "yes" or an empty value all give
            // false.
            me.setEnabled("true".equals(a.getValue()));
        }
        a = e.getAttribute("dam.media-engine.filter");
        if (a != null) {
            me.setFilter(a.getValue());
        }
        a = e.getAttribute("dam.media-engine.type");
        if (a != null) {
            me.setType(a.getValue());
        }
        return me;
    }

    /**
     * Builds an entity of definition "dam.media-engine", copying GUID and version only when set
     * and adding an attribute only for non-null fields.
     */
    public static Entity createEntity(MediaEngine me)
    {
        Entity e = new Entity();

        e.setEntityDef("dam.media-engine");

        if (me.getUuid() != null)
        {
            e.setGUID(me.getUuid());
        }
        if (me.getVersion() != null)
        {
            e.setVersion(me.getVersion());
        }
        if (me.getAddress() != null)
        {
            e.addAttribute(new dalveza.esp.dto.Attribute("dam.media-engine.address", me.getAddress()));
        }

        // Written every time, as "true" or "false", because the flag is a primitive and always has
        // a value.
        e.addAttribute(new dalveza.esp.dto.Attribute("dam.media-engine.enabled", me.getEnabled() ? "true" : "false"));

        if (me.getFilter() != null)
        {
            e.addAttribute(new dalveza.esp.dto.Attribute("dam.media-engine.filter", me.getFilter()));
        }

        // FIXME: Why do we seem to set the address twice?
        if (me.getAddress() != null)
        {
            e.addAttribute(new dalveza.esp.dto.Attribute("dam.media-engine.address", me.getAddress()));
        }
        if (me.getPort() != null)
        {
            // Stored as decimal text, the form createFromEntity parses back.
            e.addAttribute(new dalveza.esp.dto.Attribute("dam.media-engine.port", me.getPort().toString()));
        }

        if (me.getType() != null)
        {
            e.addAttribute(new dalveza.esp.dto.Attribute("dam.media-engine.type", me.getType()));
        }

        return e;
    }
}
