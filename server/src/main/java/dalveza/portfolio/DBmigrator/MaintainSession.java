/*
 * Background thread that polls the identity service every five seconds for catalog import progress
 * and prints each update on the same console line. It stops only on interrupt or on a service
 * fault; otherwise it runs until main ends the process with System.exit.
 */
package dalveza.portfolio.DBmigrator;

import dalveza.portfolio.service.identity.IdentitySEI;
import dalveza.portfolio.service.identity.PortfolioFault_Exception;

import java.util.List;

public class MaintainSession extends Thread {

	private String sessionId;
	private IdentitySEI idService;
	
	MaintainSession(String sessionId, IdentitySEI idService) {
		this.sessionId = sessionId;
		this.idService = idService;
	}
	
	public void run() {
		try {
			List<String> statusUpdates;
			while ( true ) {
				statusUpdates = idService.getFetchCatalogImportStatus(sessionId);
				if ( null != statusUpdates && statusUpdates.size() > 0 ) {
					for (String update : statusUpdates) {
						// The leading carriage return and trailing spaces overwrite the previous
						// update on the same line.
						System.out.print("\r    Importing " + update + "          ");
					}
				}
				sleep(5000);		
			}
		} catch ( InterruptedException er ) {
			System.out.println("Maintain Session thread got interrupt.  Exiting thread.");
		} catch ( PortfolioFault_Exception per ) {}
	}
}
