/*
 * Describes which fields and which page of results a query returns, and records whether the AV
 * preview status field was asked for. The flag is derived inside setFieldNames. validate only
 * requires that at least one field name is set.
 */
package dalveza.portfolio.server.dto;

import dalveza.portfolio.util.DamEspException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlTransient;

public class AssetQueryResultOptions implements Serializable {

   private static final long serialVersionUID = 8630479567282737416L;
	
	private String[] fieldNames;
	private int pageSize;
	private int startingIndex;
	// flag that is initialized from fieldNames
	private boolean hasAvPreviewStatus = false;
	
	
	public static final String AV_PREVIEW_STATUS = "com.dalveza.portfolio.AVPreviewStatus";

	// Default field names
	public static final String[] defaultFields = {
													"Filename",
													"Last Modified",
													"Directory Path" };
	
	public static final int PAGE_SIZE_UNLIMITED = Integer.MAX_VALUE;
	
	public AssetQueryResultOptions() {
	}
	
	public String[] getFieldNames() {
		return fieldNames;
	}
	/**
	 * Copies the names into a new array, so later writes to the caller's array are not seen. A
	 * null array becomes an empty one, which validate then rejects. The flag is only raised here,
	 * never lowered, so it stays true after a later call without that name.
	 */
	public void setFieldNames(String[] fieldNames) {
		List<String> l = new ArrayList<String>();
		if(null != fieldNames) {
			for (String s : fieldNames) {
				if (AV_PREVIEW_STATUS.equals(s)) {
					hasAvPreviewStatus = true;
				}
				l.add(s);
			}
		}
		this.fieldNames = l.toArray(new String[0]);
	}
	public int getPageSize() {
		return pageSize;
	}
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	public int getStartingIndex() {
		return startingIndex;
	}
	public void setStartingIndex(int startingIndex) {
		this.startingIndex = startingIndex;
	}


	@XmlTransient
	public boolean getAvPreviewStatus() {
		return hasAvPreviewStatus;
	}
	public void setAvPreviewStatus(boolean hasAvPreviewStatus) {
		this.hasAvPreviewStatus = hasAvPreviewStatus;
	}
	
	
	
	public static void validate(AssetQueryResultOptions resultOptions) throws DamEspException {
		if (null == resultOptions) {
			throw new DamEspException(FaultCode.InvalidParameters, "resultOptions cannot be null");
		}
		if (null == resultOptions.getFieldNames() || 0 == resultOptions.getFieldNames().length) {
			throw new DamEspException(FaultCode.InvalidParameters, "resultOptions must have at least one field name");
		}
	}
	
	/**
	 * Page size and starting index stay 0, and the flag stays false because none of the default
	 * fields is the AV preview field.
	 */
	public static AssetQueryResultOptions getDefaultResultOptions() {
		AssetQueryResultOptions options = new AssetQueryResultOptions();
		options.setFieldNames(AssetQueryResultOptions.defaultFields);

		return options;
	}

}
