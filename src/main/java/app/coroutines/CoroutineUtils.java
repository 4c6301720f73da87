package app.coroutines;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/**
 * Coroutines helper utilities.
 */
public abstract class CoroutineUtils extends CoroutineSupport
{

	/**
	 * Static entry points forward to CoroutineBase and the package-private CoroutineSupport, so
	 * callers need only this public class.
	 */
	public static Continuation wrapWithContext(Function2 block, Object key, Continuation completion)
	{
		return CoroutineBase.wrapWithContext(block, key, completion);
	}

	
	public static Continuation wrapContinuation(Continuation continuation)
	{
		return CoroutineBase.wrapContinuation(continuation);
	}

	/**
	 * A suspend function returning this marker has suspended and resumes later through its
	 * continuation.
	 */
	public static Object getCoroutineSuspended()
	{
		return CoroutineSupport.getCoroutineSuspended();
	}
}
