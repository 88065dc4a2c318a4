package dalveza.esp.admin.service;

import dalveza.esp.dto.License;
import dalveza.esp.dto.LogFile;
import dalveza.esp.dto.Port;
import dalveza.esp.dto.ServerStatus;

/**
 * Administrative operations on the ESP server. Every method except login takes the session id that
 * login returns, and logout ends that session. All methods declare Exception, so callers must
 * handle any failure type. The port array is read with getPorts and replaced with setPorts for the
 * same session.
 */
public interface AdminServiceIF
{

/**
 * adds a new serial number to the ESP server.
 * @param sessionId
 * @param serialNumber
 * @return
 * @throws Exception
 */
public License addSerialNumber(String sessionId, String serialNumber) throws Exception;

/**
 * deletes a serial number.
 * @param sessionId
 * @param serialNumber
 * @throws Exception
 */
public void deleteSerialNumber(String sessionId, String serialNumber) throws Exception;

/**
 * reads the admin log file.
 * @return
 * @throws Exception
 */
public LogFile getAdminLog(String sessionId, Integer startLine) throws Exception;

/**
 * returns the current status of the ESP server.
 * @return
 * @throws Exception
 */
public ServerStatus getServerStatus(String sessionId) throws Exception;


/**
 * Used to find an unused port.
 * @param sessionId
 * @return
 * @throws Exception
 */
public int findUnusedPort(String sessionId) throws Exception;

/**
 * Return an array of ports from the session.
 * @param sessionId
 * @return
 * @throws Exception
 */
public Port[] getPorts(String sessionId) throws Exception;


/**
 * set the port array in the session.
 * @param sessionId
 * @param p
 * @throws Exception
 */
public void setPorts(String sessionId, Port[] p) throws Exception;

/**
 * returns an array of all licenses that are known by the ESP server.
 * @return
 * @throws Exception
 */
public License[] listLicenses(String sessionId) throws Exception;

/**
 * tells the ESP server to boot up.
 * @param sessionID
 * @throws Exception
 */
public void startServer(String sessionID) throws Exception;

/**
 * informs the ESP server that it needs to stop running.
 * @param sessionId
 * @throws Exception
 */
public void stopServer(String sessionId) throws Exception;


/**
 * Logs out the current session on the specified admin object
 */
public void logout(String sessionId) throws Exception;

/**
 * Login with the supplied user name and password.
 * @return The created session
 */
public String login(String userName, String password) throws Exception;

}
