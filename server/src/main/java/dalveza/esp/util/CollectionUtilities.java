/*
 * Both public methods hand their collection to one generic partition, which fills fresh ArrayLists
 * in iteration order.
 */
package dalveza.esp.util;

import dalveza.esp.dto.Entity;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Splits collections into batches of at most a given size, keeping their order.
 */
public class CollectionUtilities {
    public static Collection<Collection<Entity>> partitionEntityCollection(Collection<Entity> entities, int size) {
        return partition(entities, size);
    }

    public static Collection<Collection<String>> partitionStringCollection(Collection<String> strings, int size) {
        return partition(strings, size);
    }

    private static <T> Collection<Collection<T>> partition(Collection<T> items, int size) {
        Collection<Collection<T>> partitions = new ArrayList<Collection<T>>();
        Collection<T> current = null;
        for (T item: items) {
            // A new batch starts before the first item and whenever the last one is full: five
            // items with size 2 give [a,b], [c,d], [e]; an empty input gives no batches, and size
            // 0 puts everything in one batch.
            if (current == null || current.size() == size) {
                current = new ArrayList<T>(size);
                partitions.add(current);
            }
            current.add(item);
        }
        return partitions;
    }
}
