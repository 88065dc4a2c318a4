/*
 * Names two system facts, host name and platform, each with a token. fromString resolves tokens,
 * so "host-name" gives hostName while "hostName" gives null. The token map is built once in the
 * static initializer, after the constants exist.
 */
package dalveza.portfolio.server.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * Constants for system information tokens.
 */
public enum SystemInformation implements java.io.Serializable
{
    hostName("host-name"),
    platform("platform");

    private String token;
    final private static Map<String,SystemInformation> nameToSetting;

    SystemInformation(String token)
    {
        this.token = token;
    }

    public String token()
    {
        return (this.token);
    } // token

    static{
        nameToSetting = new HashMap<String, SystemInformation>();
        for(SystemInformation info : SystemInformation.values())
        {
            nameToSetting.put(info.token(), info);
        }
    }

    public static SystemInformation fromString(String name)
    {
        return(nameToSetting.get(name));
    }
}
