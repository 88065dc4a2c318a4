/*
 * Holds one asset as an id plus a set of named attributes, each carrying several string values.
 * Each by-name lookup and setter scans the set and acts on the first attribute whose name matches,
 * in the set's unordered iteration. The set is created lazily, so getAttributes returns null until
 * it exists. setAttributes also fills assetId from the first value of the "RID" attribute when no
 * id has been set.
 */
package dalveza.portfolio.server.dto;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class Asset implements Serializable {

	private static final long serialVersionUID = -8970476855339122994L;

	private String assetId;
	
	private Set<MultiValuedAttribute> attributes;

	public Asset() {}
	
	public String getAssetId()
	{
		return assetId;
	}
	
	public void setAssetId(String assetId)
	{
		this.assetId = assetId;
	}
	
	public MultiValuedAttribute[] getAttributes() {
		if (attributes == null) {
			return null;
		}
		return attributes.toArray(new MultiValuedAttribute[0]);
	}

	/**
	 * Appends to any existing attributes instead of replacing them, so a full replace needs
	 * clearAttributes first. Afterwards, an empty or null assetId is taken from the first "RID"
	 * value, or stays null when there is none.
	 */
	public void setAttributes(MultiValuedAttribute[] attributes) {
		if (this.attributes == null) {
			this.attributes = new HashSet<MultiValuedAttribute>();
		}
		for (MultiValuedAttribute attr : attributes) {
			this.attributes.add(attr);
		}
		if (assetId == null || assetId.isEmpty()) {
			assetId = getSingleValueForName("RID");
		}
	}
	
	public void clearAttributes() {
		attributes = new HashSet<MultiValuedAttribute>();
	}
	/**
	 * Returns the values array of the first attribute with this name. Returns null when there are
	 * no attributes or no match. It can return an empty array after removeAllValuesForName.
	 */
	public String[] getMultiValuesForName(String name) {
		if (name == null) {
			throw new IllegalArgumentException("Name param cannot be null");
		}
		String[] ret = null;
		if (getAttributes() != null) {
			for (MultiValuedAttribute attr : getAttributes()) {
				if (attr.getName().equals(name)) {
					return attr.getValues();
				}
			}
		}
		return ret;
	}
	
	/**
	 * Unlike getMultiValuesForName, a matching attribute with null or empty values is skipped and
	 * the scan goes on. A null result therefore means no matching attribute had a first value.
	 */
	public String getSingleValueForName(String name) {
		if (name == null) {
			throw new IllegalArgumentException("Name param cannot be null");
		}
		String ret = null;
		
		if (getAttributes() != null) {
			for (MultiValuedAttribute attr : getAttributes()) {
				if (attr.getName().equals(name)) {
					String[] values = attr.getValues();
					if (values != null && values.length > 0) {
						return values[0];
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Adds or updates the MultiValuedAttribute for the
	 * parameter name and values.
	 */
	public void setValuesForName(String name, String[] values){
		
		if(name == null)
			throw new IllegalArgumentException("name param cannot be null");
		
		if(values == null)
			throw new IllegalArgumentException("values param cannot be null");
		
		
		ensureAttributes();
		
		//
		// Add or update the specified multi-valued attribute
		//
   MultiValuedAttribute attribute = null;

   // attempt to find an attribute with the supplied name
   for (MultiValuedAttribute a : attributes) {

      if (name.equals(a.getName())) {

         attribute = a;
         break;
      }
   }

   // If the attribute is not found, add a new one.
   if (attribute == null) {

      attribute = new MultiValuedAttribute();
      attribute.setName(name);
      attributes.add(attribute);
   }

   attribute.setValues(values);
	}
	
	/**
	 * Replaces the values of the attribute having this name with the single
	 * given value, adding the attribute if it does not exist yet.
	 */
	public void setSingleValueForName(String name, String value){
		
		this.setValuesForName(name, new String[] { value });
	}
	
	public void setAttributeValue(String name, String value)
	{
	   setSingleValueForName(name, value);
	};

	public void setAttributeValue(String name, boolean value)
	{
	   // save booleans as "0" (false) or "1" (true).
	   this.setAttributeValue(name, (value ? "1" : "0"));
	};

	/**
	 * An int is stored as its decimal text, e.g. 42 becomes "42".
	 */
	public void setAttributeValue(String name, int value)
	{
	   this.setAttributeValue(name, String.valueOf(value));
	};

	/**
	 * Keeps the attribute but empties its values. getMultiValuesForName then returns an empty
	 * array for this name, and getSingleValueForName returns null.
	 */
	public void removeAllValuesForName(String name){

		if(name == null)
			throw new IllegalArgumentException("name param cannot be null");

		if(attributes == null)
			return;

		for(MultiValuedAttribute mva : attributes){

			if(name.equals(mva.getName())){

				mva.setValues(new String[0]);
				
				break;
			}
		}
	}
	
	private void checkAttribute(MultiValuedAttribute attribute) {
		if(attribute == null)
			throw new IllegalArgumentException("attribute param cannot be null");

		if(attribute.getName() == null)
			throw new IllegalArgumentException("attribute param's name field cannot be null");
	}
	
	public void addAttribute(MultiValuedAttribute attribute){
		checkAttribute(attribute);
		ensureAttributes();
		attributes.add(attribute);
	}
	private void ensureAttributes() {
		if (attributes == null) {
			attributes = new HashSet<MultiValuedAttribute>();
		}
	}
	
	/**
	 * Like setAttributes, this appends, but it rejects a null collection up front and never
	 * derives assetId.
	 */
	public void addAttributes(Collection<MultiValuedAttribute> attributes) {
		if(attributes == null)
			throw new IllegalArgumentException("attributes param cannot be null");
		
		ensureAttributes();
		
		for (MultiValuedAttribute attr : attributes) {
			this.attributes.add(attr);
		}
	}

}
