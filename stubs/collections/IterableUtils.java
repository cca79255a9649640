// Stand-in for the renamed Kotlin-library Iterable helpers; hands on to kotlin-stdlib.
package collections;

import kotlin.collections.CollectionsKt;

public final class IterableUtils {
    private IterableUtils() {}

    public static <T> boolean contains(Iterable<? extends T> iterable, T element) {
        return CollectionsKt.contains(iterable, element);
    }
}
