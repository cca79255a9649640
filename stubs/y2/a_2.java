// Stand-in for a renamed Kotlin-library helper: closeFinally; hands on to kotlin-stdlib.
package y2;

import java.io.Closeable;

import kotlin.io.CloseableKt;

public final class a_2 {
    private a_2() {}

    public static void h(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
