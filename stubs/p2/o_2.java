// Stand-in for renamed Kotlin-library string helpers: lastIndexOf, toLongOrNull and trim; hands on
// to kotlin-stdlib.
package p2;

import kotlin.text.StringsKt;

public final class o_2 {
    private o_2() {}

    public static int N(CharSequence text, char c) {
        return StringsKt.lastIndexOf(text, c, StringsKt.getLastIndex(text), false);
    }

    public static Long W(String text) {
        return StringsKt.toLongOrNull(text);
    }

    public static CharSequence X(CharSequence text) {
        return StringsKt.trim(text);
    }
}
