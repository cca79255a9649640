/*
 * Sequence whose iterator depends on mode. With mode 0, each call wraps the held object, which
 * must be a BufferedReader, in a new LineIterator. Any other mode returns the held object itself
 * as the Iterator.
 */
package io.lines;

import java.util.Iterator;

public final class SwitchableIterable implements sequences.ItemSequence {
    public final int mode;
    public final Object iterator;

    public SwitchableIterable(int i, Object obj) {
        this.mode = i;
        this.iterator = obj;
    }

    @Override
    public final Iterator iterator() {
        switch (this.mode) {
            case 0:
                return new LineIterator(this);
            default:
                return (Iterator) this.iterator;
        }
    }
}
