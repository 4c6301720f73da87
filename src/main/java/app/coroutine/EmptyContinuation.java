/*
 * A single shared Continuation whose context is Kotlin's EmptyCoroutineContext and whose
 * resumeWith ignores the result it is given.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

/**
 * A continuation with an empty context whose resume function does nothing.
 *
 */
final class EmptyContinuation implements Continuation {

    public static final EmptyContinuation INSTANCE = new EmptyContinuation();
    /**
     * Private, so INSTANCE is the only instance.
     */
    private EmptyContinuation()
    {
    }

    private static final CoroutineContext EMPTY_CONTEXT = EmptyCoroutineContext.INSTANCE;

    @Override
    public CoroutineContext getContext() {
        return EMPTY_CONTEXT;
    }

    @Override
    public void resumeWith(Object o) { }
}
