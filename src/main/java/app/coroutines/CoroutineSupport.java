package app.coroutines;

/**
 * Package-private; reached from outside the package through CoroutineUtils.
 */
abstract class CoroutineSupport extends CoroutineBase
{

	public static Object getCoroutineSuspended()
	{
		// Kotlin's suspension marker. Compare it by identity.
		return CoroutineSingletons.COROUTINE_SUSPENDED;
	}
}
