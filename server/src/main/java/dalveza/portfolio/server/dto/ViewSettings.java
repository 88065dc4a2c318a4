package dalveza.portfolio.server.dto;

import dalveza.esp.dto.Entity;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;

/**
 * User View Settings Data Transfer Object.  Note:  this only holds properties from the user-view-settings 
 * entity type, not user-objects, catalogs or parent view definitions.
 */
public class ViewSettings implements Serializable {

	private static final long serialVersionUID = 2729332292670778430L;
	
	private String id;
	private String name;
	private String settings;
	/**
	 * Boxed so "never set" can be told apart from false; the getter reports the unset state as
	 * false.
	 */
	private Boolean catalogDefault;
	
	public ViewSettings() {
	}
	
	public ViewSettings(String id, String name, String settings) {
		this.setGUID(id);
		this.setName(name);
		this.setSettings(settings);
	}
	
	
	/**
	 * View settings ID.
	 */
	@XmlElement(nillable=true, required=true)
	public String getGUID() {
		return id;
	}
	
	public void setGUID(String id) {
		this.id = id;
	}

	/**
	 * The name of the view on which this setting is based.
	 */
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The settings property defined on the user view settings.
	 */
	public String getSettings() {
		return settings;
	}

	public void setSettings(String settings) {
		this.settings = settings;
	}

	/**
	 * True if these settings are of the "Catalog default" type, meaning they are the default view
	 * settings for the catalog.
	 */
	public boolean getCatalogDefault() {
		return catalogDefault != null && catalogDefault;
	}

	public void setCatalogDefault(boolean catalogDefault) {
		this.catalogDefault = catalogDefault;
	}


	/**
	 * Converts an dalveza.esp.dto.Entity to our fatter DTO.
	 */
	public static ViewSettings createFromEntity(Entity e) {
		ViewSettings vs = new ViewSettings();
		
		vs.setGUID(e.getGUID());
		
		dalveza.esp.dto.Attribute a = null;
		
		a = e.getAttribute("dam.view-settings.name");
		if(a != null) {
			vs.setName(a.getValue());
		}

		a = e.getAttribute("dam.view-settings.properties");
		if(a != null) {
			vs.setSettings(a.getValue());
		}
		
		a = e.getAttribute("dam.view-settings.catalog-default");
		if(a != null) {
			// Only the exact lowercase "true" yields true; any other value, including "TRUE",
			// yields false.
			vs.setCatalogDefault("true".equals(a.getValue()));
		}
		
		return vs;
	}

	/**
	 * Converts a viewSettings data object into an dalveza.esp.dto.Entity object for transport or storage.
	 * The name and settings attributes are only created when they are set in the ViewSettings object.
	 */
	public static Entity createEntity(ViewSettings vs) {
		Entity e = new Entity();
		
		e.setEntityDef("dam.view-settings");
		// A null or empty GUID is left off the entity entirely.
		if (vs.getGUID() != null && !vs.getGUID().isEmpty())
			e.setGUID(vs.getGUID());
		
		if (vs.getName() != null)
			e.addAttribute(new dalveza.esp.dto.Attribute("dam.view-settings.name",	vs.getName()));
		
		if (vs.getSettings() != null)
			e.addAttribute(new dalveza.esp.dto.Attribute("dam.view-settings.properties", vs.getSettings()));
		
		// Unlike name and settings, this attribute is always written. A view read without it is
		// written back with an explicit "false".
		e.addAttribute(new dalveza.esp.dto.Attribute("dam.view-settings.catalog-default", vs.getCatalogDefault() ? "true" : "false"));
		
		return e;
	}
}
