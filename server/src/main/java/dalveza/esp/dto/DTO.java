/*
 * Gives every data object a nullable Long primary key, reached through a getter and setter, and a
 * copy constructor that subclasses chain to. The key is kept out of XML binding.
 */
package dalveza.esp.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Base of the ESP data objects. The primary key is the row id the persistor gives an object; it is
 * null until the object is stored.
 */
public class DTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long primaryKey;

	public DTO() {
	}

	/**
	 * Copy constructor. A null original is rejected.
	 */
	public DTO(DTO that) {
		if (that == null) {
			throw new IllegalArgumentException("IllegalArgumentException: cannot copy a null DTO");
		}
		this.primaryKey = that.primaryKey;
	}

	@XmlTransient
	public Long getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(Long primaryKey) {
		this.primaryKey = primaryKey;
	}
}
