/*
 * Represents a named link from a source Entity to a target entity identified by GUID, and converts
 * it to and from a relation XML element with defname and to-entity attributes. The setters check
 * values as they arrive: text fields are capped at 255 characters, and the target GUID must pass
 * UUID.isValidUUID. As a result, fromXMLNode and the three-argument constructor throw
 * IllegalArgumentException on bad input. Only the name and target GUID take part in equality and
 * hashing.
 */
package dalveza.esp.dto;

import dalveza.esp.util.UUID;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlAttribute;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Relation extends DTO {
	private String name; 
		
	private String targetEntityGuid;
	private String addedBy;
	private String dateAdded;

	/**
	 * Held by reference only; toXML does not write it and equals does not compare it, and its
	 * accessors do not follow get/set naming.
	 */
	private Entity sourceEntity;
		
	public Relation() {}
			
	/**
	 * Copies fields directly instead of calling the setters, so no validation runs; the source
	 * entity is shared with the original, not cloned.
	 */
	public Relation(Relation that) {
		super(that);
		this.name = that.getName();					
		this.sourceEntity = that.sourceEntity;
		this.targetEntityGuid = that.getTargetEntityGuid();	
		this.addedBy = that.addedBy;
		this.dateAdded = that.dateAdded;							
	}	
	
	/**
	 * Runs the validating setters, so an over-long name or an invalid or null GUID throws
	 * IllegalArgumentException.
	 */
	public Relation(String name, Entity sourceEntity, String targetEntityGuid) {
		setName(name);		
		putSourceEntity(sourceEntity);
		setTargetEntityGuid(targetEntityGuid);			
	}	
		
	@XmlAttribute
	public String getName() {
		return name;
	}
	public void setName(String name) {
		if(name != null && name.length() > 255) {
			throw new IllegalArgumentException("IllegalArgumentException: Relation's name field cannot be longer than 255");
		}
		this.name = name;
	}
	
	@XmlAttribute
	public String getTargetEntityGuid() {
		return targetEntityGuid;
	}	
	/**
	 * Null is rejected along with malformed values, so the GUID cannot be set back to null; only
	 * the no-arg and copy constructors can leave it null.
	 */
	public void setTargetEntityGuid(String targetEntityGuid)throws IllegalArgumentException {
		if(targetEntityGuid != null && UUID.isValidUUID(targetEntityGuid)) 
			this.targetEntityGuid = targetEntityGuid;			
		else
			throw new IllegalArgumentException("IllegalArgumentException: The GUID is either not valid or not in the proper format.");
	}

	@XmlAttribute
	public String getAddedBy() {
		return addedBy;
	}
	public void setAddedBy(String addedBy) throws IllegalArgumentException {
		if(addedBy != null && addedBy.length() > 255) {
			throw new IllegalArgumentException("IllegalArgumentException: Relation's addedBy field cannot be longer than 255");
		}
		this.addedBy = addedBy;
	}
		
	@XmlAttribute
	public String getDateAdded() {
		return dateAdded;
	}
	public void setDateAdded(String dateAdded) throws IllegalArgumentException {
		if(dateAdded != null && dateAdded.length() > 255) {
			throw new IllegalArgumentException("IllegalArgumentException: Relation's dateAdded field cannot be longer than 255");
		}
		this.dateAdded = dateAdded;
	}
	
	public Entity sourceEntity() {
		return sourceEntity;
	}	
	public void putSourceEntity(Entity sourceEntity) {
		this.sourceEntity = sourceEntity;
	}
	
	/**
	 * Makes a human-readable String representation of the given relation with a default indent of zero.
	 * @return the XML string
	 */
	@Override
	public String toString() {
		return toXML(0);
	}

	/**
	 * Makes an xml-fragment representation of this relation.
	 * @param numTabs The number of tab stops the content should be indented
	 * @return the String repr
	 */
	public String toXML(int numTabs) {
		StringBuffer sb = new StringBuffer();
		// Zero or negative numTabs gives no indent. Example: numTabs 1, name "owns" and GUID g
		// give a tab, then <relation defname="owns" to-entity="g"/> and a newline; an attribute is
		// omitted when its value is null.
		for(int tab=0; tab<+numTabs; tab++) {
			sb.append('\t');
		}
		sb.append("<relation");
		if(null != getName()) {
			sb.append(" defname=\"");
			sb.append(getName());
			sb.append("\"");
		}
		
		if(null != getTargetEntityGuid()) {
			sb.append(" to-entity=\"");
			sb.append(getTargetEntityGuid());
			sb.append("\"");
		}
		sb.append("/>\n");
		return sb.toString();
	}
	
	/**
	 * Makes a relation object out of a given xml Node
	 * 
	 * @param relNode
	 * @return the converted relation
	 */
	public static Relation fromXMLNode(Node relNode) {
		if( null == relNode) {
			return null;
		}
				
		// A missing attribute leaves its field null, while a present one goes through its setter,
		// so a bad to-entity value or an over-long defname throws instead of returning.
		Relation rel = new Relation();
		NamedNodeMap xmlNodeAttrs = relNode.getAttributes();
		
		if(xmlNodeAttrs != null){			
			Node defnameNode = xmlNodeAttrs.getNamedItem("defname");
			if(null != defnameNode ) {
				rel.setName(defnameNode.getNodeValue());
			}
			Node toEntityNode = xmlNodeAttrs.getNamedItem("to-entity");
			if(null != toEntityNode) {
				rel.setTargetEntityGuid(toEntityNode.getNodeValue());
			}
		}		

		return rel;
	}

	/**
	 * Returns null for a null node; otherwise returns a possibly empty list built only from direct
	 * children named "relation". Text, comments and other elements are skipped, and an exception
	 * from any child aborts the whole call.
	 */
	public static Collection<Relation> listFromXMLNode(Node relListNode) {
		if( null == relListNode) {
			return null;
		}
		
		Collection<Relation> rels = new ArrayList<Relation>();
		NodeList children = relListNode.getChildNodes();
		
		if( null == children) {
			return rels;
		}
		
		for(int index=0; index<children.getLength(); index++) {
			Node relNode = children.item(index);
			if("relation".equals(relNode.getNodeName())) {
				Relation rel = Relation.fromXMLNode(relNode);
				if(null != rel) {
					rels.add(rel);
				}
			}
		}
		
		return rels;
	} 


	@Override
	public boolean equals(Object obj) {		
		// Also false for a null argument, since instanceof fails on null.
		if (!(obj instanceof Relation)) {
			return false;
		}
		
		Relation that = (Relation) obj;
		String thisName = this.getName();
		String thatName = that.getName();
		if(thisName == null) {
			if(thatName != null) return false; 
		}
		else if(!thisName.equals(thatName)) {
			return false;
		}
				
		String thisTargetEntityGuid = this.getTargetEntityGuid();
		String thatTargetEntityGuid = that.getTargetEntityGuid();
		if(thisTargetEntityGuid == null) {
			if(thatTargetEntityGuid != null) return false; 
		}
		else if(!thisTargetEntityGuid.equals(thatTargetEntityGuid)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Same result as equals.
	 */
	public boolean isEquivalentTo(Object that) {
		return (equals(that));
	}
	
	@Override
	public int hashCode() {
		// Each non-null field is folded in after multiplying by 37. With both fields null the hash
		// is 17; with only a name it is 629 plus the name's hash. This matches equals, which
		// treats two nulls as equal.
		int result = 17;
		if(this.getName() != null) {
			result = 37 * result + this.getName().hashCode();
		}
		if(this.getTargetEntityGuid() != null) {
			result = 37 * result + this.getTargetEntityGuid().hashCode();
		}
		return result;
	}
	
}
