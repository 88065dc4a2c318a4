/*
 * Declares the SOAP operations of the admin service with their wire part names and result names;
 * AdminSEI implements it and repeats the same annotations. Every operation throws only
 * PortfolioAdminFault, and every operation but login takes a part named session-id, which login's
 * result supplies. The operations cover the server lifecycle, status and admin log, ports, serial
 * numbers and licenses, and global and branding settings; the logging and backup operations are
 * not declared here.
 */
package dalveza.portfolio.admin.server.service;

import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.License;
import dalveza.esp.dto.LogFile;
import dalveza.esp.dto.Port;
import dalveza.esp.dto.ServerStatus;
import dalveza.portfolio.admin.server.exception.PortfolioAdminFault;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;

public interface AdminService
{
    /**
     * The result is labelled with name rather than partName, unlike the other operations' results;
     * the returned session id is the value every other operation takes as its first argument.
     */
    @WebMethod
    @WebResult(name="session-id")
    public abstract String login(final @WebParam(partName="user-name") String userName,
            final @WebParam(partName="password") String password) throws PortfolioAdminFault;

    @WebMethod
    public abstract void logout(final @WebParam(partName="session-id") String sessionId) throws PortfolioAdminFault;

    @WebMethod
    public abstract void startServer(final @WebParam(partName="session-id") String sessionId) throws PortfolioAdminFault;

    /**
     * The implementation also invalidates Identity sessions after a successful stop, and
     * restartServer does the same.
     */
    @WebMethod
    public abstract void stopServer(final @WebParam(partName="session-id") String sessionId) throws PortfolioAdminFault;

    @WebMethod
    public abstract void restartServer(final @WebParam(partName="session-id") String sessionId) throws PortfolioAdminFault;

    @WebMethod
    @WebResult(partName="server-status")
    public abstract ServerStatus getServerStatus(final @WebParam(partName = "session-id") String sessionId) throws PortfolioAdminFault;
    
    @WebMethod
    @WebResult(partName = "adminlog")
    public abstract LogFile getAdminLog(final @WebParam(partName = "session-id") String sessionId,
            final @WebParam(partName = "starting-line-number") Integer startingLineNumber) throws PortfolioAdminFault;

    @WebMethod
    @WebResult(partName="ports")
    public abstract Port[] getPorts(final @WebParam(partName="session-id") String sessionId) throws PortfolioAdminFault;

    /**
     * Returns a bare int; in the implementation this is always the facade's value, because
     * failures are thrown as faults rather than signalled by a special port number.
     */
    @WebMethod
    @WebResult(partName="port")
    public abstract int findUnusedPort(final @WebParam(partName="session-id") String sessionId) throws PortfolioAdminFault;
    
    @WebMethod
    public abstract void setPorts(final @WebParam(partName="session-id") String sessionId,
            final @WebParam(partName="ports") Port[] ports) throws PortfolioAdminFault;

    @WebMethod
    @WebResult(partName="license")
    public abstract License addSerialNumber(
            final @WebParam(partName="session-id") String sessionId,
            final @WebParam(partName="serial-number") String serialNum) throws PortfolioAdminFault;

    @WebMethod
    public abstract void deleteSerialNumber(
            final @WebParam(partName="session-id") String sessionId,
            final @WebParam(partName="serial-number") String serialNum) throws PortfolioAdminFault;
    
    @WebMethod
    @WebResult(partName="licenses")
    public abstract License[] listLicenses(final @WebParam(partName="session-id") String sessionId) throws PortfolioAdminFault;
    
    @WebMethod
    @WebResult(partName="settings")
    public Attribute[] getGlobalServerSettings(final @WebParam(partName="session-id") String sessionId) throws PortfolioAdminFault;
    
    @WebMethod
    public void setGlobalServerSettings(final @WebParam(partName="session-id") String sessionId,
            final @WebParam(partName="settings") Attribute[] settings) throws PortfolioAdminFault;

    /**
     * Branding settings travel as one string under the part name settings, and the implementation
     * hands them to the facade unchanged.
     */
    @WebMethod
    @WebResult(partName="settings")
    public String getBrandingSettings(final @WebParam(partName="session-id") String sessionId)
            throws PortfolioAdminFault;

    /**
     * The Java parameter is called xml here, but the wire part name is settings, matching the
     * getter's result part.
     */
    @WebMethod
    public void setBrandingSettings(final @WebParam(partName="session-id") String sessionId,
            final @WebParam(partName="settings") String xml)
            throws PortfolioAdminFault;
}
