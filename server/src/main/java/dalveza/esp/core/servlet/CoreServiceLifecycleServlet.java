/*
 * Runs the servlet-container lifecycle of the core service tier. init looks up a product-supplied
 * initializer and hands it this servlet, which the initializer drives through the public start
 * methods and clearTransitionalStartupState; destroy stops threads and managers, then calls an
 * optional product destroyer. Server state lives in StateManager as a transitional state plus a
 * last tracked state, and each change is written to AdminLog. The public accessState field carries
 * a pending state from the initializer to clearTransitionalStartupState, which logs it and resets
 * it to null. HTTP GET and POST both answer with the current access state wrapped in double
 * brackets.
 */
package dalveza.esp.core.servlet;

import dalveza.esp.core.manager.ChangesManager;
import dalveza.esp.core.manager.SystemManager;
import dalveza.esp.core.scheduler.QuartzManager;
import dalveza.esp.core.util.AdminLog;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.dto.Port;
import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.state.State;
import dalveza.esp.state.StateManager;
import dalveza.esp.util.ProductImplLookup;

import java.io.IOException;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Super class of apps "VaultServlet" , to do any lifecycle-held state
 */
public class CoreServiceLifecycleServlet extends HttpServlet {

    /**
     * Class for handling startup within the CoreService tier.
     */
    public interface CoreServiceInitializerIF {
        /**
         * Receives this servlet so product code can call its public start methods and
         * clearTransitionalStartupState; any exception it throws fails init.
         */
        void initProduct(final CoreServiceLifecycleServlet theLifecycleServlet) throws Exception;
    }

    /**
     * Class for handling shutdown within the CoreService tier.  Always called AFTER destroy method.
     */
    public interface CoreServiceDestroyerIF {
        /**
         * Runs after super.destroy() inside destroy; any exception it throws is only logged.
         */
        void destroyProduct(final CoreServiceLifecycleServlet theLifecycleServlet) throws Exception;
    }

    /**
     * In destroy, interrupted and joined for up to 60 seconds when non-null.
     */
    private Thread datastoreManagerThread = null;
    /**
     * In destroy, interrupted and joined for up to 10 seconds when non-null.
     */
    private Thread loginSessionManagerThread = null;
    /**
     * Pending access state set during product initialization; clearTransitionalStartupState logs
     * and tracks it, then resets it to null, and init warns if it is still set afterwards.
     */
    public String accessState = null;

    static {
        CoreServiceLog.debug("LOADING dalveza.esp.core.servlet.VaultServlet");
    }

    /**
     * Configure all services and assets managed by this container
     */
    @Override
    public void init() throws ServletException {

        CoreServiceLog.debug("CALLED METHOD " + CoreServiceLifecycleServlet.class.getName() + " - init()");

        super.init();

        // Handles all core server initialization tasks that must be done before transitioning to an STARTED state.
        // This assumes that product-defined services have been loaded into ProductImplLookup
        CoreServiceInitializerIF initializer;
        try {

            // A null result is turned into an exception, so a failed lookup and a missing
            // implementation both end in the same ServletException and stop the servlet from
            // starting.
            initializer = (CoreServiceInitializerIF) ProductImplLookup.getInstance(ProductImplLookup.ImplObjectID.CORE_SERVICE_INITIALIZATION);
            if (initializer == null) {
                throw new Exception("ProductImplLookup.getInstance() returned null, with no exception thrown");
            }
        }
        catch (Exception e) {
            throw new ServletException("Could not load product-defined core service initialization class", e);
        }

        try {

            // All product-specific startup runs here, before the licence check below; the warning
            // that follows shows the initializer is expected to finish by calling
            // clearTransitionalStartupState.
            initializer.initProduct(this);
        }
        catch (Exception e) {
            throw new ServletException("Exception from product-defined core service initialization", e);
        }

        // A non-null accessState here means the pending state was never logged or tracked; it is
        // only warned about, not applied.
        if (accessState != null) {

            CoreServiceLog.warn("product CoreServiceInitializer may not have called clearTransitionalStartupState()"
                            + " - accessState is still non-null (" + accessState + ")");
        }

        try {

            LicenseManagerIF lm = ProductImplLookup.getLicenseManagerIF();
            // Demo-mode logging is informational only: a SerialNumberException is printed and init
            // still completes.
            if (lm.isDemoMode(LicenseManagerIF.SEAT_TYPE.MAIN_PRODUCT)) {

                // log the remaining demo days
                int daysRemaining = lm.getDaysRemaining(LicenseManagerIF.SEAT_TYPE.MAIN_PRODUCT);
                AdminLog.logDemoMode(daysRemaining);
            }
        }
        catch (SerialNumberException sne) {
            sne.printStackTrace();
        }
    }

    /**
     * init never calls the start methods directly; they are public so the product initializer that
     * receives this servlet can call them.
     */
    public void startChangesManager() {

        CoreServiceLog.debug("Starting ChangesManager...");
        ChangesManager.getInstance().startup();
    }

    public void startDatastoreManagerThread() {

        CoreServiceLog.debug("Starting DataStoreManager thread...");
        datastoreManagerThread.start();
    }

    public void startQuartzScheduler() {

        CoreServiceLog.debug("Starting QuartzManager scheduler service...");
        QuartzManager.getInstance().startSchedulerService();
    }

    public void clearTransitionalStartupState() {

        CoreServiceLog.debug("Clearing transitional server state...");
        // Going through setServerTransitionalState admin-logs Started only when a transitional
        // state was set; if none was set, the call is a no-op and nothing is logged.
        setServerTransitionalState(null);

        // Clear the transitional port in PreferencesManager
        clearTransitionalPortsFromPrefereces();

        // Track the server as started
        StateManager.getInstance().setLastTrackedState(State.Started.toString());

        // Log and track a pending access state, if any
        if (accessState != null) {
            // Tracked after Started, so the pending state, not Started, ends as the last tracked
            // state that doPost compares against.
            AdminLog.logServerStateChange(accessState);
            StateManager.getInstance().setLastTrackedState(accessState);
            accessState = null;
        }
    }

    public void startBonjourManager() {

        CoreServiceLog.debug("Starting BonjourManager scheduler service...");
    }

    public void cacheCurrentlyBoundServerPorts() {

        CoreServiceLog.debug("Caching current port usage.");
        // The set is used only for debug logging here; when debug is off, the loop is skipped.
        Set<Port> boundPorts = SystemManager.getInstance().getCurrentlyBoundPorts();
        if (CoreServiceLog.isDebugEnabled()) {
            for (Port p : boundPorts) {
                CoreServiceLog.debug("Port " + p.getToken() + " is bound to port " + p.getPort());
            }
        }
    }

    /**
    * Teardown all services and assets managed by this container
    */
    @Override
    public void destroy() {

        CoreServiceLog.debug("CALLED METHOD " + CoreServiceLifecycleServlet.class.getName() + " - destroy()");

        // DB really needs to be up to do shutdown work
        setServerTransitionalState(State.Stopping);

        // Kick off shutting down various managers and threads
        if (loginSessionManagerThread != null) {

            // Interrupt first, then wait at most 10 seconds; if the thread has not stopped by
            // then, shutdown carries on without it, and an InterruptedException during the wait is
            // ignored.
            loginSessionManagerThread.interrupt();
            try {

                loginSessionManagerThread.join(10000);
            }
            catch (InterruptedException ie) {

            }
        }

        if (datastoreManagerThread != null) {

            // Stopped while the transitional state is already Stopping and before the scheduler
            // and ChangesManager shut down.
            datastoreManagerThread.interrupt();
            try {

                // wait up to one minute for the thread to finish
                datastoreManagerThread.join(60000);
            }
            catch (InterruptedException ie) {

            }
        }

        // The scheduler and ChangesManager stop only after both threads have been interrupted and
        // have either been joined or timed out.
        QuartzManager.getInstance().stopSchedulerService();
        ChangesManager.getInstance().shutdown();

        // super.destroy() runs before the product destroyer, matching the CoreServiceDestroyerIF
        // contract.
        super.destroy();

        CoreServiceDestroyerIF destroyer = null;
        try {

            // Unlike in init, a missing destroyer is normal here: the exception is caught and only
            // debug-logged, leaving destroyer null so the call below is skipped.
            destroyer = (CoreServiceDestroyerIF) ProductImplLookup.getInstance(ProductImplLookup.ImplObjectID.CORE_SERVICE_DESTRUCTION);
            if (destroyer == null) {
                throw new Exception("ProductImplLookup.getInstance() returned null, with no exception thrown");
            }
        }
        catch (Exception e) {

            // NOT significant, indicates absence of "product-defined core service destruction class"
            CoreServiceLog.debug("Could not load product-defined core service destroyer class", e);
        }

        try {

            if (destroyer != null) {
                destroyer.destroyProduct(this);
            }
        }
        catch (Exception e) {

            // NOT significant, only logged
            CoreServiceLog.error("Exception from product-defined core service destruction", e);
        }
    }

    /**
    * Process an AXIS servlet "GET" istruction
    */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // GET and POST give identical responses, so a client can poll the state either way.
        doPost(request, response);
    }

    /**
    * Process an AXIS servlet "POST" instruction
    */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // Check if there is any state change that we need to persist (like starting)
        String accessState = getServerAccessState();

        // fall back to the started state
        String displayState = ((accessState == null) ? State.Started.toString() : accessState);
        // Logs only on change. For example, if StateManager reports Stopping and the last tracked
        // state is the Started string, one admin-log line is written and Stopping becomes tracked,
        // so the next poll writes none. The local accessState here shadows the field and comes
        // from StateManager.
        if (!displayState.equals(StateManager.getInstance().getLastTrackedState())) {

            // log the current server state
            AdminLog.logServerStateChange(displayState);
            StateManager.getInstance().setLastTrackedState(displayState);
        }

        // Respond with the current server access state
        response.setContentType("text/plain");
        // For a state string S the body is [[S]]; if printing S fails, the word error goes between
        // the brackets instead.
        response.getOutputStream().print("[["); // delimits the state for the client
        try {

            response.getOutputStream().print(displayState);
        }
        catch (Exception e) {

            response.getOutputStream().print("error");
        }
        response.getOutputStream().print("]]");
    }

    /** Get the access state of the server. */
    public String getServerAccessState() {
        String currentState = null;
        try {
            // An IOException while reading the state yields null, which doPost reports as Started.
            currentState = StateManager.getInstance().getServerAccessState();
        }
        catch (IOException e) {
            // eat io exceptions due to not being able to read from file.
        }
        return currentState;
    }

    /**
     * Set the transitional server state to a particular value.  A null state clears
     * the transitional state and logs the server as started.
     */
    public void setServerTransitionalState(State state) {

        CoreServiceLog.debug("CALLED METHOD " + CoreServiceLifecycleServlet.class.getName() + " - setServerTransitionalState()");

        // If the server transitional state changes, update what the server persists as our 
        // transient access status to the client
        String currentState = StateManager.getInstance().getServerTranitionalState();
        // Four cases. A null-to-null call and a same-state call return early without touching
        // StateManager or the admin log. A null state clears the stored state and admin-logs
        // Started. Any other state is stored, and it is admin-logged only when it is Starting, so
        // Stopping from destroy is stored but not logged here.
        if (currentState == null && state == null) {

            CoreServiceLog.debug("Setting server state to null, but it's already null - no-op.");
            return;
        }
        else if (currentState != null && state != null && currentState.equals(state.toString())) {

            String stateString = state.toString();
            CoreServiceLog.debug("Setting server state to " + stateString + ", but it's already " + stateString + " - no-op.");
            return;
        }
        else if (state == null) {

            CoreServiceLog.debug("Setting server state to null, logging state as started.");

            // Kill the tranitional state, all good things must come to an end
            StateManager.getInstance().setServerTransitionalState(null);

            // Put a line in the admin.log with the "current" state
            AdminLog.logServerStateChange(State.Started.toString());
        }
        else {

            String stateString = state.toString();
            CoreServiceLog.debug("Setting server state to " + stateString);

            StateManager.getInstance().setServerTransitionalState(State.getState(state.toString()));

            if (state.equals(State.Starting)) {

                // Only the starting state is admin-logged here
                CoreServiceLog.debug("Admin-logging server state");
                AdminLog.logServerStateChange(state.toString());
            }
        }
    }

    /** Clear any server ports that were set that are not actually supposed to be preferences */
    private void clearTransitionalPortsFromPrefereces() {

        PreferencesManager p = new PreferencesManager();
        // Removes the two current-port keys from the default preferences once
        // clearTransitionalStartupState ends startup.
        p.removeDefaultPreference("jboss.http.port.current");
        p.removeDefaultPreference("jboss.jnp.port.current");
    }
}
