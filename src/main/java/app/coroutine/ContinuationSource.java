package app.coroutine;

import kotlin.coroutines.Continuation;

/**
 * {@link Continuation} 的来源，由子类实现。
 * <p>
 *
 * A source of {@link Continuation}s, implemented by subclasses.
 */
public abstract class ContinuationSource {
   /**
    * 判断给定对象是否匹配。
    *
    * Whether the given object matches.
    */
   public abstract boolean matches(Object e);

   /**
    * 返回给定对象对应的 {@link Continuation} 数组。
    * <p>Returns the {@link Continuation}s for the given object.</p>
    */
   public abstract Continuation[] collectContinuations(Object exceptionResult);
}
