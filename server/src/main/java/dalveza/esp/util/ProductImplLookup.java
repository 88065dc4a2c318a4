package dalveza.esp.util;

import dalveza.esp.license.LicenseManagerIF;

/*
The enums in this file define implementation class identifiers and object identifiers.
*/
public class ProductImplLookup {
  /** A list of implementation object identifiers. 
    * Modify this enum to add #defines 
    */
  public enum ImplObjectID {
    SQL_RESOURCE_PROVIDER,
    CORE_SERVICE_INITIALIZATION,
    CORE_SERVICE_DESTRUCTION,
    CREDENTIALS_VALIDATION,
    LICENSE_MANAGER,
    CANONICAL_DEF_NAMES,
    SERVER_VERSION_PROPERTIES,
    IDENTITY_MODEL,
    REPORT_MANAGER,
    WINDOWS_SERVICE_NAMES,
    DEFAULT_ADMIN_SERVER_PORT,
    QUARTZ_JOB_ADDER
  }

  /** A list of implementation class identifiers
    * Modify this enum to add #defines
    */
  public enum ImplClassID {

  }

  /** Lookup an implementation object using its identifier
    * @param id The identifier of the desired implementation object
    * @return an object of the requested type
    */
  public static Object getInstance(ImplObjectID id) throws Exception {
    // Every lookup goes through the implementation loaded by class name. A missing class or a
    // failed construction surfaces here as the thrown Exception.
    IF lookup = getProductLookupInstance();
    return lookup.getInstance(id);
  }

  /** Quickly gets the license manager interface */
  public static LicenseManagerIF getLicenseManagerIF() {
    try {
      // Any failure, a cast error included, becomes null, so callers must check for it.
      return (LicenseManagerIF)getInstance(ImplObjectID.LICENSE_MANAGER);
    }
    catch(Exception e) {
      return null;
    }
  }

  /** Lookup an implementation class using its identifier
    * @param id The identifier of the desired implementation class
    * @return A Java class object for the requested type
    */
  public static Class getClass(ImplClassID id) throws Exception {
    // ImplClassID declares no constants, so null is the only argument this can receive.
    IF lookup = getProductLookupInstance();
    return lookup.getClass(id);
  }

  /**
   * This class must be on the classpath, implement IF and have a public no-argument constructor,
   * or getProductLookupInstance throws.
   */
  public static final String PRODUCT_IMPL_LOOKUP_CONCRETE_CLASS = "dalveza.esp.product.ProductImplLookupImpl";

   /** An interface for lookup implementations */
  public static interface IF {
    public Object getInstance(ImplObjectID id);
    public Class getClass(ImplClassID id);
  }

  /** The singleton instance of the lookup impl object */
  static IF lookupInstance = null;

  /** Lazily loads the lookup implementation by class name. */
  public static IF getProductLookupInstance() throws Exception {
    // Created on first use and kept for all later calls.
    if(lookupInstance == null) {
      Class impl = Class.forName(PRODUCT_IMPL_LOOKUP_CONCRETE_CLASS);
      lookupInstance = (IF)impl.newInstance();
    }

    return lookupInstance;
  }
}
