// Stand-in for the iterator of Room's observer map: it walks a snapshot of the entries, so the
// map may change while it is walked.
package iteration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public final class SafeIterator implements Iterator<Map.Entry<Object, Object>> {
    private final Iterator<Map.Entry<Object, Object>> snapshot;

    public SafeIterator(Collection<Map.Entry<Object, Object>> entries) {
        this.snapshot = new ArrayList<>(entries).iterator();
    }

    @Override
    public boolean hasNext() {
        return snapshot.hasNext();
    }

    @Override
    public Map.Entry<Object, Object> next() {
        return snapshot.next();
    }
}
