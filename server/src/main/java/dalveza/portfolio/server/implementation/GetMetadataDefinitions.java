/*
 * Returns every metadata definition on the server, each with its translated display names, to any
 * valid session; no catalog is involved. Definitions and translations come from two separate
 * database reads. The translations are keyed by definition id and joined in memory. Any failure,
 * including a database error, is wrapped as a DamEspException.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.MetadataDefinition;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GetMetadataDefinitions implements Invocable<Set<MetadataDefinition>> {
	private String sessionId;

	public GetMetadataDefinitions(String sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public Set<MetadataDefinition> invoke() throws DamEspException {
		PortfolioLog.debug("GetMetadataDefinitions.invoke");

		// The null catalog id means only the session itself is checked, not access to a particular
		// catalog.
		ImplementationUtils.checkSessionId(sessionId, null);

		try {
			List<MetadataDefinition> definitions = new DB().getMetadataDefinitions();
			// Outer key is the definition id; each inner entry becomes one Attribute of key and
			// value. Example: {"x": {"fr": "Titre"}} gives definition x one display name ("fr",
			// "Titre").
			Map<String,Map<String,String>>  translations = new DB().getMetadataDefinitionTranslationsMap();
			Set<MetadataDefinition> result = new HashSet<MetadataDefinition>();
			for (MetadataDefinition d: definitions) {
				result.add(d);
				// Attach the translated display names
                Map<String, String> names = translations.get(d.getId());
                // Definitions with no translation entry keep whatever display names they already
                // had; they are still added to the result.
                if (names != null) {
                    List<Attribute> displayNames = new ArrayList<Attribute>();
                    for (Map.Entry<String, String> entry : names.entrySet()) {
                        displayNames.add(new Attribute(entry.getKey(), entry.getValue()));
                    }
                    // The attribute order follows the inner map's iteration order.
                    d.setDisplayNames(displayNames.toArray(new Attribute[displayNames.size()]));
                }
			}

			return result;
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}
	}
}
