package dalveza.portfolio.server.dto;

import dalveza.esp.dto.Entity;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;

/**
 * User Preferences Data Transfer Object.  Note:  this only holds properties from the UserPreferences 
 * entity type, not Users.
 */
public class UserPreferences implements Serializable {

	/**
	 * A null or empty GUID is never copied onto the entity, so the entity then carries no GUID
	 * rather than an empty one.
	 */
	private static final long serialVersionUID = -3220466251208343975L;
	
	private String id;
	private String settings;

	
	public UserPreferences() {
	}
	
	public UserPreferences(String id, String settings) {
		this.setGUID(id);
		this.setSettings(settings);
	}
	
	
	/**
	 * User preference settings ID.
	 */
	@XmlElement(nillable=true, required=true)
	public String getGUID() {
		return id;
	}
	
	public void setGUID(String id) {
		this.id = id;
	}
	
	/**
	 * The settings property defined on the user preferences.
	 */
	public String getSettings() {
		return settings;
	}

	public void setSettings(String settings) {
		this.settings = settings;
	}
	
	
	/**
	 * Converts an dalveza.esp.dto.Entity to our fatter DTO.
	 */
	public static UserPreferences createFromEntity(Entity e) {
		UserPreferences userPrefs = new UserPreferences();
		
		userPrefs.setGUID(e.getGUID());
		
		dalveza.esp.dto.Attribute a = null;
		
		// When the attribute is absent, settings stays null, and createEntity omits a null value,
		// so a round trip keeps it null.
		a = e.getAttribute("dam.user-preferences.properties");
		if(a != null) {
			userPrefs.setSettings(a.getValue());
		}
		
		return userPrefs;
	}

	/**
	 * Converts a user preferences data object into an dalveza.esp.dto.Entity object for transport or storage.
	 * Only creates Entity attributes for those that are set in the UserPreferences object.
	 */
	public static Entity createEntity(UserPreferences userPrefs) {
		Entity e = new Entity();
		
		e.setEntityDef("dam.user-preferences");
		if (userPrefs.getGUID() != null && !userPrefs.getGUID().isEmpty())
			e.setGUID(userPrefs.getGUID());
		
		// The settings attribute is written only when non-null; an empty string is still written.
		if (userPrefs.getSettings() != null)
			e.addAttribute(new dalveza.esp.dto.Attribute("dam.user-preferences.properties", userPrefs.getSettings()));
		
		return e;
	}
}
