/*
 * Copies array ranges and turns a list of ValuePair objects into a Map. toMap picks the shared
 * empty map, an immutable singleton map, or a LinkedHashMap that putAllPairs fills in list order.
 */
package collections;

import runtime.RuntimeChecks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import empties.EmptyMapImpl;
import tuples.ValuePair;

public abstract class MapConversions extends RuntimeChecks {
    /**
     * Copies source[startIndex, endIndex) into destination from destinationOffset; start 2, end 5
     * moves three elements, and System.arraycopy throws on an out-of-range or negative span.
     */
    public static final void copyInto(Object[] source, Object[] destination, int destinationOffset, int startIndex, int endIndex) {
        RuntimeChecks.checkArgumentNotNull(source, "<this>");
        RuntimeChecks.checkArgumentNotNull(destination, "destination");
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
    }

    public static Map toMap(ArrayList pairs) {
        EmptyMapImpl emptyMap = EmptyMapImpl.INSTANCE;
        int size = pairs.size();
        if (size != 0) {
            if (size != 1) {
                // Initial capacity comes from RuntimeChecks.mapCapacity applied to the pair count.
                LinkedHashMap map = new LinkedHashMap(RuntimeChecks.mapCapacity(pairs.size()));
                putAllPairs(pairs, map);
                return map;
            }
            ValuePair pair = (ValuePair) pairs.get(0);
            RuntimeChecks.checkArgumentNotNull(pair, "pair");
            Map singletonMap = Collections.singletonMap(pair.first, pair.second);
            RuntimeChecks.checkValueNotNull(singletonMap, "singletonMap(...)");
            return singletonMap;
        }
        return emptyMap;
    }

    /**
     * Pairs are put in list order, so with a repeated first value the later second value wins
     * while the key keeps its first insertion position.
     */
    public static final void putAllPairs(ArrayList pairs, LinkedHashMap map) {
        Iterator it = pairs.iterator();
        while (it.hasNext()) {
            ValuePair pair = (ValuePair) it.next();
            map.put(pair.first, pair.second);
        }
    }
}
