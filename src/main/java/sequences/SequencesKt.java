package sequences;

import java.util.Iterator;
import java.util.List;

import app.callback.OneArgFunction;
import app.callback.TwoArgFunction;

/**
 * Static entry points that forward arguments unchanged to SequenceBuilders, SequenceFactories or
 * AppHelper. Empty, null and failure handling all lie with those targets.
 */
public abstract class SequencesKt extends AppHelper {
    public static Sequence Sequence(TwoArgFunction iterator) {
        return SequenceBuilders.Sequence(iterator);
    }

    public static Sequence fromIterator(Iterator iterator) {
        return SequenceFactories.fromIterator(iterator);
    }

    /**
     * Passes seed and nextFunction through unchanged.
     */
    public static Sequence seedSequence(Object seed, OneArgFunction nextFunction) {
        return SequenceFactories.seedSequence(seed, nextFunction);
    }

    public static boolean contains(Sequence sequence, Object element) {
        return AppHelper.contains(sequence, element);
    }

    public static Sequence distinct(Sequence sequence) {
        return AppHelper.distinct(sequence);
    }

    public static Object first(Sequence sequence) {
        return AppHelper.first(sequence);
    }

    public static Object last(Sequence sequence) {
        return AppHelper.last(sequence);
    }

    public static Sequence filter(Sequence sequence, OneArgFunction predicate) {
        return AppHelper.filter(sequence, predicate);
    }

    public static Sequence filterNot(Sequence sequence, OneArgFunction predicate) {
        return AppHelper.filterNot(sequence, predicate);
    }

    public static Sequence map(Sequence sequence, OneArgFunction transform) {
        return AppHelper.map(sequence, transform);
    }

    /**
     * The returned list is whatever AppHelper.toList produces. No copy is made here.
     */
    public static List toList(Sequence sequence) {
        return AppHelper.toList(sequence);
    }
}
