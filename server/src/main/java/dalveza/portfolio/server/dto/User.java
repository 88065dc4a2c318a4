package dalveza.portfolio.server.dto;

import dalveza.esp.db.Query;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;

import java.io.Serializable;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlElement;

/**
 * Represents a user in the system.
 *
 */

public class User implements Serializable {

	private static final long serialVersionUID = 5460534367799046195L;

	protected String name;
	protected String longName;
	protected String email;
	protected String password;
	protected String uuid;
	protected Integer version;
	protected String creationDate;
	protected String lastModifiedDate;
	protected String createdBy;
	protected String modifiedBy;
	protected String notes;
	private String defaultCatalog;
		
	/**
	 * Token names accepted by makeReturnTemplate() and containsUuidToken(). Matching uses the
	 * constant's exact spelling, so "UUID" matches but "uuid" does not.
	 */
	public enum UserData
	{
		Name,
		LongName,
		Email,
		UUID,
		CreationDate,
		LastModifiedDate,
		CreatedBy,
		ModifiedBy,
		Notes,
		DefaultCatalog,
		FromLdap,
		IdentSvcUuid,
		LdapSourceDN;		
	}
	
	/**
	 * Defaults to false, so a user built empty, or from an entity without the fromLdap attribute,
	 * still reports false. Only setFromLDAP(null) makes it null.
	 */
	private Boolean fromLDAP = false;
	private String identSvcUuid;
	private String ldapSourceDN;
	
	/**
	 * Maps UserData names to entity attribute definitions. UUID has no entry because it is carried
	 * as the entity GUID, not as an attribute. These definition strings must stay in step with
	 * createUserFromEntity() and createEntityFromUser().
	 */
	private static HashMap<String, String> tokenToAttributeDef;
	static
	{
		HashMap<String, String> m = new HashMap<>();
		m.put(UserData.Name.toString(), "esp.user.shortname");
		m.put(UserData.CreatedBy.toString(), "dam.user.createdBy");
		m.put(UserData.CreationDate.toString(), "dam.user.creationDate");
		m.put(UserData.Email.toString(), "esp.user.email");
		m.put(UserData.LastModifiedDate.toString(), "dam.user.modificationDate");
		m.put(UserData.LongName.toString(), "esp.user.fullname");
		m.put(UserData.ModifiedBy.toString(), "dam.user.modifiedBy");
		m.put(UserData.Notes.toString(), "dam.user.notes");
		m.put(UserData.DefaultCatalog.toString(), "dam.user.defaultCatalog");
		m.put(UserData.FromLdap.toString(), "dam.user.fromLdap");
		m.put(UserData.LdapSourceDN.toString(), "dam.user.ldapSourceDN");
		m.put(UserData.IdentSvcUuid.toString(), "dam.user.identSvcUuid");		
		tokenToAttributeDef = m;
	}
	
	/**
	 * Constructs a copy of the passed-in user.
	 * @param u - a valid User, must not be null.
	 */
	public User(final User u)
	{
		// Copies each field, including the password. Every field is a String, Integer or Boolean,
		// all immutable, so a setter called on either user afterwards does not affect the other. A
		// new field must be added here as well as in both entity converters.
		name = u.getName();
		longName = u.getLongName();
		email = u.getEmail();
		password = u.getPassword();
		uuid = u.getUuid();
		version = u.getVersion();
		creationDate = u.getCreationDate();
		lastModifiedDate = u.getLastModifiedDate();
		createdBy = u.getCreatedBy();
		modifiedBy = u.getModifiedBy();
		notes = u.getNotes();
		defaultCatalog = u.getDefaultCatalog();
		fromLDAP = u.isFromLDAP();
		ldapSourceDN = u.getLdapSourceDN();
		identSvcUuid = u.getIdentSvcUuid();
	}
	
	/**
	 * Construct an empty user.
	 *
	 */
	public User() 
	{
	}

	
	/**
	 * @return short human-friendly name.
	 */
	@XmlElement(nillable=true, required=true)
	public String getName() {
		return name;
	}

	/**
	 * @param name how the user is displayed
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return user's long, human-friendly name
	 */
	@XmlElement(nillable=true, required=true)
	public String getLongName() {
		return longName;
	}

	/**
	 * @param longName the longName to set
	 */
	public void setLongName(String longName) {
		this.longName = longName;
	}

	/**
	 * @return user's email address.
	 */
	@XmlElement(nillable=true, required=true)
	public String getEmail() {
		return email;
	}

	/**
	 * @param email the email to set
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * @return user's password.
	 */
	@XmlElement(nillable=true, required=true)
	public String getPassword() {
		return password;
	}

	/**
	 * @param password the new password.
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * @return the string representation for the uuid of this user.
	 */
	@XmlElement(nillable=true, required=true)
	public String getUuid()
	{
		return uuid;
	}

	/**
	 * @param uuid the new uuid for this user.
	 */
	public void setUuid(String uuid)
	{
		this.uuid = uuid;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	/**
	 * @return date and time this user was created.
	 */
	@XmlElement(nillable=true, required=true)
	public String getCreationDate()
	{
		return creationDate;
	}

	/**
	 * @param creationDate date and time this user was created.
	 */
	public void setCreationDate(String creationDate)
	{
		this.creationDate = creationDate;
	}

	/**
	 * @return date/time the repository last saved this user's data.
	 */
	@XmlElement(nillable=true, required=true)
	public String getLastModifiedDate()
	{
		return lastModifiedDate;
	}

	/**
	 * @param lastModifiedDate time this user was last saved in repository.
	 */
	public void setLastModifiedDate(String lastModifiedDate)
	{
		this.lastModifiedDate = lastModifiedDate;
	}

	/**
	 * @return identifier of who created the user.
	 */
	@XmlElement(nillable=true, required=true)
	public String getCreatedBy()
	{
		return createdBy;
	}

	/**
	 * @param createdBy id of creator
	 */
	public void setCreatedBy(String createdBy)
	{
		this.createdBy = createdBy;
	}

	/**
	 * @return identifier of who last modified the user.
	 */
	@XmlElement(nillable=true, required=true)
	public String getModifiedBy()
	{
		return modifiedBy;
	}

	/**
	 * @param modifiedBy last modifier of this user
	 */
	public void setModifiedBy(String modifiedBy)
	{
		this.modifiedBy = modifiedBy;
	}

	/**
	 * @return admin comments about user.
	 */
	@XmlElement(nillable=true, required=true)
	public String getNotes()
	{
		return notes;
	}

	/**
	 * @param notes useful stuff about the user
	 */
	public void setNotes(String notes)
	{
		this.notes = notes;
	}

	/**
	 * @return name of the Catalog selected as the user's default.
	 */
	@XmlElement(nillable=true, required=true)
	public String getDefaultCatalog()
	{
		return defaultCatalog;
	}

	/**
	 * @param catalogName the name of the default catalog
	 */
	public void setDefaultCatalog(String catalogName)
	{
		this.defaultCatalog = catalogName;
	}

	/**
	 * @return True if the user came from LDAP and False if is created locally.
	 */
	@XmlElement(nillable=true, required=true)
	public Boolean isFromLDAP()
	{
		return fromLDAP;
	}

	/**
	 * @param fromLDAP True if the user came from LDAP, False if local.
	 */
	public void setFromLDAP(Boolean fromLDAP)
	{
		this.fromLDAP = fromLDAP;
	}

	public String getIdentSvcUuid()
	{
		return identSvcUuid;
	}

	public void setIdentSvcUuid(String identSvcUuid)
	{
		this.identSvcUuid = identSvcUuid;
	}

	public String getLdapSourceDN()
	{
		return ldapSourceDN;
	}

	public void setLdapSourceDN(String ldapSourceDN)
	{
		this.ldapSourceDN = ldapSourceDN;
	}
	
	/**
	 * Creates a User instance from an Entity instance.
	 * @param e - source to use for values; if null, returns null.
	 * @param doSetGuid - true if the entity GUID should be set in the user
	 * @return the converted user, with all attribute values in it.
	 */
	public static User createUserFromEntity(final Entity e, final boolean doSetGuid)
	{
		if (e == null)
		{
			return null;
		}
		
		User user = new User();
		// The GUID is copied only when requested; the version is copied either way.
		if (e.getGUID() != null && doSetGuid)
		{
			user.setUuid(e.getGUID());
		}
		if (e.getVersion() != null)
		{
			user.setVersion(e.getVersion());
		}
		Attribute attr = null;
		
		// Any attribute missing from the entity leaves the matching field null.
		attr = e.getAttribute("esp.user.shortname");
		if (attr != null)
		{
			user.setName(attr.getValue());
		}
		attr = e.getAttribute("esp.user.fullname");
		if (attr != null)
		{
			user.setLongName(attr.getValue());
		}
		attr = e.getAttribute("esp.user.email");
		if (attr != null)
		{
			user.setEmail(attr.getValue());
		}
		attr = e.getAttribute("dam.user.createdBy");
		if (attr != null)
		{
			user.setCreatedBy(attr.getValue());
		}
		attr = e.getAttribute("dam.user.creationDate");
		if (attr != null)
		{
			user.setCreationDate(attr.getValue());
		}
		attr = e.getAttribute("dam.user.modifiedBy");
		if (attr != null)
		{
			user.setModifiedBy(attr.getValue());
		}
		attr = e.getAttribute("dam.user.modificationDate");
		if (attr != null)
		{
			user.setLastModifiedDate(attr.getValue());
		}
		attr = e.getAttribute("dam.user.notes");
		if (attr != null)
		{
			user.setNotes(attr.getValue());
		}
		attr = e.getAttribute("dam.user.defaultCatalog");
		if (attr != null)
		{
			user.setDefaultCatalog(attr.getValue());
		}
		attr = e.getAttribute("dam.user.fromLdap");
		if (attr != null)
		{
			// Any value other than "true", ignoring case, gives false, so a malformed value reads
			// as a local user instead of failing.
			user.setFromLDAP(Boolean.parseBoolean(attr.getValue()));
		}
		attr = e.getAttribute("dam.user.ldapSourceDN");
		if (attr != null)
		{
			user.setLdapSourceDN(attr.getValue());
		}
		attr = e.getAttribute("dam.user.identSvcUuid");
		if (attr != null)
		{
			user.setIdentSvcUuid(attr.getValue());
		}
		return user;
	}
	
	/**
	 * Creates a composite (dam.user) entity from the source user.
	 * @param u if null, returns null.
	 * @return new entity populated with source values, not null for a non-null user.
	 */
	public static Entity createEntityFromUser(User u)
	{
		if (u == null)
		{
			return null;
		}
		
		// The password is not written. A null field produces no attribute at all, not an empty
		// one.
		Entity userEntity = new Entity();
		userEntity.setEntityDef("dam.user");
		if (u.getUuid() != null)
		{
			userEntity.setGUID(u.getUuid());
		}
		if (u.getVersion() != null)
		{
			userEntity.setVersion(u.getVersion());
		}
		// attributes:
		if (u.getName() != null)
		{
			userEntity.addAttribute(new Attribute("esp.user.shortname", u.getName()));
		}
		if (u.getLongName() != null)
		{
			userEntity.addAttribute(new Attribute("esp.user.fullname", u.getLongName()));
		}
		if (u.getCreatedBy() != null)
			userEntity.addAttribute(new Attribute("dam.user.createdBy", u.getCreatedBy()));
		if (u.getCreationDate() != null)
			userEntity.addAttribute(new Attribute("dam.user.creationDate", u.getCreationDate()));
		if (u.getModifiedBy() != null)
			userEntity.addAttribute(new Attribute("dam.user.modifiedBy", u.getModifiedBy()));
		if (u.getLastModifiedDate() != null)
			userEntity.addAttribute(new Attribute("dam.user.modificationDate", u.getLastModifiedDate()));
		if (u.getNotes() != null)
			userEntity.addAttribute(new Attribute("dam.user.notes", u.getNotes()));
		if (u.getEmail() != null)
		{
			userEntity.addAttribute(
					new Attribute("esp.user.email", u.getEmail()));
		}
		if (u.getDefaultCatalog() != null)
		{
			userEntity.addAttribute(
					new Attribute("dam.user.defaultCatalog", u.getDefaultCatalog()));
		}
		if (u.getIdentSvcUuid() != null)
		{
			userEntity.addAttribute(
					new Attribute("dam.user.identSvcUuid", u.getIdentSvcUuid()));
		}
		if (u.getLdapSourceDN() != null)
		{
			userEntity.addAttribute(
					new Attribute("dam.user.ldapSourceDN", u.getLdapSourceDN()));
		}
		// Written as "true" or "false", which createUserFromEntity() reads back through
		// Boolean.parseBoolean.
		if (u.isFromLDAP() != null)
		{
			userEntity.addAttribute(
					new Attribute("dam.user.fromLdap", u.isFromLDAP().toString()));
		}
		return userEntity;
	}
	
	/**
	 * True for null, or when the first element is "*". A "*" in any later position is not a
	 * wildcard, and an empty array gives false.
	 */
	private static boolean isAllAttributes (String[] tokens)
	{
		if (tokens == null)
		{
			return true;
		}
		return (tokens.length > 0) && "*".equals(tokens[0]);
	}
	
	/**
	 * Builds an entity template for the query specified in the list of attribute tokens.
	 * @param tokens list of attribute tokens; if they map to actual attribute definitions, they
	 * will be added to the result entity for the query.
	 * @return entity to be used in a query for user-related entities.
	 */
	public static Entity makeReturnTemplate(String[] tokens)
	{
		if (isAllAttributes(tokens))
		{
			return Query.makeReturnTemplate(true, false);
		}
		// Unknown tokens and "UUID" are skipped without notice, and an empty array yields a
		// template with no attributes.
		Entity retval = new Entity();
		retval.setEntityDef("dam.user");
		
		for (String token : tokens)
		{
			String def = tokenToAttributeDef.get(token);
			if (def != null)
			{
				retval.addAttribute(new Attribute(def, ""));
			}
		}
		return retval;
	}
	
	/**
	 * Does user data represented by tokens include a uuid?
	 * @param tokens - set of strings representing user data.
	 * @return true if tokens is null, starts with "*" or explicitly contains a "UUID" token, false otherwise
	 */
	public static boolean containsUuidToken(String[] tokens)
	{
		// Also keeps the loop below from running on a null array.
		if (isAllAttributes(tokens))
		{
			return true;
		} // else easy lookup over list
		for (String token : tokens)
		{
			if (token.equals(UserData.UUID.toString()))
			{
				return true;
			}
		}
		return false;
	}
}
