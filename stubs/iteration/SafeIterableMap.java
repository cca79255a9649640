// Stand-in for Room's observer map, whose iterator is a SafeIterator.
package iteration;

import java.util.LinkedHashMap;

public final class SafeIterableMap extends LinkedHashMap<Object, Object> {
    public SafeIterator iterator() {
        return new SafeIterator(entrySet());
    }
}
