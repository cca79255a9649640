// Stand-in for the renamed Kotlin-library empty list; hands on to kotlin-stdlib.
package collections;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class EmptyList {
    public static final List<Object> INSTANCE = CollectionsKt.emptyList();

    private EmptyList() {}
}
