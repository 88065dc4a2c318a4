/*
 * Holds a restriction query, a matching-values query and result options for one catalog, and is
 * both an Invocable and a DB.Transaction. Both invoke and runDatabaseCommands throw a
 * DamEspException with FaultCode.UnexpectedError on every call, so no query runs and the stored
 * fields are never read.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

public class GetAssetsWithBatchOfValues extends DB.Transaction<AssetQueryResults> implements Invocable<AssetQueryResults>
{
    private String			sessionId;
    private String			catalogId;
    private AssetQuery		restrictionQuery;
    private AssetQuery		matchingValuesQuery;
    private AssetQueryResultOptions resultOptions;

    public GetAssetsWithBatchOfValues(String sessionId, String catalogId,
        AssetQuery restrictionQuery, AssetQuery matchingValuesQuery, 
        AssetQueryResultOptions resultOptions)
    {
        // A new DB is handed to the DB.Transaction base at construction.
        super(new DB());
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.restrictionQuery = restrictionQuery;
        this.matchingValuesQuery = matchingValuesQuery;
        this.resultOptions = resultOptions;
    }

    @Override
    public AssetQueryResults invoke() throws DamEspException
    {
        // Callers always receive an UnexpectedError fault here, whatever the parameters.
        throw new DamEspException(FaultCode.UnexpectedError, "UNIMPLEMENTED METHOD");
    }

    @Override
    public AssetQueryResults runDatabaseCommands() throws Exception
    {
        throw new DamEspException(FaultCode.UnexpectedError, "UNIMPLEMENTED METHOD");
    }
}
