/*
 * Starts the core services in a fixed order: the changes manager, the Quartz scheduler, then a
 * cache of the ports the server is bound to.
 */
package dalveza.esp.product;

import dalveza.esp.core.servlet.CoreServiceLifecycleServlet;

/**
 * The server's start, run once by CoreServiceLifecycleServlet.init(): it starts the core services
 * the servlet offers and then marks the server started.
 */
public class CoreServiceInitializer implements CoreServiceLifecycleServlet.CoreServiceInitializerIF {

	/**
	 * Each step runs only after the one before it returns, so an exception from any step
	 * propagates and the final started-state call is never reached.
	 */
	public void initProduct(final CoreServiceLifecycleServlet theLifecycleServlet) throws Exception {
		theLifecycleServlet.startChangesManager();
		theLifecycleServlet.startQuartzScheduler();
		theLifecycleServlet.cacheCurrentlyBoundServerPorts();
		// The portfolio's own start (global data, default folders, watch folders, sites, jobs)
		// goes here, before the server is marked started.
		theLifecycleServlet.clearTransitionalStartupState();
	}
}
