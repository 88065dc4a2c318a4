/*
 * Represents a catalog by name, identifier, an imported-users flag and a list of named detail
 * attributes. createCatalogFromEntity builds one from a generic entity, and getDetail and
 * setDetail read and update the details keyed by CatalogDetail constants. Equality and hashing use
 * only the name.
 */
package dalveza.portfolio.server.dto;

import dalveza.esp.dto.Entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class representing Catalog entities.
 */
public class Catalog implements Serializable {

	private static final long serialVersionUID = 5614426500087117348L;

	/**
	 * The catalog group's name
	 */
	protected String name;
	/**
	 * Flag indicating if group members were imported
	 */
	protected boolean wereUsersImported;
	// The catalog entity's GUID
	protected String catalogId;
	/**
	 * Array of details, to support various properties of the catalog
	 */
	protected Attribute[] details;
	
	public static final String USERS_IMPORTED = "dam.catalog.usersImported";
	public static final String STATUS_OFFLINE = "offline";
	public static final String STATUS_ONLINE = "online";
	
	public Catalog(String name, boolean usersImportedFromCatalog) {
		this.name = name;
		this.wereUsersImported = usersImportedFromCatalog;
		this.catalogId = null;
	}
	
	/**
	 * Copies name, flag and id but not details, so the copy starts with none.
	 */
	public Catalog(Catalog c) {
		this.name = c.getName();
		this.wereUsersImported = c.getWereUsersImported();
		this.catalogId = c.catalogId;
	}

	public Catalog() {
	}
	
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean getWereUsersImported() {
		return this.wereUsersImported;
	}

	public void setWereUsersImported(boolean wereUsersImported) {
		this.wereUsersImported = wereUsersImported;
	}

	public String getCatalogId() {
		return this.catalogId;
	}
	
	public void setCatalogId(String catalogId) {
		this.catalogId = catalogId;
	}

	public Attribute[] getDetails() {
		return details;
	}

	public void setDetails(Attribute[] attrs) {
		details = attrs;
	}

	/**
	 * Matches the constant's name(), not its token, so sizeOnDisk looks for an attribute named
	 * "sizeOnDisk". The result is the first match, or null when details is null or nothing
	 * matches.
	 */
	public Attribute getDetail(CatalogDetail tok) {
		if (details == null)
			return null;

		for (Attribute a : details) {
			if (a.getName().equals(tok.name()))
				return a;
		}
		return null;
	}

	/**
	 * An existing detail is changed in place. Otherwise a new array one longer replaces the old
	 * one, with the new attribute last.
	 */
	public void setDetail(CatalogDetail tok, String value) {
		Attribute detail = getDetail(tok);
		if (detail == null) {
			List<Attribute> newDetails = new ArrayList<Attribute>();
			if (details != null)
				newDetails.addAll(Arrays.asList(details));
			detail = new Attribute(tok.name(), value);
			newDetails.add(detail);
			setDetails(newDetails.toArray(new Attribute[newDetails.size()]));
		} else {
			detail.setValue(value);
		}
	}

	/**
	 * The assert runs only with assertions enabled. Missing attributes leave a null name and a
	 * false flag, and only the exact string "true" sets the flag.
	 */
	public static Catalog createCatalogFromEntity (Entity e) {
		assert e.getEntityDef().equals("dam.catalog");
		Catalog retval = new Catalog();
		retval.setCatalogId(e.getGUID());
		dalveza.esp.dto.Attribute attr = e.getAttribute("esp.group.name");
		if (attr != null)
			retval.setName(attr.getValue());
		attr = e.getAttribute(USERS_IMPORTED);
		if (attr != null)
			retval.setWereUsersImported(attr.getValue().equals("true"));
		return retval;
	}
	
    @Override
    public boolean equals(Object that) {
    	if (this == that)
    		return true;
    	
    	if (this.name == null)
    		return false;
    	if (!(that instanceof Catalog))
    		return false;
    	else {
    		Catalog thatCatalog = (Catalog)that;
    		return this.name.equals(thatCatalog.name);
    	}
    }    
    
    @Override
    public int hashCode() {
    	if (this.name == null)
    		return 0;
    	else
    		return this.name.hashCode();
    }
}
