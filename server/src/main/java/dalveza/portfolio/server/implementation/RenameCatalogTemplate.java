/*
 * Renames a custom catalog template by rewriting the "Name" entry in the template's
 * CatalogProperties.plist. Only a server administrator may do this. The three parameters are
 * checked for presence first, then the session and administrator status, then the template id's
 * UUID form. Only after all of these pass is any file read or written. Every failure surfaces as a
 * DamEspException carrying a FaultCode.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.deployment.Manifest;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import xmlwise.Plist;
import xmlwise.XmlParseException;

public class RenameCatalogTemplate implements Invocable<Void> {

	private String sessionId;
	private String templateId;
	private String newName;

	public RenameCatalogTemplate(String sessionId, String templateId, String newName) {
		this.sessionId = sessionId;
		this.templateId = templateId;
		this.newName = newName;
	}
	
	@Override
	public Void invoke() throws DamEspException {
		ImplementationUtils.checkNullOrEmptyParameter(sessionId, "sessionId");
		ImplementationUtils.checkNullOrEmptyParameter(templateId, "templateId");
		ImplementationUtils.checkNullOrEmptyParameter(newName, "newName");

		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, null);
		if (!ImplementationUtils.isServerAdministrator(session)) {
			throw new DamEspException(FaultCode.InsufficientPrivileges, "User is not a server administrator.");
		}
		
		// The id is checked as a UUID only after the caller is known to be an administrator, and
		// before it is joined into a directory path.
		ImplementationUtils.checkUUIDParameter(templateId);

		File customTemplatesDir = Manifest.getCustomTemplatesDirectory();
		File templateDir = new File(customTemplatesDir + File.separator + templateId);
		// A missing template directory is reported as FileNotFound, while a missing or unreadable
		// plist inside an existing directory ends in one of the UnexpectedError branches below.
		if (!templateDir.exists()) {
			PortfolioLog.error("template directory "+templateId+" does not exist");
			throw new DamEspException(FaultCode.FileNotFound, 
					"template directory "+templateId+" does not exist");
		}

		// load the propsFile, change the name and write it back
		File catalogPropertiesFile =
			new File(templateDir.getAbsolutePath() + File.separator + "CatalogProperties.plist");
		try {
			// The whole dictionary is loaded and written back, so every key other than "Name" is
			// stored again with its loaded value.
			Map<String, Object> propertiesMap = Plist.load(catalogPropertiesFile);
			propertiesMap.put("Name", newName);
			Plist.store(propertiesMap, catalogPropertiesFile);

		} catch (IOException e) {
			PortfolioLog.error(e);
			throw new DamEspException(FaultCode.UnexpectedError, e.getMessage());

		} catch (XmlParseException e) {
			// Parse failures and I/O failures both map to UnexpectedError and differ only in what
			// is logged.
			PortfolioLog.error("unable to parse catalog properties file", e);
			throw new DamEspException(FaultCode.UnexpectedError, e.getMessage());

		}
	
		return null;
	}
}
