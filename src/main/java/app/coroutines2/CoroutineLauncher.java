package app.coroutines2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

import app.callback.OneArgFunction;
import app.callback.TwoArgFunction;
import app.continuation.Resumable;
import app.coroutines.CoroutineUtils;
import app.result.ResultFailures;
import app.result.ResultValue;
import app.result.UnitValue;

public abstract class CoroutineLauncher {
  /**
   * Delivers the error to completion as a failed result, then rethrows the same error so the
   * caller also sees it. rethrow lets a checked Throwable pass without a throws clause.
   */
  private static final void resumeWithException(Resumable completion, Throwable error) {
    try {
      Object companion = ResultValue.COMPANION;
      completion.resumeWith(ResultValue.box(ResultFailures.createFailure(error)));
      throw error;
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  /**
   * Starts the continuation by resuming it with Unit through its interceptor. A failure while
   * starting goes to completion and is rethrown.
   */
  public static final void startCoroutineOrFail(Resumable continuation, Resumable completion) {
    try {
      Resumable intercepted = CoroutineUtils.wrapContinuation(continuation);
      Object companion = ResultValue.COMPANION;
      DispatchedContinuationKt.resumeCancellableWith$default(intercepted, ResultValue.box(UnitValue.INSTANCE), null, 2, null);
    } catch (Throwable e) {
      resumeWithException(completion, e);
    }
  }

  public static final void startCoroutineWithReceiver(TwoArgFunction block, Object receiver, Resumable completion, OneArgFunction onCancellation) {
    try {
      Resumable intercepted = CoroutineUtils.wrapContinuation(CoroutineUtils.wrapWithContext(block, receiver, completion));
      Object companion = ResultValue.COMPANION;
      DispatchedContinuationKt.resumeCancellableWith(intercepted, ResultValue.box(UnitValue.INSTANCE), onCancellation);
    } catch (Throwable e) {
      resumeWithException(completion, e);
    }
  }

  public static void startCoroutineWithReceiverDefault(TwoArgFunction block, Object receiver, Resumable completion, OneArgFunction onCancellation, int mask, Object marker) {
    // Bit 4 of the mask means onCancellation was omitted, so it becomes null.
    if ((mask & 4) != 0) {
      onCancellation = null;
    }
    startCoroutineWithReceiver(block, receiver, completion, onCancellation);
  }

  // Throws a checked throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
