package dalveza.esp.dto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Data object for a domain. Identity is the name plus the version; the entity definitions it
 * carries never take part in equals or hashCode.
 */
public class Domain
    extends DTO
{
    private String name;
    private Integer version;
    /**
     * Stays null until first populated. addEntityDef creates a HashSet, so order is lost and adds
     * equal under EntityDef.equals are dropped. setEntityDefs creates an ArrayList that keeps
     * order and duplicates.
     */
    private Collection<EntityDef> entityDefs;

    /** Empty, no-argument constructor. */
    public Domain(){
    }

    /**
     * Copy constructor.
     * @param that
     */
    public Domain( Domain that) {
        super( that);
        this.name = that.getName();
        if (that.version != null) {
            this.version = new Integer( that.version.intValue());
        }
        Collection<EntityDef> thatsEntDefs = that.getEntityDefsAsCollection();
        if (thatsEntDefs != null) {
            for (EntityDef thatEntDef : thatsEntDefs) {
                // Each definition is copied, so the two domains share no EntityDef instances. The
                // copy's collection is always a HashSet, and an empty source collection leaves the
                // copy's field null.
                addEntityDef( new EntityDef( thatEntDef));
            }
        }
    }

    /**
     * Returns an array of this domain's entity definitions.
     * If we haven't defined any entity definitions, this will
     * be null.
     * @return EntityDef[]
     */
    public EntityDef[] getEntityDefs(){

        EntityDef[] ed;
        if ( null != entityDefs){
            // The array is a new one, so writing to it does not change this domain.
            ed = entityDefs.toArray( new EntityDef[0]);
        } else {
            ed = null;
        }
        return ed;

    }

    /**
     * Gets the EntityDef in this domain with a matching name.  Returns
     * <code>null</code> if not found.
     * @param name
     * @return EntityDef first matching EntityDef found, or <code>null</code>
     * if not found.
     */
    public EntityDef getEntityDefForName( String name) {
        // A null name is rejected outright rather than treated as "not found".
        if (name == null) throw new IllegalArgumentException();

        Collection<EntityDef> entDefs = getEntityDefsAsCollection();
        if (entDefs != null && !entDefs.isEmpty() ) {
            for (EntityDef entityDef : entDefs) {
                if ( entityDef.getName().equals( name)) {
                    return entityDef;
                }
            }
        }
        return null;
    }

    /**
     * Gets the EntityDefs as a Collection.
     * @return EntityDef Collection
     */
    public Collection<EntityDef> getEntityDefsAsCollection(){
        // Returns the live field, not a copy, so changes made by the caller change this domain.
        return entityDefs;
    }

    /**
     * Sets the entity definitions for this domain.  A null array
     * leaves the domain with an empty collection.
     * @param entityDefs
     */
    public void setEntityDefs( EntityDef[] entityDefs){

        if (null != entityDefs){
            // Copying into a new list stops later writes to the caller's array from showing here.
            // The elements themselves are shared.
            this.entityDefs = new ArrayList<EntityDef>( Arrays.asList( entityDefs));
        } else {
            this.entityDefs = new ArrayList<EntityDef>();
        }
    }

    /**
     * Adds an entity definition to the domain.
     * @param ed the new entity definition.
     */
    public void addEntityDef( EntityDef ed){

        if ( null == entityDefs){
            entityDefs = new HashSet<EntityDef>();
        }
        entityDefs.add( ed);

    }

    /**
     * Adds an Collection of EntityDefs to this Domain.
     * @param entityDefs EntityDefs to add
     */
    public void addEntityDefs(Collection<EntityDef> entityDefs) {
        // A null collection is ignored. Each element goes through addEntityDef so the lazy set
        // creation applies.
        if (entityDefs == null) return;
        for (EntityDef ed : entityDefs) {
            addEntityDef( ed);
        }
    }

    /**
     * Returns this domain's name.
     * @return String
     */
    @XmlAttribute
    public String getName(){
        return name;
    }

    /**
     * Sets this domain's name.
     * @param name
     */
    public void setName( String name){

        // Null is allowed. Lengths up to 255 pass; 256 or more throws.
        if (name != null && name.length() > 255) {
            throw new IllegalArgumentException();
        }
        this.name = name;

    }

    /**
     * Returns this domain's version.
     * @return Integer
     */
    @XmlAttribute(required=true)
    public Integer getVersion(){
        return version;
    }

    /**
     * Sets this domain's version.
     * @param version
     */
    public void setVersion( Integer version){
        this.version = version;
    }

    /**
     * Readable description of this domain and its entity definitions.
     * @return String
     */
    @Override
    public String toString() {
        // Output looks like "\nDomain Name=a, Version=2, \n\t<def>, \n\t<def>".
        StringBuffer sb = new StringBuffer();
        sb.append("\n");
        sb.append("Domain Name=");
        sb.append( getName());
        sb.append(", Version=");
        sb.append( getVersion());
        if( entityDefs != null){
            sb.append( ", ");
            Iterator<EntityDef> iter = entityDefs.iterator();
            while ( iter.hasNext()){
                EntityDef ed = iter.next();
                sb.append("\n");
                sb.append("\t");
                sb.append( ed.toString());
                if ( iter.hasNext()){
                    sb.append( ", ");
                }
            }
        }
        sb.append("");
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj) {

        // Also rejects null. Only name and version are compared below, null-safely, so two domains
        // with all fields null are equal.
        if ( !( obj instanceof Domain)){
            return false;
        }
        Domain that = ( Domain)obj;
        if ( this.name == null ){
            if ( null != that.name){
                return false;
            }
        } else {
            if ( that.name == null || !( this.name.equals( that.name))){
                return false;
            }
        }
        if ( this.version == null) {
            if (that.version != null) {
                return false;
            }
        } else {
            if ( that.version == null || !( this.version.equals( that.version))){
                return false;
            }
        }

        return true;

    }

    /**
     * Same as equals().
     */
    public boolean isEquivalentTo( Object that) {
        return this.equals( that);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {

        // Built from the same fields as equals, so equal domains hash alike. Name and version both
        // null give 17; name null and version 3 give 37*17+3 = 632.
        int result = 17;

        if ( this.name != null){
            result = 37*result + this.name.hashCode();
        }
        if ( this.version != null){
            result = 37*result + this.version.hashCode();
        }

        return result;

    }

}
