/*
 * Returns search completion suggestions for a term in one catalog, flattened to single-line
 * strings.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.EspException;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GetCompletionTerms implements Invocable<Collection<String>>
{
    String sessionId;
    String catalogId;
    String term;

    public GetCompletionTerms(String sessionId, String catalogId, String term)
    {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.term = term;
    }

    @Override
    public Collection<String> invoke() throws DamEspException
    {
        PortfolioLog.debug("GetCompletionTerms.invoke");
        // Both parameters must be non-empty before the session is checked against the catalog.
        ImplementationUtils.checkNullOrEmptyParameter(this.catalogId, "catalogId");
        ImplementationUtils.checkNullOrEmptyParameter(this.term, "term");
        ImplementationUtils.checkSessionId(this.sessionId, this.catalogId);
        List<String> result = new ArrayList<String>();
        List<String> suggestions = new ArrayList<String>();
        try
        {
            suggestions = ElasticSearchServer.getSuggestedTerms(this.catalogId, this.term);
        }
        catch (EspException e)
        {
            throw DamEspException.damEspExceptionForEspException(e);
        }

        // A null suggestion list yields an empty result rather than an error.
        if (null != suggestions)
        {
            for (String completion: suggestions)
            {
                // Line breaks become spaces and runs of whitespace collapse to one space. For
                // example, "a\r\nb" becomes "a\r b", then "a  b", then "a b".
                String normalized = completion.replaceAll("\\n", " ");
                normalized = normalized.replaceAll("\\r", " ");
                normalized = normalized.replaceAll("\\s{2,}"," ");                
                result.add(normalized);
            }
        }
        return result;
    }
}
