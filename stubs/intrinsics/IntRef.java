// Stand-in for the renamed Kotlin-library IntRef: a mutable int captured by a closure.
package intrinsics;

public final class IntRef {
    public int element;
}
