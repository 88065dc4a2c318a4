/*
 * Declares the platform operations for starting and stopping the server and the admin server and
 * for reading or changing autostart; MacOperations implements it, and
 * PlatformOperationsFactory.makeOperations() returns an instance.
 */
package dalveza.esp.admin.system;

import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.system.AdminException;

import java.io.IOException;

public interface PlatformOperationsIF
{
	public void startServer() throws IOException, AdminException;
	
	public void stopServer() throws IOException, AdminException;
	
	public void setAutostart(final EspAdminFacade.AutostartValue autoStart) throws IOException;
	
	public String getAutostart() throws IOException, AdminException;
	
	public void startAdminServer() throws IOException, AdminException;
	
	public void stopAdminServer() throws IOException, AdminException;
	
	public void restartAdminServer() throws IOException, AdminException;
}
