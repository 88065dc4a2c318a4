/*
 * Returns a fresh operations object for the host OS on every call, with Linux as the fallback for
 * any system OSUtils reports as neither Windows nor Mac.
 */
package dalveza.esp.admin.system;

import dalveza.esp.util.OSUtils;

/**
 * Picks the platform operations whose KEY matches the operating system this JVM runs on.
 */
public class PlatformOperationsFactory
{
	public static PlatformOperationsIF makeOperations()
	{
		String platform = OSUtils.isWin() ? "win32" : OSUtils.isMac() ? "mac" : "linux";

		if ( Win32Operations.KEY.equals( platform ) )
			return new Win32Operations();
		if ( MacOperations.KEY.equals( platform ) )
			return new MacOperations();
		return new LinuxOperations();
	}
}
