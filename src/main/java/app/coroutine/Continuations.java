package app.coroutine;

import kotlin.coroutines.Continuation;

/**
 * 保存一个共享的空 {@link Continuation} 数组。
 * <p>
 * Holds a shared empty array of {@link Continuation}s.
 */
public abstract class Continuations {
   /**
    * Zero-length arrays cannot be changed, so this one instance can be shared by every caller.
    */
   public static final Continuation[] EMPTY_CONTINUATIONS = new Continuation[0];
}
