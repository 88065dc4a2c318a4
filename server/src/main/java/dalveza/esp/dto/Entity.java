/*
 * Models one stored entity. It holds a GUID checked by UUID.isValidUUID, the name of its
 * definition, an optional version, and two lists of attributes and relations that are created on
 * demand. Attribute lookups scan the list and return the first match by name or by
 * Attribute.equals. Relation lookups go through Relation.equals or the relation name. checkVersion
 * compares a supplied version with the stored one, and bumpVersion moves the stored one on by one.
 * toXML nests each attribute's and relation's own fragment one tab deeper.
 */
package dalveza.esp.dto;

import dalveza.esp.db.exception.EntityVersionMismatchException;
import dalveza.esp.util.UUID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * An instance of an entity definition: a GUID, a version, attributes (several may share a name)
 * and relations to other entities. Identity is the GUID, the entity definition name and the
 * version; attributes and relations never take part in equals or hashCode.
 */
public class Entity extends DTO {
	private String guid;
	private String entityDef;
	private Integer version;
	/**
	 * Null until first set or added, which the array getters report as null rather than an empty
	 * array; addAttribute and addRelation create the list when needed.
	 */
	private Collection<Attribute> attributes;
	private Collection<Relation> relations;

	public Entity() {}

	/**
	 * Attributes and relations are copied, so the two entities share none. A null collection
	 * stays null.
	 */
	public Entity(Entity that) {
		// DTO's constructor rejects a null original before any field here is read, and copies the
		// primary key.
		super(that);
		this.guid = that.guid;
		this.entityDef = that.entityDef;
		this.version = that.version;
		if (that.attributes != null) {
			this.attributes = new ArrayList<Attribute>();
			for (Attribute attr : that.attributes) {
				this.attributes.add(new Attribute(attr.getName(), attr.getValue()));
			}
		}
		if (that.relations != null) {
			this.relations = new ArrayList<Relation>();
			for (Relation rel : that.relations) {
				// Each relation is a new Relation built from the old one, so removing or replacing
				// relations in the copy leaves the original's list alone.
				this.relations.add(new Relation(rel));
			}
		}
	}

	/**
	 * Throws IllegalArgumentException if the GUID is null or malformed.
	 */
	public Entity(String guid, String entityDef) {
		// Goes through setGUID so the same format check applies; entityDef is assigned directly
		// with no check.
		setGUID(guid);
		this.entityDef = entityDef;
	}

	@XmlAttribute(name = "guid")
	public String getGUID() {
		return guid;
	}
	/**
	 * Null is rejected as well as malformed values. On failure the previous GUID is kept.
	 */
	public void setGUID(String guid) {
		// The null test comes first so isValidUUID is never handed null.
		if (guid == null || !UUID.isValidUUID(guid)) {
			throw new IllegalArgumentException("IllegalArgumentException: The GUID is either not valid or not in the proper format.");
		}
		this.guid = guid;
	}

	/**
	 * The name of this entity's definition. Any string, or null, is accepted.
	 */
	@XmlAttribute
	public String getEntityDef() {
		return entityDef;
	}
	public void setEntityDef(String entityDef) {
		this.entityDef = entityDef;
	}

	@XmlAttribute
	public Integer getVersion() {
		return version;
	}
	public void setVersion(Integer version) {
		this.version = version;
	}

	/**
	 * Adds one to the version. A null version gives NullPointerException; a negative version, or
	 * one at Integer.MAX_VALUE, gives ArithmeticException.
	 */
	public void bumpVersion() {
		// For version 3 the entity ends at 4. The range check runs before the add, so v + 1 cannot
		// wrap to a negative number.
		int v = version.intValue();
		if (v < 0 || v == Integer.MAX_VALUE) {
			throw new ArithmeticException("Cannot bump entity version " + v);
		}
		version = new Integer(v + 1);
	}

	/**
	 * Passes when the given version equals this entity's version, or is -1, which stands for
	 * any version.
	 */
	public void checkVersion(Integer version) throws EntityVersionMismatchException {
		// -1 is a wildcard: checkVersion(-1) returns without comparing, even when this entity's
		// version is null.
		if (version != null && version.intValue() == -1) return;
		// Integer.equals compares values, so a supplied 2 matches a stored 2. A null argument
		// throws EntityVersionMismatchException. So does any argument other than -1 when this
		// entity's version is null.
		if (version == null || !version.equals(this.version)) {
			throw new EntityVersionMismatchException("Entity " + guid + " is at version " + this.version + ", not " + version);
		}
	}

	/**
	 * Null until attributes are set or added.
	 */
	public Attribute[] getAttributes() {
		// The array is a fresh snapshot, but the Attribute objects in it are the ones this entity
		// holds.
		return attributes == null ? null : attributes.toArray(new Attribute[0]);
	}
	/**
	 * Replaces the attributes; a null array leaves the collection null.
	 */
	public void setAttributes(Attribute[] attributes) {
		// Copied into a new ArrayList so that later adds and removes work; the list from
		// Arrays.asList alone is fixed in size.
		this.attributes = attributes == null ? null : new ArrayList<Attribute>(Arrays.asList(attributes));
	}
	/**
	 * The live collection, or null.
	 */
	public Collection<Attribute> getAttributesAsCollection() {
		return attributes;
	}
	public void addAttribute(Attribute attr) {
		if (attributes == null) {
			attributes = new ArrayList<Attribute>();
		}
		attributes.add(attr);
	}
	public void addAttributes(Collection<Attribute> attrs) {
		// A null collection throws NullPointerException; each element goes through addAttribute,
		// so the list is created on the first one.
		for (Attribute attr : attrs) {
			addAttribute(attr);
		}
	}

	/**
	 * The first attribute with the given name, or null; a null name is rejected.
	 */
	public Attribute getAttribute(String name) {
		if (name == null) throw new IllegalArgumentException();
		if (attributes != null) {
			for (Attribute attr : attributes) {
				// name.equals is called on the argument, so attributes whose name is null are
				// skipped rather than causing a failure.
				if (name.equals(attr.getName())) {
					return attr;
				}
			}
		}
		return null;
	}
	/**
	 * The attribute equal to the given one, or null; a null attribute is rejected.
	 */
	public Attribute getAttribute(Attribute attribute) {
		if (attribute == null) throw new IllegalArgumentException();
		if (attributes != null) {
			for (Attribute attr : attributes) {
				if (attribute.equals(attr)) {
					return attr;
				}
			}
		}
		return null;
	}
	/**
	 * The attribute with this name and value. A null name is rejected; a null value finds
	 * nothing.
	 */
	public Attribute getAttribute(String name, String value) {
		if (name == null) throw new IllegalArgumentException();
		// Returns before building the probe, so an attribute stored with a null value is never
		// returned by this overload.
		if (value == null) return null;
		// The probe is matched by Attribute.equals, so name and value must both agree exactly,
		// case included.
		return getAttribute(new Attribute(name, value));
	}
	/**
	 * The value of the first attribute with the given name, or null.
	 */
	public String getAttributeValueString(String name) {
		Attribute attr = getAttribute(name);
		return attr == null ? null : attr.getValue();
	}
	public boolean hasAttribute(String name) {
		return getAttribute(name) != null;
	}
	/**
	 * Removes every attribute with the given name.
	 */
	public void clearAttribute(String name) {
		if (attributes == null) return;
		Iterator<Attribute> iter = attributes.iterator();
		while (iter.hasNext()) {
			// The iterator's remove keeps the loop valid while deleting; a null name throws
			// NullPointerException here once the list holds any attribute.
			if (name.equals(iter.next().getName())) {
				iter.remove();
			}
		}
	}
	public void clearAttributes() {
		// Leaves an empty list rather than null, so getAttributes then returns an empty array.
		attributes = new ArrayList<Attribute>();
	}
	/**
	 * Removes each attribute equal to one in the given collection.
	 */
	public void clearAttributes(Collection<Attribute> attrs) {
		if (attributes != null) {
			// removeAll drops every attribute equal to any member, so duplicate name/value pairs
			// all go at once.
			attributes.removeAll(attrs);
		}
	}

	/**
	 * Null until relations are set or added.
	 */
	public Relation[] getRelations() {
		return relations == null ? null : relations.toArray(new Relation[0]);
	}
	/**
	 * Replaces the relations; a null array leaves the collection null.
	 */
	public void setRelations(Relation[] relations) {
		// Copied for the same reason as setAttributes: the Arrays.asList view cannot grow or
		// shrink.
		this.relations = relations == null ? null : new ArrayList<Relation>(Arrays.asList(relations));
	}
	/**
	 * The live collection, or null.
	 */
	public Collection<Relation> getRelationsAsCollection() {
		return relations;
	}
	public void addRelation(Relation rel) {
		if (relations == null) {
			relations = new ArrayList<Relation>();
		}
		relations.add(rel);
	}
	/**
	 * A null relation is rejected.
	 */
	public void removeRelation(Relation rel) {
		if (rel == null) throw new IllegalArgumentException();
		if (relations != null) {
			// Collection.remove drops only the first relation equal to rel; further equal ones
			// stay.
			relations.remove(rel);
		}
	}
	/**
	 * Removes every relation with the given name.
	 */
	public void removeRelationsWithName(String name) {
		if (relations != null) {
			// The matches are gathered into a separate list first, so the relations list is not
			// changed while it is being walked.
			relations.removeAll(getRelationsByDefName(name));
		}
	}
	/**
	 * Removes each relation equal to one in the given collection.
	 */
	public void clearRelations(Collection<Relation> rels) {
		if (relations != null) {
			relations.removeAll(rels);
		}
	}

	/**
	 * The relation equal to the given one, or null; a null relation is rejected.
	 */
	public Relation getRelation(Relation relation) {
		if (relation == null) throw new IllegalArgumentException();
		if (relations != null) {
			for (Relation rel : relations) {
				if (relation.equals(rel)) {
					return rel;
				}
			}
		}
		return null;
	}
	/**
	 * The relations with the given name; never null.
	 */
	public Collection<Relation> getRelationsByDefName(String name) {
		Collection<Relation> rels = new ArrayList<Relation>();
		if (relations != null) {
			for (Relation rel : relations) {
				// A relation with a null name never matches, and a null argument matches nothing,
				// since equals(null) is false.
				if (rel.getName() != null && rel.getName().equals(name)) {
					rels.add(rel);
				}
			}
		}
		return rels;
	}
	/**
	 * The target GUIDs of the relations with the given name; never null.
	 */
	public Collection<String> getRelationTargetGuidsByDefName(String name) {
		Collection<String> guids = new ArrayList<String>();
		// Targets come back in the order of the matching relations; a relation with a null target
		// adds a null entry.
		for (Relation rel : getRelationsByDefName(name)) {
			guids.add(rel.getTargetEntityGuid());
		}
		return guids;
	}
	/**
	 * The first relation with the given name, or null when there is none.
	 */
	public Relation getSoleRelationByDefName(String name) {
		Collection<Relation> rels = getRelationsByDefName(name);
		// When several relations share the name, the first in list order wins and the rest are
		// ignored.
		return rels.isEmpty() ? null : rels.iterator().next();
	}
	/**
	 * The target GUID of getSoleRelationByDefName, or null.
	 */
	public String getSoleRelationTargetGUID(String name) {
		Relation rel = getSoleRelationByDefName(name);
		return rel == null ? null : rel.getTargetEntityGuid();
	}

	@Override
	public String toString() {
		// toString gives the full multi-line XML, so printing a large entity prints every
		// attribute and relation.
		return toXML(0);
	}

	/**
	 * Makes an xml-fragment representation of this entity: an entity element with defname, guid
	 * and version (each only when non-null), holding one line per attribute and relation.
	 * @param numTabs The number of tab stops the content should be indented
	 */
	public String toXML(int numTabs) {
		StringBuffer tabs = new StringBuffer();
		for(int tab=0; tab<numTabs; tab++) {
			tabs.append('\t');
		}
		StringBuffer sb = new StringBuffer();
		sb.append(tabs);
		sb.append("<entity");
		if(null != getEntityDef()) {
			sb.append(" defname=\"");
			sb.append(getEntityDef());
			sb.append("\"");
		}
		if(null != getGUID()) {
			sb.append(" guid=\"");
			sb.append(getGUID());
			sb.append("\"");
		}
		if(null != getVersion()) {
			sb.append(" version=\"");
			sb.append(getVersion());
			sb.append("\"");
		}
		sb.append(">\n");
		if(null != attributes) {
			for (Attribute attr : attributes) {
				// Children are indented one tab deeper: with numTabs 0, an entity with one
				// attribute gives the opening entity line, then a tab and the attribute line, then
				// the closing tag.
				sb.append(attr.toXML(numTabs + 1));
			}
		}
		if(null != relations) {
			for (Relation rel : relations) {
				sb.append(rel.toXML(numTabs + 1));
			}
		}
		sb.append(tabs);
		sb.append("</entity>\n");
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		// Attributes and relations are ignored, so two entities with the same GUID, definition and
		// version but different contents compare equal.
		if (!(obj instanceof Entity)) {
			return false;
		}
		Entity that = (Entity) obj;
		if(this.guid == null) {
			if(that.guid != null) return false;
		}
		else if(!this.guid.equals(that.guid)) {
			return false;
		}
		if(this.entityDef == null) {
			if(that.entityDef != null) return false;
		}
		else if(!this.entityDef.equals(that.entityDef)) {
			return false;
		}
		if(this.version == null) {
			if(that.version != null) return false;
		}
		else if(!this.version.equals(that.version)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result = 17;
		// Only non-null fields are mixed in, the same fields equals compares, so equal entities
		// always get equal hashes.
		if(this.guid != null) {
			result = 37 * result + this.guid.hashCode();
		}
		if(this.entityDef != null) {
			result = 37 * result + this.entityDef.hashCode();
		}
		if(this.version != null) {
			result = 37 * result + this.version.hashCode();
		}
		return result;
	}
}
