/*
 * Holds one page of query results: the returned assets, the total number of matching assets, and
 * the query cache id.
 */
package dalveza.portfolio.server.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;

public class AssetQueryResults implements Serializable
{

	private static final long serialVersionUID = 1562074267409535179L;
	
	private int totalNumberOfAssets;
	
	private Collection<Asset> assets = new ArrayList<Asset>();
	private String queryCacheId;

	public AssetQueryResults() {}
	
	public int getTotalNumberOfAssets()
	{
		return totalNumberOfAssets;
	}
	
	public void setTotalNumberOfAssets(int totalNumberOfAssets)
	{
		this.totalNumberOfAssets = totalNumberOfAssets;
	}
	
	/**
	 * Never returns null; a missing list gives an empty array.
	 */
	public Asset[] getAssets()
	{
		if (assets == null) {
			return new Asset[0];
		}
		return assets.toArray(new Asset[0]);
	}

	/**
	 * Replaces the current assets: a non-empty list is dropped, and addAsset builds a new one from
	 * the array in order.
	 */
	public void setAssets(Asset[] assets)
	{
		if (this.assets != null && !this.assets.isEmpty()) {
			this.assets = null;
		}
		for (Asset asset : assets) {
			addAsset(asset);
		}
	}
	
	@XmlElement(nillable=true, required=true)
	public String getQueryCacheId() {
		return queryCacheId;
	}

	public void setQueryCacheId(String qid) {
		this.queryCacheId = qid;
	}

	public void addAsset(Asset asset)
	{
		if (this.assets == null) {
			this.assets = new ArrayList<Asset>();
		}
		this.assets.add(asset);
	}
	
}
