// Stand-in for renamed Kotlin-library helpers: lazy and readText; hands on to kotlin-stdlib.
package j1;

import java.io.Reader;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function0;

public final class z_2 {
    private z_2() {}

    /** Computes the value on the first getValue call and keeps it. */
    public static S1.f_2 p(Function0<?> initializer) {
        Lazy<?> lazy = LazyKt.lazy(initializer);
        return lazy::getValue;
    }

    public static String s(Reader reader) {
        return TextStreamsKt.readText(reader);
    }
}
