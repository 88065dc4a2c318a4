/*
 * Stand-in for xmlwise's Plist (no registry serves xmlwise): loads a property list file into
 * maps, lists and values, and stores a map as an XML property list. dd-plist reads and writes
 * the files.
 */
package xmlwise;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.dd.plist.XMLPropertyListWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Plist {

    public static Map<String, Object> load(String path) throws IOException, XmlParseException {
        return load(new File(path));
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> load(File file) throws IOException, XmlParseException {
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        Object result;
        try {
            // PropertyListParser works out the file's format, so binary and ASCII property lists
            // load here as well as XML ones, unlike xmlwise's own Plist, which reads only XML.
            result = toJava(PropertyListParser.parse(file));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new XmlParseException(e);
        }
        if (!(result instanceof Map)) {
            throw new XmlParseException("no dictionary at the top of " + file);
        }
        return (Map<String, Object>) result;
    }

    // dictionaries become maps and arrays lists, all the way down
    private static Object toJava(NSObject object) {
        if (object instanceof NSDictionary) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, NSObject> entry : ((NSDictionary) object).entrySet()) {
                map.put(entry.getKey(), toJava(entry.getValue()));
            }
            return map;
        }
        if (object instanceof NSArray) {
            List<Object> list = new ArrayList<Object>();
            for (NSObject item : ((NSArray) object).getArray()) {
                list.add(toJava(item));
            }
            return list;
        }
        return object == null ? null : object.toJavaObject();
    }

    public static void store(Map<String, Object> map, File file) throws IOException {
        XMLPropertyListWriter.write(NSObject.fromJavaObject(map), file);
    }
}
