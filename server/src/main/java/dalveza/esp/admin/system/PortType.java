/*
 * Maps each port setting to its property name and marks which ports belong to JBoss;
 * valueForProperty turns a property name back into its constant by an exact, case-sensitive match,
 * and isValidType reports whether a name is known.
 */
package dalveza.esp.admin.system;

public enum PortType
{

    esp_jndi_port("esp.port.jndi", true),
    esp_cli_management_port("esp.port.cli.management", true),
	esp_http_port("esp.port.http", true),
	esp_https_port("esp.port.https", true),
	esp_remoting_port("esp.port.remoting", true),
	esp_admin_web_app_port("esp.port.admin-web-app"),
	esp_admin_web_app_ssl_port("esp.port.admin-web-app-ssl");
	
	private String property;
    /**
     * Stays false for the two admin web app constants, which use the one-argument constructor.
     */
    private boolean jbossPort = false;
	
	PortType(String property)
	{
		this.property = property;
	}
	
	PortType(String property, boolean jbossPort)
    {
        this.property = property;
        this.jbossPort = jbossPort;
    }
	
	public String getProperty() { return property; }
    public boolean isJbossPort() { return jbossPort; }

	public static PortType valueForProperty(final String property)
	{
		if(null == property)
			throw new IllegalArgumentException("property cannot be null.");
		for(PortType t : PortType.values())
		{
			if(property.equals(t.getProperty()))
				return t;
		}
		throw new IllegalArgumentException("No port type associated with property: " + property);
	}
	
	/**
	 * Returns false for null too, since valueForProperty throws IllegalArgumentException for it.
	 */
	public static boolean isValidType(String propertyName)
	{
		try
		{
			valueForProperty(propertyName);
		}
		catch(IllegalArgumentException iae)
		{
			return false;
		}
		return true;
	}
	
}
