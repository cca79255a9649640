// Stand-in for a renamed Kotlin-library type: a lazily computed value.
package S1;

public interface f_2 {
    Object getValue();
}
