// Stand-in for the renamed Kotlin-library closeFinally; hands on to kotlin-stdlib.
package closeable;

import java.io.Closeable;

import kotlin.io.CloseableKt;

public final class Closeables {
    private Closeables() {}

    public static void closeFinally(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
