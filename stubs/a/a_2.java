// Stand-in for renamed Kotlin-library helpers: boxing a double and a one-element list; hands on to
// kotlin-stdlib.
package a;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class a_2 {
    private a_2() {}

    public static Double d(double value) {
        return value;
    }

    public static <T> List<T> n(T element) {
        return CollectionsKt.listOf(element);
    }
}
