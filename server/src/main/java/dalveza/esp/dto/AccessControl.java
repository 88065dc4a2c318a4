package dalveza.esp.dto;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One access control entry: a subject (a permission set GUID) is granted or denied an action on a
 * target. The action, the target scope and the target grantable action are numeric codes stored
 * as their decimal text. Scopes: 1 the whole action, 2 a definition, 3 a grantable action
 * (optionally narrowed to a definition or an entity), 4 one entity GUID, 5 the entities reached
 * from the target GUID along the named relation (its targets), 6 the same in the other direction
 * (its sources). For scopes 5 and 6 the target def name holds the relation name.
 */
public class AccessControl extends DTO {

	private static final long serialVersionUID = 1L;

	private String GUID;
	private String subject;
	private String action;
	private String targetScope;
	private String targetDefName;
	private String targetGuid;
	private String targetGrantableAction;
	@XmlAttribute
	private boolean grant;

	public AccessControl() {}

	public AccessControl(AccessControl that) {
		super(that);
		this.GUID = that.GUID;
		this.subject = that.subject;
		this.action = that.action;
		this.targetScope = that.targetScope;
		this.targetDefName = that.targetDefName;
		this.targetGuid = that.targetGuid;
		this.targetGrantableAction = that.targetGrantableAction;
		this.grant = that.grant;
	}

	@XmlAttribute
	public String getGUID() {
		return GUID;
	}
	public void setGUID(String GUID) {
		this.GUID = GUID;
	}

	@XmlAttribute
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}

	@XmlAttribute
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * Null when no action is set.
	 */
	@XmlTransient
	public Integer getActionInt() {
		return action == null ? null : Integer.valueOf(action);
	}
	public void setActionInt(int action) {
		this.action = String.valueOf(action);
	}

	public boolean isGranted() {
		return grant;
	}
	public void setGrant(boolean grant) {
		this.grant = grant;
	}

	@XmlAttribute
	public String getTargetScope() {
		return targetScope;
	}
	public void setTargetScope(String targetScope) {
		this.targetScope = targetScope;
	}

	/**
	 * 0 when no scope is set.
	 */
	public Integer getTargetScopeInt() {
		return toInt(targetScope);
	}

	@XmlAttribute
	public String getTargetDefName() {
		return targetDefName;
	}
	public void setTargetDefName(String targetDefName) {
		this.targetDefName = targetDefName;
	}

	@XmlAttribute
	public String getTargetGuid() {
		return targetGuid;
	}
	public void setTargetGuid(String targetGuid) {
		this.targetGuid = targetGuid;
	}

	@XmlAttribute
	public String getTargetGrantableAction() {
		return targetGrantableAction;
	}
	public void setTargetGrantableAction(String targetGrantableAction) {
		this.targetGrantableAction = targetGrantableAction;
	}

	/**
	 * 0 when no grantable action is set; an empty text counts as none.
	 */
	public Integer getTargetGrantableActionInt() {
		return toInt(targetGrantableAction);
	}

	// Each target setter sets the action and the whole target; target fields it does not name
	// are cleared.

	public void setActionTarget(int action) {
		setTarget(action, 1, null, null, null);
	}

	public void setActionWithDefTarget(int action, String defName) {
		setTarget(action, 2, defName, null, null);
	}

	public void setIdentityTarget(int action, String guid) {
		setTarget(action, 4, null, guid, null);
	}

	/**
	 * Targets the sources of the relations named relationName that end at guid.
	 */
	public void setNavigabilityToSourceTarget(int action, String relationName, String guid) {
		setTarget(action, 6, relationName, guid, null);
	}

	/**
	 * Targets the targets of the relations named relationName that start at guid.
	 */
	public void setNavigabilityToTargetTarget(int action, String relationName, String guid) {
		setTarget(action, 5, relationName, guid, null);
	}

	public void setGrantableActionTarget(int action, int grantableAction) {
		setTarget(action, 3, null, null, String.valueOf(grantableAction));
	}

	public void setGrantableActionWithDefTarget(int action, int grantableAction, String defName) {
		setTarget(action, 3, defName, null, String.valueOf(grantableAction));
	}

	public void setGrantableActionIdentityTarget(int action, int grantableAction, String guid) {
		setTarget(action, 3, null, guid, String.valueOf(grantableAction));
	}

	private void setTarget(int action, int scope, String defName, String guid, String grantableAction) {
		setActionInt(action);
		this.targetScope = String.valueOf(scope);
		this.targetDefName = defName;
		this.targetGuid = guid;
		this.targetGrantableAction = grantableAction;
	}

	public boolean isNavigabilityScope() {
		int scope = getTargetScopeInt().intValue();
		return scope == 5 || scope == 6;
	}

	// The kind of definition the target def name names follows from the action it governs, or
	// from the granted action for scope 3: domain actions 2-3, entity actions 4-7, attribute
	// actions 8-9, relation actions 10-11. Navigability targets always name a relation.

	public boolean isDomainDef() {
		return isTargetedActionIn(2, 3);
	}

	public boolean isEntityDef() {
		return !isNavigabilityScope() && isTargetedActionIn(4, 7);
	}

	public boolean isAttributeDef() {
		return isTargetedActionIn(8, 9);
	}

	public boolean isRelationDef() {
		return isNavigabilityScope() || isTargetedActionIn(10, 11);
	}

	private boolean isTargetedActionIn(int first, int last) {
		Integer targeted = getActionInt();
		if (3 == getTargetScopeInt().intValue() && getTargetGrantableActionInt().intValue() != 0) {
			targeted = getTargetGrantableActionInt();
		}
		return targeted != null && targeted.intValue() >= first && targeted.intValue() <= last;
	}

	/**
	 * Higher for narrower targets, so that sorting one subject's ACLs on it in descending order
	 * puts the most specific entry first: one entity (scope 4), then navigability (5, 6), then a
	 * definition or grantable action (2, 3), then the whole action. Within a rank, each target
	 * field that is set adds one.
	 */
	public int getSortableValue() {
		int rank;
		switch (getTargetScopeInt().intValue()) {
			case 4: rank = 4; break;
			case 5:
			case 6: rank = 3; break;
			case 2:
			case 3: rank = 2; break;
			case 1: rank = 1; break;
			default: rank = 0;
		}
		int value = rank * 4;
		if (isSet(targetGuid)) value++;
		if (isSet(targetDefName)) value++;
		if (isSet(targetGrantableAction)) value++;
		return value;
	}

	private static boolean isSet(String s) {
		return s != null && s.length() > 0;
	}

	private static Integer toInt(String code) {
		return isSet(code) ? Integer.valueOf(code) : Integer.valueOf(0);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("AccessControl GUID="); sb.append(GUID);
		sb.append(", subject="); sb.append(subject);
		sb.append(", action="); sb.append(action);
		sb.append(", grant="); sb.append(grant);
		sb.append(", targetScope="); sb.append(targetScope);
		sb.append(", targetDefName="); sb.append(targetDefName);
		sb.append(", targetGuid="); sb.append(targetGuid);
		sb.append(", targetGrantableAction="); sb.append(targetGrantableAction);
		return sb.toString();
	}

	/**
	 * Equal when every field but the primary key is equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AccessControl)) {
			return false;
		}
		AccessControl that = (AccessControl) obj;
		return this.grant == that.grant && same(this.GUID, that.GUID) && same(this.subject, that.subject)
				&& same(this.action, that.action) && same(this.targetScope, that.targetScope)
				&& same(this.targetDefName, that.targetDefName) && same(this.targetGuid, that.targetGuid)
				&& same(this.targetGrantableAction, that.targetGrantableAction);
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		int result = 17;
		String[] fields = {GUID, subject, action, targetScope, targetDefName, targetGuid, targetGrantableAction};
		for (String field : fields) {
			result = 37 * result + (field == null ? 0 : field.hashCode());
		}
		return 37 * result + (grant ? 1 : 0);
	}
}
