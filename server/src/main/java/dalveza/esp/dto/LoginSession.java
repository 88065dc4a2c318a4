/*
 * Carries one login session between server and client as a serializable DTO: plain properties for
 * the session UUID, user, client machine and login time, a copy constructor, and a transient reuse
 * flag that the login sets on the session it hands back. The copy constructor and toString cover
 * every property except the reuse flag.
 */
package dalveza.esp.dto;

import java.util.Date;

import javax.xml.bind.annotation.XmlTransient;

/**
 * One login of a user from a client machine. The session UUID is the login ID the client sends
 * back as credentials.esp.loginID. A null client type stands for the main client.
 */
public class LoginSession extends DTO {

	private static final long serialVersionUID = 1L;

	private String sessionUUID;
	private String userShortName;
	private String machineIP;
	private String machineUUID;
	private String clientType;
	private boolean isActive;
	/**
	 * The copy constructor copies this by reference, so the copy and the source share one Date
	 * object, and a change made through either one's Date shows in both.
	 */
	private Date loginTimeDate;

	/**
	 * Set by the login when an existing session was handed back instead of a new one. Never
	 * stored, sent or copied.
	 */
	private transient boolean reused;

	public LoginSession() {}

	/**
	 * Passes that to DTO's copy constructor for the base class's state, then copies every stored
	 * property of this class.
	 */
	public LoginSession(LoginSession that) {
		super(that);
		this.sessionUUID = that.sessionUUID;
		this.userShortName = that.userShortName;
		this.machineIP = that.machineIP;
		this.machineUUID = that.machineUUID;
		this.clientType = that.clientType;
		this.isActive = that.isActive;
		this.loginTimeDate = that.loginTimeDate;
	}

	public String getSessionUUID() {
		return sessionUUID;
	}
	public void setSessionUUID(String sessionUUID) {
		this.sessionUUID = sessionUUID;
	}

	public String getUserShortName() {
		return userShortName;
	}
	public void setUserShortName(String userShortName) {
		this.userShortName = userShortName;
	}

	public String getMachineIP() {
		return machineIP;
	}
	public void setMachineIP(String machineIP) {
		this.machineIP = machineIP;
	}

	public String getMachineUUID() {
		return machineUUID;
	}
	public void setMachineUUID(String machineUUID) {
		this.machineUUID = machineUUID;
	}

	public String getClientType() {
		return clientType;
	}
	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	/**
	 * Named getIsActive rather than isActive, so bean introspection sees a property called
	 * isActive made of this getter and setter pair.
	 */
	public boolean getIsActive() {
		return isActive;
	}
	public void setIsActive(boolean isActive) {
		this.isActive = isActive;
	}

	public Date getLoginTimeDate() {
		return loginTimeDate;
	}
	public void setLoginTimeDate(Date loginTimeDate) {
		this.loginTimeDate = loginTimeDate;
	}

	@XmlTransient
	public boolean isReused() {
		return reused;
	}
	public void setReused(boolean reused) {
		this.reused = reused;
	}

	@Override
	public String toString() {
		return "LoginSession sessionUUID=" + sessionUUID + ", user=" + userShortName + ", machineIP=" + machineIP
				+ ", machineUUID=" + machineUUID + ", clientType=" + clientType + ", active=" + isActive
				+ ", loginTime=" + loginTimeDate;
	}
}
