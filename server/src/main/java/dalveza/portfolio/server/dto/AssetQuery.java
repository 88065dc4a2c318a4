/*
 * Carries a search request: a gallery id, an optional tree of query terms, an optional cache id
 * and sort options. The static validate checks the request against a map of field definitions
 * keyed by field name. It checks the sort field first and then hands the term tree to
 * AssetQueryTerm.validate.
 */
package dalveza.portfolio.server.dto;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.util.DamEspException;

import java.io.Serializable;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;

public class AssetQuery implements Serializable {

	private static final long serialVersionUID = 2020678767706829994L;
	
	private String galleryId;
	private AssetQueryTerm queryTerm;
	private String queryCacheId;
	private SortOptions sortOptions;
	
	@XmlElement(nillable=true, required=true)
	public String getGalleryId() {
		return galleryId;
	}
	public void setGalleryId(String galleryId) {
		this.galleryId = galleryId;
	}
	@XmlElement(nillable=true, required=true)
	public AssetQueryTerm getQueryTerm() {
		return this.queryTerm;
	}
	public void setQueryTerm(AssetQueryTerm qt) {
		this.queryTerm = qt;
	}
	
	@XmlElement(nillable=true, required=true)
	public String getQueryCacheId() {
		return this.queryCacheId;
	}
	public void setQueryCacheId(String q) {
		this.queryCacheId = q;
	}

	@XmlElement(nillable=true, required=true)
	public SortOptions getSortOptions() {
		return sortOptions;
	}
	public void setSortOptions(SortOptions sortOptions) {
		this.sortOptions = sortOptions;
	}

	
	
	
	
	/**
	 * Bad client input raises DamEspException with InvalidParameters, but a missing defs map when
	 * a sort field is named raises IllegalArgumentException. Without a sort field name, defs is
	 * not needed here, though the term check still requires it for a non-null term.
	 */
	public static void validate(AssetQuery query, Map<String, FieldDefinition> defs) throws DamEspException {
		if (null == query) {
			throw new DamEspException(FaultCode.InvalidParameters, "assetQuery cannot be null.");
		}
		
		if (null != query.getSortOptions() && null != query.getSortOptions().getSortFieldName()) {
			// make sure we have the field definitions
			if (null == defs) {
				throw new IllegalArgumentException("defs cannot be null when validating an AssetQuery.");
			}
			
			// make sure they're valid
			String sortField = query.getSortOptions().getSortFieldName();
			FieldDefinition sortFieldDef = defs.get(sortField);
			if (null == sortFieldDef) {
				throw new DamEspException(FaultCode.InvalidParameters, "Field definition for sort field " + sortField + " not found.");
			}
			if (sortFieldDef.isMultivalued()) {
				throw new DamEspException(FaultCode.InvalidParameters, "specified sort field " + sortField + " is multivalued.");
			}
			if (!sortFieldDef.isSortable()) {
				throw new DamEspException(FaultCode.InvalidParameters, "specified sort field " + sortField + " is not sortable.");
			}
			
			// A null column from DB.datatypeToColumn is treated as unsortable, even when the
			// definition reports isSortable.
			String sortColumn = DB.datatypeToColumn(sortFieldDef.getType(), false);
			if (null == sortColumn) {
				throw new DamEspException(FaultCode.InvalidParameters, "specified sort field " + sortField + " is not sortable.");
			}
		}
		
		AssetQueryTerm.validate(query.getQueryTerm(), defs);
	}
}
