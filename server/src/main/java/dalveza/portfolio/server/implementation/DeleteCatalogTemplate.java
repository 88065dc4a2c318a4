/*
 * Deletes a catalog template directory and everything in it. The session is checked without a
 * catalog and must belong to a server administrator. The template id must be a UUID, the same form
 * CreateCatalogTemplate uses for directory names.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.util.FileUtils;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

import java.io.File;

public class DeleteCatalogTemplate implements Invocable<Void>
{
    private String sessionId;
	private String templateId;
	
	public DeleteCatalogTemplate(String sessionId, String templateId)
	{
		this.sessionId = sessionId;
		this.templateId = templateId;
	}
	
	public Void invoke() throws DamEspException
	{
		// check input
		ImplementationUtils.checkNullOrEmptyParameter(sessionId, "sessionId");
		ImplementationUtils.checkNullOrEmptyParameter(templateId, "templateId");
		
		// check session
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, null);
		
		// check permission
		ImplementationUtils.isServerAdministrator(session);
		
		// check template id
		ImplementationUtils.checkUUIDParameter(templateId);
		
		// find template
		File customTemplatesDir = Manifest.getCustomTemplatesDirectory();
		// The id has already passed the UUID check, so it is a single directory name directly
		// under the custom templates root.
		File templateDir = new File(customTemplatesDir + File.separator + templateId);
		if ( ! templateDir.exists())
		{
			PortfolioLog.error("template directory " + templateId + " does not exist");
			// A missing template is logged and reported as FileNotFound, and nothing is deleted.
			throw new DamEspException(FaultCode.FileNotFound, "template directory " + templateId + " does not exist");
		}
		
		// delete template
		FileUtils.deleteFolderStructure(templateDir);
		
		return null;
	}
}
