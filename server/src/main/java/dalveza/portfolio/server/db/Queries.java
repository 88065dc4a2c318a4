/*
 * Loads named SQL strings once, when the class is initialised, from an XML properties resource
 * into an unmodifiable map, and hands them out by NamedQuery constant name. simpleQuery logs and
 * throws a DamEspException with FaultCode.UnexpectedError when the name is null or has no loaded
 * SQL. main is a standalone check that compares the NamedQuery constants with the loaded keys. It
 * prints names whose SQL is absent or blank, and keys that no constant matches.
 */
package dalveza.portfolio.server.db;

import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.PortfolioLog;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class Queries {

  private static final Map<String, String> SIMPLE_QUERIES;
  private static final String SIMPLE_QUERY_XML_FILE = "queries.xml";

  static {
    Map<String, String> queries = new HashMap<String, String>();

    try {
      java.util.Properties properties = new java.util.Properties();
      // The relative resource name resolves against this class's package, so queries.xml must sit
      // in the same package directory on the classpath.
      properties.loadFromXML(Queries.class.getResourceAsStream(SIMPLE_QUERY_XML_FILE));

      for (String name : properties.stringPropertyNames()) {
        queries.put(name, properties.getProperty(name));
      }

    } catch (IOException e) {
      e.printStackTrace();
      // Throwing from the static initialiser fails class initialisation, so the first use of
      // Queries gets an ExceptionInInitializerError and later uses get NoClassDefFoundError.
      throw new RuntimeException();
    }

    SIMPLE_QUERIES = Collections.unmodifiableMap(queries);
  }

  public static String simpleQuery(NamedQuery name) throws DamEspException {
    if (null == name) {
      PortfolioLog.error("NamedQuery parameter cannot be null.");
      throw new DamEspException(FaultCode.UnexpectedError, "Internal error executing query.");
    }

    String sql = null;
    if (SIMPLE_QUERIES.containsKey(name.name())) {
      sql = SIMPLE_QUERIES.get(name.name());
    }

    // Values taken from stringPropertyNames are never null, so sql is null only for an absent key;
    // an empty or blank string passes through and is returned.
    if (null == sql) {
      PortfolioLog.error("An empty entry was found for: " + name.name() + " in the " + SIMPLE_QUERY_XML_FILE + " file.");
      throw new DamEspException(FaultCode.UnexpectedError, "Internal error executing query.");
    }
    return sql;
  }

  /**
   * In case any queries in queries.xml have no entries, or there are entries
   * with no queries... Print them out.
   */
  public static void main(String[] args) {
    Set<String> missingEntries = new HashSet<String>();
    Set<String> orphanedQueries = new HashSet<String>();

    for (NamedQuery q : NamedQuery.values()) {

      if (SIMPLE_QUERIES.containsKey(q.name())) {
        String entry = SIMPLE_QUERIES.get(q.name());
        // This check is stricter than simpleQuery: an entry that is empty or only whitespace after
        // trimming counts as missing here.
        if (null == entry || "".equals(entry.trim())) {
          missingEntries.add(q.name());
        }
      } else {
        missingEntries.add(q.name());
      }
    }

    for (String key : SIMPLE_QUERIES.keySet()) {
      // Any loaded key without a matching NamedQuery constant is reported as orphaned.
      if (!NamedQuery.hasKey(key)) {
        orphanedQueries.add(key);
      }
    }

    if ((0 == missingEntries.size()) && (0 == orphanedQueries.size())) {
      System.out.println("There are no missing entries or orphaned files.");
    }

    if (0 < missingEntries.size()) {
      System.out.println("Missing named queries in the " + SIMPLE_QUERY_XML_FILE + ": ");
      for (String e : missingEntries) {
        System.out.println(e);
      }
      System.out.println("");
    }

    if (0 < orphanedQueries.size()) {
      System.out.println("Orphaned queries in the " + SIMPLE_QUERY_XML_FILE + ": ");
      for (String o : orphanedQueries) {
        System.out.println(o);
      }
      System.out.println("");
    }
  }

  private Queries() {}
}
