// Stand-in for the renamed Kotlin-library SetBuilder: a set filled in one pass, backed by a
// LinkedHashSet.
package builders;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

public final class SetBuilder extends AbstractSet<Object> {
    public final LinkedHashSet<Object> backing = new LinkedHashSet<>();

    @Override
    public boolean add(Object element) {
        return backing.add(element);
    }

    @Override
    public Iterator<Object> iterator() {
        return backing.iterator();
    }

    @Override
    public int size() {
        return backing.size();
    }
}
