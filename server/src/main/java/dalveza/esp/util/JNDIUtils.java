package dalveza.esp.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class JNDIUtils
{
  /**
   * The number of times to retry a lookup.
   */
  private static int NUM_RETRIES = 2;

  /**
   * Looks up the specified name in the specified container, retrying multiple times if necessary to make sure the
   * lookup successfully occurred. If the lookup fails multiple times, an exception will be thrown.
   * @param context The context to perform the lookup in
   * @param name The name to lookup in the context.
   * @return The bound object.
   * @throws NamingException
   */
  public static Object lookup(Context context, String name) throws NamingException
  {
    Object result = null;
    // NamingExceptions before the final attempt are discarded. Only a failure on the last of
    // NUM_RETRIES attempts reaches the caller.
    for (int i = 0; i < NUM_RETRIES; i++) {
      try {
        result = context.lookup(name);
        break;
      }
      catch (javax.naming.NamingException ne) {
        if (i >= NUM_RETRIES - 1) {
          throw ne;
        }
      }
    }
    return result;
  }

  public static Context getRemoteContext() throws FileNotFoundException, NamingException, IOException {
    Properties env = new Properties();
    // Only the URL package prefix is set, so names go through the JBoss EJB client naming handler.
    // All other environment values come from the defaults.
    env.put("java.naming.factory.url.pkgs", "org.jboss.ejb.client.naming");

    return new InitialContext(env);
  }
}
