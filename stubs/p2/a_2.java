// Stand-in for a renamed Kotlin-library constant: the UTF-8 charset.
package p2;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

public final class a_2 {
    public static final Charset a = Charsets.UTF_8;

    private a_2() {}
}
