/*
 * Runs one SOAP API call as a template method. invokeServiceMethod refuses non-administrators
 * while the server is in Standby, runs doCheckDemoMode, then calls the subclass's doIt. It repeats
 * doIt after a pause when a ConcurrencyException surfaces directly or anywhere in a cause chain.
 * Other failures are logged under msg and turned by createSOAPFault into a thrown
 * SOAPFaultException. The credentials given to the constructor feed both isAdmin and the seat
 * reaping, and the finally block clears the thread's log details whatever the outcome.
 */
package dalveza.esp.core.service;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.LogDecorator;
import dalveza.esp.db.exception.ConcurrencyException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Credentials;
import dalveza.esp.exception.DetailedException;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InsufficientPrivilegesException;
import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.exception.SuppressThrowableIF;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.state.State;
import dalveza.esp.state.StateManager;
import dalveza.esp.util.ProductImplLookup;

import java.io.IOException;
import java.util.Iterator;
import java.util.Random;

import javax.xml.soap.Detail;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPFault;
import javax.xml.ws.soap.SOAPFaultException;

/**
 * Object that supports generic handling of
 * input param T for all SOAP API Methods.
 */
public abstract class ServiceMethod<T,R> {

    /**
     * This limits retries, not attempts: numRetries is incremented after every attempt and the
     * loop continues while it is at most 3, so doIt runs up to 4 times.
     */
    private static final int MAX_NUM_RETRIES = 3;
    private static final String RETRYING_MSG = "Concurrency violation, retrying...";
    /**
     * Built from MAX_NUM_RETRIES, so it reads "Retried 3 times, giving up" and follows any change
     * to the limit.
     */
    private static final String GIVING_UP_MSG = "Retried " + MAX_NUM_RETRIES + " times, giving up";

    /**
     * Logged at debug level before the first attempt, and used as the error log message when doIt
     * fails for a reason other than concurrency.
     */
    protected String msg = null;
    protected Credentials creds;
    protected T inputObject = null;

    /** Constructor */
    public ServiceMethod(Credentials creds, T inputObject, String msg)
    {
        this.inputObject = inputObject;
        this.creds = creds;
        this.msg = msg;
    }

    /** Implemented by subclasses to define behavior specific to a service method */
    protected abstract R doIt() throws Exception;

    public final String getMsg(){return msg;};
    public final Credentials getCreds(){return creds;};

    /** invokes an instance of a ServiceMethod sublcass */
    public R invokeServiceMethod() throws EspException{
        // service any request in this state if the requester is the administrator doing standby / shutdown
        try {
            String serverState = null;
            // An IOException leaves serverState null, which skips the Standby check entirely;
            // Standby is the only state tested here.
            try { serverState = StateManager.getInstance().getServerAccessState(); } catch (IOException ioe){}
            // createSOAPFault always throws a SOAPFaultException, so a non-administrator never
            // gets past this point in Standby; a SOAPException from building the fault becomes an
            // EspException with its message.
            if (serverState != null && serverState.equals(State.Standby.toString()))
                try { if (!isAdmin()) createSOAPFault(new InsufficientPrivilegesException("server in standby mode - must be administrator to use"));}
                        catch (SOAPException ioe) { throw new EspException(ioe.getMessage()); }
            // Runs before doIt on every call, so once the licence has time-bombed, every request
            // fails with SerialNumberException, the administrator's included.
            doCheckDemoMode();
            CoreServiceLog.debug(getMsg());

            R ret = null;
            // implement retry if it is a concurrency exception
            boolean retry = false;
            int numRetries = 0;
            do {
                if (true == retry)
                {
                    Random rand = new Random(System.currentTimeMillis());
                    try
                    {
                        // nextInt(1000) yields 0 to 999, so each pause is 500 to 1499 ms, and
                        // three retries can wait up to about 4.5 s.
                        int pauseMilliSecs = rand.nextInt(1000) + 500; // + 500 so makes sure it is never zero
                        CoreServiceLog.debug("Retry #" + numRetries + ", pausing " + pauseMilliSecs + "ms");
                        Thread.sleep(pauseMilliSecs);
                    }
                    catch (InterruptedException ex){}
                }
                retry = false; // Reset from last time
                try {
                    // call template method
                    ret = doIt();
                }
                catch (ConcurrencyException ce){
                    // Retry on concurrency check failures
                    CoreServiceLog.debug(RETRYING_MSG);
                    retry = true;
                }
                catch (Exception e){
                    // a concurrency exception may arrive wrapped in another exception
                    // check to see if it did
                    Throwable cause = e;
                    while (cause != null){
                        // Classes are compared by name, so only an exact ConcurrencyException
                        // matches, not a subclass; the walk follows getCause until it returns
                        // null.
                        if (cause.getClass().toString().equals(ConcurrencyException.class.toString())){
                            retry = true;
                            break;
                        }
                        cause = cause.getCause();
                    }

                    // if it did, retry otherwise give up
                    if (true == retry)
                         // Retry on concurrency check failures
                        CoreServiceLog.debug(RETRYING_MSG);
                    else{
                        if (e instanceof SuppressThrowableIF){
                            // Only log stack traces if debug is on
                            SuppressThrowableIF ste = (SuppressThrowableIF) e;
                            ste.suppressThrowable(!CoreServiceLog.isDebugEnabled());
                        }
                        CoreServiceLog.error(getMsg(), e);
                        // createSOAPFault never returns normally, so its SOAPFaultException leaves
                        // the loop and this method without reaching the counter below.
                        try { createSOAPFault(e);}
                        catch (SOAPException ioe) { throw new EspException(ioe.getMessage()); }
                    }
                }
                // Example: three concurrency failures and then a success leave numRetries at 4
                // with retry false, so ret is returned; a fourth failure leaves retry true and the
                // loop stops.
                ++numRetries;
            } while (true == retry && numRetries <= MAX_NUM_RETRIES);

            if (retry){
                CoreServiceLog.error(GIVING_UP_MSG);
                throw new EspException(new ConcurrencyException(GIVING_UP_MSG));
            }
            return ret;
        }
        finally{
            // Runs on every exit, thrown faults included, so log details set during this call do
            // not carry over to the thread's next request.
            LogDecorator.getInstance().clearDetailsForThread();
        }
    }

    // determine whether the user is administrator
    private boolean isAdmin(){
        // The match ignores case, so Administrator or ADMINISTRATOR also counts as the
        // administrator.
        String name = creds.getValueForKey("credentials.esp.user.name");
        return "administrator".equalsIgnoreCase(name);
    }


    /**
     * When a licence manager exists and the main product has time-bombed, it reaps all seats in
     * one transaction. It commits only if reapAllSeats returned and otherwise rolls back, letting
     * the original exception propagate. It then always throws. With no licence manager, or no
     * expiry, it returns without effect.
     */
    protected void doCheckDemoMode() throws SerialNumberException {
        // check if time bombed and if so reap all seats
        LicenseManagerIF licenseMgr = ProductImplLookup.getLicenseManagerIF();
        if ((licenseMgr != null)
            && licenseMgr.hasTimeBombed(LicenseManagerIF.SEAT_TYPE.MAIN_PRODUCT)) {
            try {
                    final PersistorIF persistor = PersistorFactory.getPersistor
                            (PersistorFactory.PersistorType.HIBERNATE_PERSISTOR);

                    persistor.getTransactionIF().beginTransaction();

                    boolean success = false;
                    try {
                        persistor.getUtilsIF().reapAllSeats(creds);
                        success = true;
                    } finally {
                        if (success) {
                            // commit.
                            persistor.getTransactionIF().commitTransaction();
                        } else {
                            // rollback.
                            persistor.getTransactionIF().rollbackTransaction();
                        }
                    }

                }
                catch (PersistenceException pe){
                    // A PersistenceException from beginning, reaping, committing or rolling back
                    // is wrapped here, in place of the timed-out message below.
                    throw new SerialNumberException("Problem expiring all licenses", pe);
                }

            // Reached after a successful reap, so the call still fails after the seats are
            // released.
            throw new SerialNumberException("Demo has timed out.");
        }
    }


    /**
     * Builds a SOAPFault and throws it; it has no normal return. For example,
     * InsufficientPrivilegesException in dalveza.esp.exception with the standby message gives
     * "fault.InsufficientPrivilegesException: server in standby mode - must be administrator to
     * use". A DetailedException's detail entries are copied into the fault detail, and the actor
     * stays null.
     */
    private void createSOAPFault(Exception e)
        throws SOAPException, SOAPFaultException
    {
        SOAPFactory factory = SOAPFactory.newInstance();
        SOAPFault sf = factory.createFault();
        String faultstring = null;
        String faultactor = null;
        Detail faultdetail = sf.addDetail();

        String fullClassName = e.getClass().getName();
        String pathName = e.getClass().getPackage().getName();
        // Drops the package prefix and its dot, leaving the simple class name; a nested class
        // keeps its Outer$Inner form.
        String name = fullClassName.substring((pathName.length() + 1));
        StringBuffer sb = new StringBuffer();
        sb.append("fault.");
        sb.append(name);
        sb.append(": ");
        sb.append(e.getMessage());
        faultstring = sb.toString();

        if (e instanceof DetailedException) {
            Detail detail = ((DetailedException) e).getDetail();
            if (detail != null)
                for (Iterator<?> it = detail.getDetailEntries(); it.hasNext();)
                    faultdetail.addChildElement((SOAPElement) it.next());
        }

        sf.setFaultActor(faultactor);
        sf.setFaultString(faultstring);

        throw new SOAPFaultException(sf);
    }
}
