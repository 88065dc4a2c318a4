/*
 * Holds one identity service's configuration: location (hostname, port, LDAPS flag), service type,
 * sync settings, login credentials, search base and Kerberos settings. It derives the LDAP URL and
 * classifies the service type by case-insensitive comparison. It copies fields from another
 * description, handling credentials separately from the rest. toString renders every field except
 * the credentials as an XML-like entity.
 */
package dalveza.esp.core.identity;

import dalveza.esp.dto.DTO;

//##################################################################
//## Identity description.
//##################################################################

public class IdentityServiceDescription extends DTO
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * The port is kept as text and pasted into the URL unchanged.
	 */
	String uuid, hostname, port;
	/**
	 * Starts empty, so both service-type tests return false on a new instance.
	 */
	String serviceType = "";
	Boolean autoUpdate;
	Integer updateInterval;
	Boolean deleteMissingUsersOnUpdate;
	/**
	 * Decides in the delegate whether stored credentials or the caller's are used for the bind.
	 */
	Boolean cacheCredentials;
	String loginDN, credential, defaultSearchBase, lastQuery;
	/**
	 * useLdaps is read as a field by the connection to add the ssl protocol, and by getLdapURL to
	 * choose the scheme.
	 */
	Boolean useLdaps, kerberosEnabled, kerberosRequired;
	/**
	 * Passed as the SASL realm on DIGEST-MD5 binds.
	 */
	String kerberosRealm;
	
	/**
	 * Copies every field except loginDN and credential, which keep whatever this object already
	 * held; callers set those separately.
	 */
	public void copyAllFieldsExceptCredentials(IdentityServiceDescription src)
	{
		uuid = src.getUuid();
		hostname = src.getHostname();
		port = src.getPort();
		serviceType = src.getServiceType();
		autoUpdate = src.isAutoUpdate();
		updateInterval = src.getUpdateInterval();
		deleteMissingUsersOnUpdate = src.isDeleteMissingUsersOnUpdate();
		cacheCredentials = src.isCacheCredentials();
		defaultSearchBase = src.getDefaultSearchBase();
		lastQuery = src.getLastQuery();
		kerberosEnabled = src.isKerberosEnabled();
		kerberosRequired = src.isKerberosRequired();
		kerberosRealm = src.getKerberosRealm();
		useLdaps = src.getUseLdaps();
	}
	
	/**
	 * Only non-empty values overwrite, so an update with a blank password keeps the existing one,
	 * and a non-empty login DN is taken on its own.
	 */
	public void copyCredentialsIfNonNull(IdentityServiceDescription src)
	{
		if ( (src.getLoginDN() != null) && (src.getLoginDN().length() > 0) ) { loginDN = src.getLoginDN(); }
		if ( (src.getCredential() != null) && (src.getCredential().length() > 0) ) { credential = src.getCredential(); }
	}
	
	/**
	 * The stored LDAPS flag picks the scheme, and the URL carries no search base.
	 */
	public String getLdapURL() { return getLdapURL(useLdaps); }
	public String getLdapURL(boolean useSSL) {return getLdapURL(useSSL, "");}
	public String getLdapURL(boolean useSSL, String searchBase)
	{
		StringBuffer buf = new StringBuffer();
		if ( useSSL ) { buf.append("ldaps://"); } else { buf.append("ldap://"); }
		buf.append(hostname);
		buf.append(":");
		buf.append(port);
		buf.append("/");
		buf.append(searchBase);
		return buf.toString();
	}

	public String getUuid()
	{
		return uuid;
	}

	public void setUuid(String uuid)
	{
		this.uuid = uuid;
	}

	public String getHostname()
	{
		return hostname;
	}

	public void setHostname(String hostname)
	{
		this.hostname = hostname;
	}

	public String getPort()
	{
		return port;
	}

	public void setPort(String port)
	{
		this.port = port;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}
	
	/**
	 * The comparison ignores case, so activedirectory also matches; any other text counts as
	 * neither type.
	 */
	public boolean isServiceTypeActiveDirectory() { return getServiceType().equalsIgnoreCase("ActiveDirectory"); }
	public boolean isServiceTypeOpenDirectory() { return getServiceType().equalsIgnoreCase("OpenDirectory"); }

	public Boolean isAutoUpdate()
	{
		return autoUpdate;
	}

	public void setAutoUpdate(Boolean autoUpdate)
	{
		this.autoUpdate = autoUpdate;
	}

	public Integer getUpdateInterval()
	{
		return updateInterval;
	}

	public void setUpdateInterval(Integer updateInterval)
	{
		this.updateInterval = updateInterval;
	}

	public Boolean isDeleteMissingUsersOnUpdate()
	{
		return deleteMissingUsersOnUpdate;
	}

	public void setDeleteMissingUsersOnUpdate(Boolean pruneMissingUsersOnSync)
	{
		this.deleteMissingUsersOnUpdate = pruneMissingUsersOnSync;
	}

	public Boolean isCacheCredentials()
	{
		return cacheCredentials;
	}

	public void setCacheCredentials(Boolean cacheCredentials)
	{
		this.cacheCredentials = cacheCredentials;
	}

	public String getLoginDN()
	{
		return loginDN;
	}

	public void setLoginDN(String username)
	{
		this.loginDN = username;
	}

	public String getCredential()
	{
		return credential;
	}

	public void setCredential(String password)
	{
		this.credential = password;
	}

	public String getDefaultSearchBase()
	{
		return defaultSearchBase;
	}

	public void setDefaultSearchBase(String defaultSearchBase)
	{
		this.defaultSearchBase = defaultSearchBase;
	}

	public String getLastQuery()
	{
		return lastQuery;
	}

	public void setLastQuery(String lastQuery)
	{
		this.lastQuery = lastQuery;
	}
	
	public Boolean getUseLdaps() {
		return useLdaps;
	}

	public void setUseLdaps(Boolean useLdaps) {
		this.useLdaps = useLdaps;
	}
	
	public Boolean isKerberosEnabled() {
		return kerberosEnabled;
	}

	public void setKerberosEnabled(Boolean kerberosEnabled) {
		this.kerberosEnabled = kerberosEnabled;
	}

	public Boolean isKerberosRequired() {
		return kerberosRequired;
	}

	/**
	 * True only when Kerberos is required but not enabled: required true with enabled false gives
	 * true, while both true gives false.
	 */
	public Boolean isLDAPBindRequired() {
		return isKerberosRequired() && !isKerberosEnabled();
	}
	
	public void setKerberosRequired(Boolean kerberosRequired) {
		this.kerberosRequired = kerberosRequired;
	}

	public String getKerberosRealm() {
		return kerberosRealm;
	}

	public void setKerberosRealm(String lastQuery) {
		this.kerberosRealm = lastQuery;
	}

	/**
	 * Writes each field except loginDN and credential as an attr element named after the field.
	 * Values appear in their string form, and null fields are written as the text null.
	 */
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		
		buf.append("<!-- IdentityServiceDescription encoded as mock-entity -->\n");
		buf.append("<entity>\n");
		buf.append("  <attr-list>\n");
		buf.append("    <attr defname=\"");
		buf.append("hostname");
		buf.append("\">");
		buf.append(getHostname());
		buf.append("</attr>\n");
		buf.append("    <attr defname=\"");
		buf.append("port");
		buf.append("\">");
		buf.append(getPort());
		buf.append("</attr>\n");
		buf.append("    <attr defname=\"");
		buf.append("serviceType");
		buf.append("\">");
		buf.append(getServiceType());
		buf.append("</attr>\n");
		buf.append("    <attr defname=\"");
		buf.append("uuid");
		buf.append("\">");
		buf.append(getUuid());
		buf.append("</attr>\n");
		buf.append("    <attr defname=\"");
		buf.append("updateInterval");
		buf.append("\">");
		buf.append(getUpdateInterval());
		buf.append("</attr>\n");
		buf.append("    <attr defname=\"");
		buf.append("autoUpdate");
		buf.append("\">");
		buf.append(isAutoUpdate());
		buf.append("</attr>\n");
		buf.append("    <attr defname=\"");
		buf.append("deleteMissingUsersOnUpdate");
		buf.append("\">");
		buf.append(isDeleteMissingUsersOnUpdate());
		buf.append("</attr>\n");
		buf.append("    <attr defname=\"");
		buf.append("cacheCredentials");
		buf.append("\">");
		buf.append(isCacheCredentials());
		buf.append("</attr>\n");
		buf.append("    <attr defname=\"");
		buf.append("defaultSearchBase");
		buf.append("\">");
		buf.append(getDefaultSearchBase());
		buf.append("</attr>\n");
		buf.append("    <attr defname=\"");
		buf.append("lastQuery");
		buf.append("\">");
		buf.append(getLastQuery());
		buf.append("</attr>\n");
		buf.append("    <attr defname=\"");
		buf.append("kerberosEnabled");
		buf.append("\">");
		buf.append(isKerberosEnabled());
		buf.append("</attr>\n");
		buf.append("    <attr defname=\"");
		buf.append("kerberosRequired");
		buf.append("\">");
		buf.append(isKerberosRequired());
		buf.append("</attr>\n");
		buf.append("    <attr defname=\"");
		buf.append("kerberosRealm");
		buf.append("\">");
		buf.append(getKerberosRealm());
		buf.append("</attr>\n");
		buf.append("    <attr defname=\"");
		buf.append("useLdaps");
		buf.append("\">");
		buf.append(getUseLdaps());
		buf.append("</attr>\n");
		buf.append("  </attr-list>\n");
		buf.append("</entity>\n");
			
		return buf.toString();
	}
}
