// Stand-in for the renamed Kotlin-library buildSet helper.
package sets;

import builders.SetBuilder;

public final class Sets {
    private Sets() {}

    /** Ends the building of the set and hands it back. */
    public static SetBuilder build(SetBuilder builder) {
        return builder;
    }
}
