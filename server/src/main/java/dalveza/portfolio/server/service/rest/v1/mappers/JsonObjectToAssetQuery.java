/*
 * Builds an AssetQuery from request JSON: optional sort options, the gallery id and a query term.
 * If the gallery is a smart gallery, its saved find becomes the term. An explicit "term" in the
 * JSON is applied afterward and replaces it. Terms are parsed recursively by getJsonQueryTerm. Any
 * exception is logged and rethrown as a RestFault with UnexpectedError.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.dto.GalleryType;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.SortOptions;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.server.service.rest.v1.RestFault;
import dalveza.portfolio.util.PortfolioLog;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class JsonObjectToAssetQuery implements JSONMapper<JSONObject, AssetQuery>
{
	@Override
	public AssetQuery map(JSONObject json) throws RestFault
	{
		try
		{
			AssetQuery result = new AssetQuery();

			JSONObject jsonSortOptions = json.optJSONObject("sortOptions");
			if (jsonSortOptions != null)
			{
				SortOptions sortOptions = new SortOptions();

				// Once sortOptions is present, "field" is required: getString throws when it is
				// missing, and the whole mapping fails with a RestFault.
				sortOptions.setSortFieldName(jsonSortOptions.getString("field"));

				String sortOrder = jsonSortOptions.optString("order");
				// The order is ascending only for the exact string "asc"; "desc" or "ASC" give
				// descending.
				sortOptions.setSortOrderAscending(sortOrder == null ? true : "asc".equals(sortOrder));

				result.setSortOptions(sortOptions);
			}

			result.setGalleryId(json.optString("galleryId", null));

			DB db = new DB();
			// Every mapping does a gallery lookup. The saved find is only used when a gallery
			// comes back and its type is smart.
			Gallery gallery = db.getGalleryById(json.optString("galleryId", null));
			if (gallery != null && GalleryType.smart == gallery.getType())
			{
				result.setQueryTerm(gallery.getSavedFind());
			}

			// This step runs after the smart-gallery step, so a client-supplied term takes
			// precedence over the gallery's saved find.
			JSONObject jsonQueryTerm = json.optJSONObject("term");
			if (jsonQueryTerm != null)
			{
				AssetQueryTerm qTerm = getJsonQueryTerm(jsonQueryTerm);
				result.setQueryTerm(qTerm);
			}

			return result;
		}
		catch (Exception e)
		{
			PortfolioLog.error("unable to convert json to AssetQuery", e);
			throw new RestFault(FaultCode.UnexpectedError, e.getMessage());
		}
	}

	/**
	 * Parses one term. "operator" must be the exact name of a QueryOperator constant, or valueOf
	 * throws. operatorAnd and operatorOr read a "subqueries" array and parse each entry
	 * recursively, so {"operator":"operatorAnd","subqueries":[a,b]} yields one term with two
	 * subterms. Other operators read "values" as strings.
	 */
	private static AssetQueryTerm getJsonQueryTerm(JSONObject json) throws JSONException
	{
		AssetQueryTerm qterm = new AssetQueryTerm();

		String operator = json.getString("operator");
		qterm.setOperator(QueryOperator.valueOf(operator));

		if (qterm.getOperator().equals(QueryOperator.operatorAnd) || qterm.getOperator().equals(QueryOperator.operatorOr))
		{
			JSONArray jsonSubQueries = json.getJSONArray("subqueries");
			if (jsonSubQueries != null)
			{
				int len = jsonSubQueries.length();
				AssetQueryTerm[] subQueries = new AssetQueryTerm[len];
				for (int i = 0; i < len; ++i)
				{
					subQueries[i] = getJsonQueryTerm(jsonSubQueries.getJSONObject(i));
				}
				qterm.setSubqueries(subQueries);
			}
		}
		else
		{
			// assetsById and matchUnparsedQueryString take only values. Every other leaf operator
			// must also supply "field", or getString throws.
			if (!(qterm.getOperator().equals(QueryOperator.assetsById) || qterm.getOperator().equals(QueryOperator.matchUnparsedQueryString)))
			{
				qterm.setFieldName(json.getString("field"));
			}

			JSONArray jsonValues = json.getJSONArray("values");
			if (jsonValues != null)
			{
				int len = jsonValues.length();
				String[] values = new String[len];
				for (int i = 0; i < len; ++i)
				{
					values[i] = jsonValues.getString(i);
				}
				qterm.setValues(values);
			}
		}

		return qterm;
	}
}
