/*
 * Pairs a catalog id with an array of change-number attributes, and only stores and returns them.
 */
package dalveza.portfolio.server.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;

public class CatalogChangeStatus implements Serializable {

	private static final long serialVersionUID = 1074517947954755511L;
	
	String catalogId;
	Attribute[] changeNumbers;

	public CatalogChangeStatus() {
	}
	
	public void setCatalogId(String catalogId) {
		this.catalogId = catalogId;
	}
	
	public String getCatalogId() {
		return this.catalogId;
	}

	/**
	 * The JAXB annotation names the element "cn" and lets a null array be written as a nil
	 * element.
	 */
	@XmlElement(name="cn", nillable = true)
	public void setChangeNumbers(Attribute[] changeNumbers) {
		this.changeNumbers = changeNumbers;
	}

	public Attribute[] getChangeNumbers() {
		return this.changeNumbers;
	}
	
}
