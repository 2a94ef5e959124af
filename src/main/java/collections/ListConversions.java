/*
 * Copies an ElementSequence into a List whose form depends on how many elements its iterator
 * yields: none gives the shared EmptyListImpl instance, one gives an immutable singleton list, and
 * more give a new ArrayList in iteration order.
 */
package collections;

import runtime.RuntimeChecks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import empties.EmptyListImpl;

public abstract class ListConversions extends MapConversions {
    public static List toList(ElementSequence iterable) {
        Iterator iterator = iterable.iterator();
        if (!iterator.hasNext()) {
            return EmptyListImpl.INSTANCE;
        }
        Object next = iterator.next();
        if (!iterator.hasNext()) {
            List singletonList = Collections.singletonList(next);
            RuntimeChecks.checkValueNotNull(singletonList, "singletonList(...)");
            return singletonList;
        }
        // Two or more elements: next already holds the first, so the loop adds it before checking
        // hasNext; for a, b it adds a, fetches b, adds b and returns [a, b].
        ArrayList arrayList = new ArrayList();
        while (true) {
            arrayList.add(next);
            if (!iterator.hasNext()) {
                return arrayList;
            }
            next = iterator.next();
        }
    }
}
