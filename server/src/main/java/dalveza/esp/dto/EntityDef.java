/*
 * Describes one kind of entity and limits its name and parent name to 255 characters. Its own
 * attribute and relation definitions sit in lists that may be null. Definitions inherited from
 * ancestors are gathered into hash sets through the addInherited methods, so repeated merges add
 * no duplicates under AttributeDef and RelationDef equality. Lookups by name search only the own
 * lists, never the inherited sets.
 */
package dalveza.esp.dto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Definition of a kind of entity: its name, the name of the definition it inherits from, and its
 * own attribute and relation definitions. The inherited definitions are filled in by the
 * persistor on request and are not stored. Identity is the name alone.
 */
public class EntityDef extends DTO {
	private String name;
	private String parentDef;
	/**
	 * Null until set or added; the array setters below always leave a list, even when given a null
	 * array.
	 */
	private Collection<AttributeDef> attributeDefs;
	private Collection<RelationDef> relationDefs;

	/**
	 * Sets, so filling them in again for the same definition adds nothing. They are not mapped.
	 */
	private Collection<AttributeDef> inheritedAttributeDefs;
	private Collection<RelationDef> inheritedRelationDefs;

	public EntityDef() {}

	/**
	 * The copy gets its own collections. Relation definitions are copied; attribute definitions
	 * are shared with the original.
	 */
	public EntityDef(EntityDef that) {
		super(that);
		this.name = that.name;
		this.parentDef = that.parentDef;
		if (that.attributeDefs != null) {
			// The list is new but holds the same AttributeDef objects, so renaming one through the
			// copy renames it in the original too.
			this.attributeDefs = new ArrayList<AttributeDef>(that.attributeDefs);
		}
		if (that.relationDefs != null) {
			this.relationDefs = new ArrayList<RelationDef>();
			for (RelationDef rd : that.relationDefs) {
				this.relationDefs.add(new RelationDef(rd));
			}
		}
		// The inherited sets are rebuilt through the add methods, which skip a null source, so a
		// copy of a definition without them keeps them null.
		addInheritedAttributeDefs(that.inheritedAttributeDefs);
		addInheritedRelationDefs(that.inheritedRelationDefs);
	}

	@XmlAttribute
	public String getName() {
		return name;
	}
	public void setName(String name) {
		// A name of exactly 255 characters passes; one of 256 throws, and the old name is kept.
		if(name != null && name.length() > 255) {
			throw new IllegalArgumentException("IllegalArgumentException: EntityDef's name field cannot be longer than 255");
		}
		this.name = name;
	}

	/**
	 * The name of the entity definition this one inherits from, or null for a root definition.
	 */
	@XmlAttribute
	public String getParentDef() {
		return parentDef;
	}
	public void setParentDef(String parentDef) {
		if(parentDef != null && parentDef.length() > 255) {
			throw new IllegalArgumentException("IllegalArgumentException: EntityDef's parentDef field cannot be longer than 255");
		}
		this.parentDef = parentDef;
	}

	/**
	 * Null until attribute definitions are set or added.
	 */
	public AttributeDef[] getAttributeDefs() {
		// Unlike getRelationDefs, this returns null rather than an empty array when nothing was
		// ever set.
		return attributeDefs == null ? null : attributeDefs.toArray(new AttributeDef[0]);
	}
	/**
	 * Replaces the attribute definitions; a null array leaves an empty collection.
	 */
	public void setAttributeDefs(AttributeDef[] attributeDefs) {
		this.attributeDefs = new ArrayList<AttributeDef>();
		if (attributeDefs != null) {
			this.attributeDefs.addAll(Arrays.asList(attributeDefs));
		}
	}
	/**
	 * The live collection of this definition's own attribute definitions, or null.
	 */
	public Collection<AttributeDef> getAttributeDefsAsCollection() {
		return attributeDefs;
	}
	public void addAttributeDef(AttributeDef ad) {
		if (attributeDefs == null) {
			attributeDefs = new ArrayList<AttributeDef>();
		}
		attributeDefs.add(ad);
	}

	/**
	 * Null for an unknown name; a null name is rejected.
	 */
	public AttributeDef getAttributeDef(String name) {
		if (name == null) throw new IllegalArgumentException();
		if (attributeDefs != null) {
			for (AttributeDef ad : attributeDefs) {
				// Returns the first definition with exactly this name, case included; definitions
				// whose name is null are skipped.
				if (name.equals(ad.getName())) {
					return ad;
				}
			}
		}
		return null;
	}
	public AttributeDef getAttributeDefForName(String name) {
		// The same lookup as getAttributeDef, null check included.
		return getAttributeDef(name);
	}

	/**
	 * Never null; an empty array when there are no relation definitions.
	 */
	public RelationDef[] getRelationDefs() {
		return relationDefs == null ? new RelationDef[0] : relationDefs.toArray(new RelationDef[0]);
	}
	/**
	 * Replaces the relation definitions; a null array leaves an empty collection.
	 */
	public void setRelationDefs(RelationDef[] relationDefs) {
		this.relationDefs = new ArrayList<RelationDef>();
		if (relationDefs != null) {
			this.relationDefs.addAll(Arrays.asList(relationDefs));
		}
	}
	/**
	 * The live collection of this definition's own relation definitions, or null.
	 */
	public Collection<RelationDef> getRelationDefsAsCollection() {
		return relationDefs;
	}
	public void addRelationDef(RelationDef rd) {
		if (relationDefs == null) {
			relationDefs = new ArrayList<RelationDef>();
		}
		relationDefs.add(rd);
	}
	/**
	 * Each element must be a RelationDef, else ClassCastException. A null collection is ignored.
	 */
	public void addRelationDefs(Collection<RelationDef> rds) {
		if (rds == null) return;
		for (RelationDef rd : rds) {
			addRelationDef(rd);
		}
	}

	/**
	 * The first relation definition with the given name, or null; a null name is rejected.
	 */
	public RelationDef getRelationDefForName(String name) {
		if (name == null) throw new IllegalArgumentException();
		// A null target means any target, so this returns the first definition with the name,
		// whatever entity definition it points to.
		return getRelationDef(name, null);
	}
	/**
	 * The relation definition with the given name and, unless targetEntityDefName is null, that
	 * target; null if there is none.
	 */
	public RelationDef getRelationDef(String name, String targetEntityDefName) {
		if (relationDefs != null) {
			for (RelationDef rd : relationDefs) {
				// For a definition named owner that targets Person, getRelationDef("owner",
				// "Person") and getRelationDef("owner", null) both find it, while
				// getRelationDef("owner", "Group") does not.
				if (rd.getRelationName() != null && rd.getRelationName().equals(name)
						&& (targetEntityDefName == null || targetEntityDefName.equals(rd.getTargetEntityDefName()))) {
					return rd;
				}
			}
		}
		return null;
	}

	/**
	 * The attribute definitions this definition inherits from its ancestors, or null.
	 */
	@XmlElement
	public Collection<AttributeDef> getInheritedAttributeDefs() {
		return inheritedAttributeDefs;
	}
	/**
	 * A null collection is ignored.
	 */
	public void addInheritedAttributeDefs(Collection<AttributeDef> ads) {
		if (ads == null) return;
		if (inheritedAttributeDefs == null) {
			// A HashSet keeps one entry per name, as AttributeDef equality is on name only, so two
			// ancestors defining the same attribute name leave a single entry.
			inheritedAttributeDefs = new HashSet<AttributeDef>();
		}
		inheritedAttributeDefs.addAll(ads);
	}

	/**
	 * The relation definitions this definition inherits from its ancestors, or null.
	 */
	@XmlElement
	public Collection<RelationDef> getInheritedRelationDefs() {
		return inheritedRelationDefs;
	}
	/**
	 * A null collection is ignored.
	 */
	public void addInheritedRelationDefs(Collection<RelationDef> rds) {
		if (rds == null) return;
		if (inheritedRelationDefs == null) {
			// Duplicates are dropped by RelationDef's own equals and hashCode.
			inheritedRelationDefs = new HashSet<RelationDef>();
		}
		inheritedRelationDefs.addAll(rds);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("EntityDef Name="); sb.append(getName());
		sb.append(", parentDef="); sb.append(getParentDef());
		// Counts only this definition's own definitions; the inherited ones are left out of the
		// text.
		sb.append(", attributeDefs="); sb.append(attributeDefs == null ? 0 : attributeDefs.size());
		sb.append(", relationDefs="); sb.append(relationDefs == null ? 0 : relationDefs.size());
		return sb.toString();
	}

	/**
	 * Equality is on the name only; the parent and the definitions it holds are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof EntityDef)) {
			return false;
		}
		EntityDef that = (EntityDef) obj;
		// Two definitions with one name but different parents or contents compare equal and hash
		// alike.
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
