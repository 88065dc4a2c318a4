/*
 * Turns the product's version Properties, looked up through ProductImplLookup, into a list of
 * name/value Attributes. The list is empty when no properties are registered, and any failure is
 * logged rather than thrown, so callers always get a collection.
 */
package dalveza.esp.properties;

import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.dto.Attribute;
import dalveza.esp.util.ProductImplLookup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

/**
 * The server properties reported in the server info: the product's version properties.
 */
public class PropertiesManager {
    /**
     * Created eagerly when the class loads; getInstance always returns this one object.
     */
    private static PropertiesManager instance = new PropertiesManager();

    public static PropertiesManager getInstance() {
        return instance;
    }

    public Collection<Attribute> getServerProperties() {
        Collection<Attribute> ret = new ArrayList<Attribute>();
        try {
            Properties props = (Properties) ProductImplLookup.getInstance(ProductImplLookup.ImplObjectID.SERVER_VERSION_PROPERTIES);
            if (props != null) {
                for (Map.Entry<Object, Object> entry: props.entrySet()) {
                    // A key or value that is not a String throws ClassCastException, which the
                    // catch logs; the attributes added before it are still returned, in the
                    // Properties' hash order.
                    ret.add(new Attribute((String) entry.getKey(), (String) entry.getValue()));
                }
            }
        } catch (Exception e) {
            CoreServiceLog.error("Error reading server properties: " + e.getMessage());
        }
        return ret;
    }
}
