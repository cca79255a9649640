// Stand-in for Room's observer wrapper (Room's internals are not served): it is told the ids of
// the tables that changed.
package room;

import java.util.Set;

/**
 * This is an interface here, while Room's ObserverWrapper is a class.
 */
public interface ObserverWrapper {
    void notifyTables(Set<?> tableIds);
}
