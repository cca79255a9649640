/*
 * Lazily reads lines from the BufferedReader held by a SwitchableIterable, keeping one line of
 * lookahead. hasNext reads and caches the next line, and next hands it out and clears the cache.
 * Once the reader returns null, the eof flag stops any further reads. Removal is unsupported.
 */
package io.lines;

import checks.Checks;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class LineIterator implements Iterator, markers.ReadOnlyMarker {
    public String nextLine;
    public boolean eof;
    public final SwitchableIterable source;

    public LineIterator(SwitchableIterable iterable) {
        this.source = iterable;
    }

    @Override
    public final boolean hasNext() {
        try {
            if (this.nextLine == null && !this.eof) {
                // The source's held object must be a BufferedReader, or this cast throws
                // ClassCastException.
                this.nextLine = ((BufferedReader) this.source.iterator).readLine();
                if (this.nextLine == null) {
                    this.eof = true;
                }
            }
            return this.nextLine != null;
        } catch (IOException e) {
            // The IOException is rethrown unchanged but undeclared, because Iterator methods
            // cannot declare checked exceptions.
            throw rethrowUnchecked(e);
        }
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        String str = this.nextLine;
        this.nextLine = null;
        Checks.checkNotNull(str);
        return str;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
