/*
 * Returns the server's feature names as a JSON array of strings to any valid session.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.Set;

import org.codehaus.jettison.json.JSONArray;

public class GetServerFeatures implements Invocable<JSONArray> {
    private String sessionId;

    public GetServerFeatures(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public JSONArray invoke() throws DamEspException {
        // Check session ID
        ImplementationUtils.checkNullOrEmptyParameter(sessionId, "sessionId");
        // A null catalog id means only the session is validated.
        ImplementationUtils.checkSessionId(sessionId, null);

        // Return the server's features as a JSON array
        Set<String> features = ImplementationUtils.getServerFeatures();
        // Features come from a Set, so the array order is whatever that set yields and is not
        // stable.
        JSONArray result = new JSONArray();
        for (String feature : features) {
            result.put(feature);
        }

        return result;
    }
}
