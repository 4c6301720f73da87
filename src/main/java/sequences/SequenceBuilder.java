package sequences;

import java.util.Iterator;

import continuation.ResumeHandle;
import app.coroutines.CoroutineUtils;
import lang.UnitValue;

/**
 * Producer callbacks return either the suspension marker or a result value.
 */
public abstract class SequenceBuilder {
    public abstract Object yieldValue(Object value, ResumeHandle continuation);

    public abstract Object yieldAllIterator(Iterator iterator, ResumeHandle continuation);

    public final Object yieldAllFrom(Sequence elements, ResumeHandle continuation) {
        // A null elements argument throws here, before yieldAllIterator is called.
        Object o = yieldAllIterator(elements.iterator(), continuation);
        // The suspension marker is passed through; otherwise the unit value is returned.
        return o == CoroutineUtils.getCoroutineSuspended() ? o : UnitValue.INSTANCE;
    }
}
