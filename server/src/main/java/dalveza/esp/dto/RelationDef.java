/*
 * Describes a relation between entity definitions: its name, source EntityDef, target, whether it
 * is required, its degree at each end ("1" or "*"), change flags and audit tracking. The target is
 * stored as a name and may also be resolved to an EntityDef. Once resolved, the EntityDef's name
 * takes precedence in getTargetEntityDefName, and that method feeds toString, equals and hashCode.
 * Several flags can be read through both get- and is-style accessors that return the same field.
 */
package dalveza.esp.dto;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

public class RelationDef extends DTO {
	private String relationName;
	
	/**
	 * the entity definition to which this relation is attached
	 */
	private EntityDef sourceEntityDef = null;
	
	/**
	 * the name of the entity definition to which this relation refers
	 */
	private String targetEntityDefName;
	
	
	/**
	 * Resolved target definition; when it is set and has a non-null name, getTargetEntityDefName
	 * returns that name instead of targetEntityDefName.
	 */
	private EntityDef targetEntityDef = null;
	private boolean required;
	
	/**
	 * Both ends stay DEGREE_MANY for instances built by the no-arg or two-argument constructors.
	 */
	private String sourceDegree = DEGREE_MANY;
	private String targetDegree = DEGREE_MANY;
	private boolean changeSource;
	private boolean changeTarget;	
	private boolean trackAuditData;
	private boolean isPermissionSet;
	
	public static final String DEGREE_ONE = "1";
	public static final String DEGREE_MANY = "*";
		
	/**
	 * Only the name goes through a setter. The degrees are assigned as given, without the checks
	 * that setSourceDegree and setTargetDegree apply, and both entity definitions stay null.
	 */
	public RelationDef( String relationName, String targetName,
								boolean required, boolean changeSource, boolean changeTarget,
								boolean isPermissionSet, boolean trackAuditData,
								String sourceDegree, String targetDegree) {
			
			// define the relation fields
			setRelationName(relationName);
			this.targetEntityDefName = targetName;
			this.required = required;
			this.changeSource = changeSource;
			this.changeTarget = changeTarget;
			this.isPermissionSet = isPermissionSet;
			this.sourceDegree = sourceDegree;
			this.targetDegree = targetDegree;
			this.trackAuditData = trackAuditData;
	}
	
	public RelationDef() {}
	
	/**
	 * Copies the scalar fields but not sourceEntityDef or targetEntityDef. The copy therefore
	 * reports the stored targetEntityDefName, even where the original reports a resolved
	 * definition's name.
	 */
	public RelationDef(RelationDef that) {
		super(that);
		this.relationName= that.relationName;
		this.targetEntityDefName = that.targetEntityDefName;											
		this.required = that.required;
		this.sourceDegree = that.sourceDegree;
		this.targetDegree = that.targetDegree;
		this.isPermissionSet = that.isPermissionSet;
		this.changeSource = that.changeSource;
		this.changeTarget = that.changeTarget;
		this.trackAuditData = that.trackAuditData;			
	}
	
	/**
	 * Applies the same 255-character limit as setRelationName, but throws an
	 * IllegalArgumentException with no message.
	 */
	public RelationDef(String relationName, String targetEntityDefName) {
		if(relationName != null && relationName.length() > 255) {
			throw new IllegalArgumentException();
		}		
		this.relationName = relationName;
		this.targetEntityDefName = targetEntityDefName;
	}
	
	public void setRelationName(String relationName) {
		if(relationName != null && relationName.length() > 255) {
			throw new IllegalArgumentException("IllegalArgumentException: RelationDef's name field cannot be longer than 255");
		}
		this.relationName = relationName;
	}
	public void setTargetEntityDefName(String targetEntityDefName) {this.targetEntityDefName = targetEntityDefName;}
	public void setRequired(boolean required) {this.required = required;}
	/**
	 * Accepts "1", "*" or null; any other value throws.
	 */
	public void setSourceDegree(String sourceDegree) {
		if(! (DEGREE_ONE.equals(sourceDegree) || DEGREE_MANY.equals(sourceDegree) || sourceDegree == null) ) {
			throw new IllegalArgumentException("IllegalArgumentException: sourceDegree must be one of: " + DEGREE_ONE +" or "+ DEGREE_MANY);
		}
		this.sourceDegree = sourceDegree;
	}
	
	/**
	 * Unlike setSourceDegree, this rejects null, so only "1" and "*" are accepted.
	 */
	public void setTargetDegree(String targetDegree) {
		if(! (DEGREE_ONE.equals(targetDegree) || DEGREE_MANY.equals(targetDegree)) ) {
			throw new IllegalArgumentException("IllegalArgumentException: sourceDegree must be one of: " + DEGREE_ONE +" or "+ DEGREE_MANY);
		}
		this.targetDegree = targetDegree;
	}
	
	public void setIsPermissionSet(boolean isPermissionSet) {this.isPermissionSet = isPermissionSet;}
	public void setChangeSource(boolean changeSource) {this.changeSource = changeSource;}
	public void setChangeTarget(boolean changeTarget) {this.changeTarget = changeTarget;}		
	public void setTrackAuditData(boolean trackAuditData) {this.trackAuditData = trackAuditData;}	
	
	@XmlAttribute
	public String getRelationName() {
		return relationName;
	}
	
	/**
	 * Example: with a stored name "Order" and a resolved definition named "PurchaseOrder", this
	 * returns "PurchaseOrder"; if the definition's name is null, it returns "Order".
	 */
	@XmlAttribute
	public String getTargetEntityDefName() {		
		// if targetEntityDef is not null and its name is not null, use that value instead of targetEntityDefName.
		if(getTargetEntityDef() != null && getTargetEntityDef().getName() != null) {
			return getTargetEntityDef().getName();
		} 
		else 
			return targetEntityDefName;		
	}
	
	@XmlTransient
	public EntityDef getSourceEntityDef() {
		return sourceEntityDef;
	}

	public void setSourceEntityDef(EntityDef sourceEntityDef) {
		this.sourceEntityDef = sourceEntityDef;
	}
	
	@XmlTransient
	public EntityDef getTargetEntityDef() {
		return targetEntityDef;
	}
	
	/**
	 * The argument must not be null, because its name is read at once. Copying that name into
	 * targetEntityDefName means a copy made by the copy constructor, which drops the definition,
	 * still reports the same target name.
	 */
	public void setTargetEntityDef(EntityDef targetEntityDef) {
		this.targetEntityDef = targetEntityDef;
		setTargetEntityDefName(targetEntityDef.getName());
	}
	
	@XmlAttribute
	public String getSourceDegree() {
		return sourceDegree;
	}
	
	@XmlAttribute
	public String getTargetDegree() {
		return targetDegree;
	}
	
	
	/**
	 * Reads the same field as isChangeSource; changeTarget and isPermissionSet likewise have both
	 * accessor styles.
	 */
	@XmlAttribute
	public boolean getChangeSource() {
		return changeSource;
	}
	
	@XmlAttribute
	public boolean getChangeTarget() {
		return changeTarget;
	}
	
	
	@XmlAttribute
	public boolean getTrackAuditData() {
		return trackAuditData;
	}
	
	public boolean getIsPermissionSet() {
		return isPermissionSet;
	}
	
	
	@XmlAttribute
	public boolean isChangeSource() {
		return changeSource;
	}
	
	@XmlAttribute
	public boolean isChangeTarget() {
		return changeTarget;
	}
	
	@XmlAttribute
	public boolean isRequired() {
		return required;
	}
	
	@XmlAttribute
	public boolean isIsPermissionSet() {
		return isPermissionSet;
	}	
		
	/**
	 * The target shown is the resolved value from getTargetEntityDefName, not necessarily the
	 * stored field.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("RelationDef Name="); sb.append(getRelationName());
		sb.append(", target="); sb.append(getTargetEntityDefName());
		sb.append(", required="); sb.append(isRequired());
		sb.append(", sourceDegree="); sb.append(getSourceDegree());
		sb.append(", targetDegree="); sb.append(getTargetDegree());
		sb.append(", changeSource="); sb.append(getChangeSource());
		sb.append(", changeTarget="); sb.append(getChangeTarget());
		sb.append(", trackAuditData="); sb.append(getTrackAuditData());	
		return sb.toString();
	}
	
	// Equality is based on the relation name and the target entity definition name only.
	@Override
	public boolean equals(Object obj) {		
		if (!(obj instanceof RelationDef)) {
			return false;
		}
		
		// The target is compared through getTargetEntityDefName, so resolving or replacing
		// targetEntityDef can change both equality and the hash. Do not change the target of an
		// instance while it is held in a hash-based collection.
		RelationDef that = (RelationDef) obj;
		String thisRelationName = this.getRelationName();
		String thatRelationName = that.getRelationName();
		if(thisRelationName == null) {
			if(thatRelationName != null) return false; 
		}
		else if(!thisRelationName.equals(thatRelationName)) {
			return false;
		}
				
		String thisTargetEntityDefName = this.getTargetEntityDefName();
		String thatTargetEntityDefName = that.getTargetEntityDefName();
		if(thisTargetEntityDefName == null) {
			if(thatTargetEntityDefName != null) return false; 
		}
		else if(!thisTargetEntityDefName.equals(thatTargetEntityDefName)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Like equals()
	 */
	public boolean isEquivalentTo(Object that) {
		return (equals(that));
	}
	
	@Override
	public int hashCode() {		
		// Same scheme as equals: the hash is 17 when both names are null, and each non-null name
		// is folded in after multiplying by 37.
		int result = 17;
		if(this.getRelationName() != null) {
			result = 37 * result + this.getRelationName().hashCode();
		}
		if(this.getTargetEntityDefName() != null) {
			result = 37 * result + this.getTargetEntityDefName().hashCode();
		}
		return result;		
	}
	
}
