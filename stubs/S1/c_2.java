// Stand-in for a renamed Kotlin-library type: a pair of values.
package S1;

public final class c_2 {
    public final Object h_2;
    public final Object i;

    public c_2(Object first, Object second) {
        this.h_2 = first;
        this.i = second;
    }
}
