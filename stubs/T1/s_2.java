// Stand-in for a renamed Kotlin-library helper: the empty list; hands on to kotlin-stdlib.
package T1;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class s_2 {
    public static final List<Object> h_2 = CollectionsKt.emptyList();

    private s_2() {}
}
