/*
 * Supplies product-specific Windows service names for the main and admin servers.
 */
package dalveza.esp.admin.system;

public interface WindowsServiceNameIF {
    public String getMainApplicationServiceName();
    public String getAdminApplicationServiceName();
}
