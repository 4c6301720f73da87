/*
 * A CoroutineContext that pairs a Throwable with another context. The exception is read from the
 * public field, while fold, get, minusKey and plus all answer from the delegate.
 */
package app.coroutine;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

/**
 * 携带一个异常的{@link CoroutineContext 协程环境}，所有操作都委托给另一个环境
 * <p>
 * A {@link CoroutineContext} that carries an exception and delegates every
 * operation to another context.
 */
public final class ExceptionContext implements CoroutineContext {

    public final Throwable exception;

    public ExceptionContext(Throwable exception,
                            CoroutineContext delegate) {

        this.exception = exception;
        this.delegate = delegate;

    }

    @Override
    public <R> R fold(R initial, Function2<? super R, ? super Element, ? extends R> operation) {
        return delegate.fold(initial, operation);
    }

    @Override
    public <E extends Element> E get(Key<E> key) {
        return delegate.get(key);
    }

    /**
     * The result is the delegate's own context, not wrapped again, so the exception is not carried
     * into it; the same holds for plus.
     */
    @Override
    public CoroutineContext minusKey(Key<?> key) {
        return delegate.minusKey(key);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return delegate.plus(context);
    }

    private final CoroutineContext delegate;
}
