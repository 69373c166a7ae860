/*
 * Turns a property list file into nested Java collections. parse hands the file to the dd-plist
 * PropertyListParser, passes the root through convert, and accepts the result only when it is a
 * Map. convert recurses through dictionaries and arrays, so the map's values can be maps, lists,
 * strings, Booleans or whatever toJavaObject gives for other nodes.
 */
package plist;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

// Reads a property list whose root is a dictionary into plain Java objects:
// dicts as Map<String, Object>, arrays as ArrayList<Object>, strings as String, booleans as Boolean.
public final class PlistParser {
    private PlistParser() {
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> parse(File file) throws PlistParseException, IOException {
        NSObject root;
        try {
            root = PropertyListParser.parse(file);
        } catch (IOException e) {
            // I/O errors pass through unchanged so callers can tell an unreadable file from a
            // malformed one; any other parser exception is wrapped with it as the cause.
            throw e;
        } catch (Exception e) {
            throw new PlistParseException("cannot parse " + file + ": " + e, e);
        }
        Object value = convert(root);
        // A root array or string is rejected only here, after the whole tree has been converted.
        if (!(value instanceof Map)) {
            throw new PlistParseException("no dictionary at the root of " + file, null);
        }
        return (Map<String, Object>) value;
    }

    private static Object convert(NSObject object) {
        if (object instanceof NSDictionary) {
            // LinkedHashMap keeps the keys in the order the dictionary's entrySet yields them.
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, NSObject> entry : ((NSDictionary) object).entrySet()) {
                map.put(entry.getKey(), convert(entry.getValue()));
            }
            return map;
        }
        if (object instanceof NSArray) {
            ArrayList<Object> list = new ArrayList<>();
            for (NSObject item : ((NSArray) object).getArray()) {
                list.add(convert(item));
            }
            return list;
        }
        if (object instanceof NSString) {
            return ((NSString) object).getContent();
        }
        // Only boolean numbers become Boolean; integers and reals fall through to toJavaObject
        // below.
        if (object instanceof NSNumber && ((NSNumber) object).isBoolean()) {
            return ((NSNumber) object).boolValue();
        }
        return object == null ? null : object.toJavaObject();
    }
}
