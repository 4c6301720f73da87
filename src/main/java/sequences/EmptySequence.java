package sequences;

import java.util.Iterator;

import collections.NoElementIterator;

/**
 * The private constructor keeps INSTANCE as the only instance.
 */
final class EmptySequence implements Sequence {
    public static final EmptySequence INSTANCE = new EmptySequence();

    @Override
    public Iterator iterator() {
        // Every call returns the same shared iterator object.
        return NoElementIterator.INSTANCE;
    }

    private EmptySequence() {
    }
}
