/*
 * Names one attribute that an entity definition allows, and keeps a link back to that definition.
 * The link is left out of XML and of equality, so definitions with the same name match whichever
 * entity definition holds them.
 */
package dalveza.esp.dto;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Definition of an attribute that entities of its entity definition may carry. Identity is the
 * name; the owning entity definition never takes part in equals or hashCode.
 */
public class AttributeDef extends DTO {
	private String name;

	/**
	 * the entity definition to which this attribute definition is attached
	 */
	private EntityDef entityDef;

	public AttributeDef() {}

	@XmlAttribute
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Left out of XML binding, so marshalling does not write the link back to the owning
	 * EntityDef, which itself lists this definition.
	 */
	@XmlTransient
	public EntityDef getEntityDef() {
		return entityDef;
	}
	public void setEntityDef(EntityDef entityDef) {
		this.entityDef = entityDef;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AttributeDef)) {
			return false;
		}
		AttributeDef that = (AttributeDef) obj;
		return this.name == null ? that.name == null : this.name.equals(that.name);
	}

	@Override
	public int hashCode() {
		int result = 17;
		if(this.name != null) {
			result = 37 * result + this.name.hashCode();
		}
		return result;
	}
}
