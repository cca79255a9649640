// Stand-in for a renamed Kotlin-library helper: the last element of a list; hands on to
// kotlin-stdlib.
package T1;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class k_2 {
    private k_2() {}

    public static <T> T L(List<? extends T> list) {
        return CollectionsKt.last(list);
    }
}
