/*
 * Pulls per-hit field values out of an Elasticsearch response while it streams, without building a
 * JSON tree. Each handler from getContentHandler starts with an empty stack of entry names. From
 * that stack alone it decides which primitives belong to a hit, which one is the scroll id, and
 * where a hit ends. Subclasses only see key and value pairs, followed by an end-of-hit call.
 */
package dalveza.portfolio.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.parser.ContentHandler;
import org.json.simple.parser.ParseException;

/**
 * Streams an elasticsearch search or scroll response and hands each hit to the subclass: its
 * "_id", "_index" and every value in its "fields" or "_source" object go to getFieldValues, one
 * call per value of a multi-valued field, then endFieldValues ends the hit. scrollId is the
 * response's "_scroll_id"; numberOfAssets is the number of hits in the last response, so 0 ends
 * scrolling.
 */
public abstract class AssetFieldsReader extends ElasticSearch.JsonDataReader
{
    public String scrollId;
    public int numberOfAssets;

    /**
     * Returning false stops reading the response.
     */
    protected abstract boolean getFieldValues(String key, Object value);

    protected void endFieldValues()
    {
    }

    @Override
    protected ContentHandler getContentHandler()
    {
        // Counting restarts with each new handler, so numberOfAssets holds only the hits of the
        // latest response.
        numberOfAssets = 0;
        return new HitHandler();
    }

    /**
     * Keeps the path of entry names from the root object ("[" for the root and for array levels).
     * A hit is an object in the array at ["[", "hits", "hits", "["]; its values sit in it, or one
     * or two levels deeper under "fields" or "_source".
     */
    private class HitHandler implements ContentHandler
    {
        private List<String> path = new ArrayList<String>();
        private String key;

        /**
         * Depth 0 is the hits array, 1 the hit object, and 2 a "fields" or "_source" object inside
         * the hit. Example: in {"hits":{"hits":[{"fields":{...}}]}} the stack inside fields is
         * ["[","hits","hits","[","[","fields"], size 6, so inHit(2) holds.
         */
        private boolean inHit(int depth)
        {
            return path.size() == 4 + depth && "hits".equals(path.get(1)) && "hits".equals(path.get(2)) && "[".equals(path.get(3))
                    && (depth < 2 || "fields".equals(path.get(5)) || "_source".equals(path.get(5)));
        }

        @Override
        public void startJSON() throws ParseException, IOException
        {
        }

        @Override
        public void endJSON() throws ParseException, IOException
        {
        }

        @Override
        public boolean startObject() throws ParseException, IOException
        {
            // Checked before pushing, while endObject checks after popping. Both test the stack of
            // the enclosing hits array, so a hit is counted on open and ended on close.
            if (inHit(0))
            {
                numberOfAssets++;
            }

            // The key is cleared so that primitives nested in this object never see a stale entry
            // name.
            path.add(key == null ? "[" : key);
            key = null;
            return true;
        }

        @Override
        public boolean endObject() throws ParseException, IOException
        {
            path.remove(path.size() - 1);

            if (inHit(0))
            {
                endFieldValues();
            }

            return true;
        }

        @Override
        public boolean startObjectEntry(String k) throws ParseException, IOException
        {
            key = k;
            return true;
        }

        @Override
        public boolean endObjectEntry() throws ParseException, IOException
        {
            key = null;
            return true;
        }

        @Override
        public boolean startArray() throws ParseException, IOException
        {
            // A named array pushes its key and then "[". An array inside an array pushes only "[",
            // which endArray relies on when popping.
            if (key != null)
            {
                path.add(key);
            }

            path.add("[");
            key = null;
            return true;
        }

        @Override
        public boolean endArray() throws ParseException, IOException
        {
            path.remove(path.size() - 1);

            // Drops the array's key too, unless the array sat directly in another array, whose "["
            // must stay.
            if (path.size() > 0 && !"[".equals(path.get(path.size() - 1)))
            {
                path.remove(path.size() - 1);
            }

            return true;
        }

        @Override
        public boolean primitive(Object value) throws ParseException, IOException
        {
            // Only a primitive directly in the root object can be the scroll id.
            if (path.size() == 1 && "_scroll_id".equals(key))
            {
                scrollId = (String) value;
            }
            else if (inHit(1) && key != null && key.startsWith("_"))
            {
                // Directly in a hit, only entries whose names start with an underscore are
                // reported. The return value of getFieldValues decides whether parsing continues.
                return getFieldValues(key, value);
            }
            else if (inHit(2) && key != null)
            {
                return getFieldValues(key, value);
            }
            else if (path.size() == 8 && inHitFieldArray())
            {
                // An array element at stack size 8 is one value of a multi-valued field. It is
                // reported under the field name at index 6, once per element.
                return getFieldValues(path.get(6), value);
            }

            return true;
        }

        private boolean inHitFieldArray()
        {
            // Temporarily removes the "[" and the field name so inHit(2) can check the enclosing
            // object, then puts them back in their original order.
            String name = path.remove(7);
            String field = path.remove(6);
            boolean result = inHit(2);
            path.add(field);
            path.add(name);
            return result && "[".equals(name);
        }
    }
}
