package coroutines;

import n0.n_2;
import n0.o_2;
import p0.d_2;
import app.callback.l_2;

public abstract class CompletionStateKt {
   public static final Object toState(Object $this$toState, Continuation completion) {
      Throwable exception = n_2.b($this$toState);
      // A null exception keeps the value itself as the state; otherwise the exception is wrapped.
      return exception == null ? $this$toState : new CompletedExceptionally(exception, false, 2, null);
   }

public static final Object toStateWithHandler2(Object $this$toState, l_2 onCancelling) {
	Throwable exception = n_2.b($this$toState);
	Object ret;
	if (exception == null) {
		// A handler is attached only to successful values. On failure onCancelling is ignored, and
		// a null handler leaves the raw value.
		if (onCancelling!=null) {
			ret = new CompletedContinuation($this$toState, onCancelling);
		} else {
			ret=$this$toState;
		}
	} else {
		ret=new CompletedExceptionally(exception, false, 2, null);
	}
	return ret;
}


   // Default-argument form: bit 0 of the mask drops the handler
   public static Object toStateWithHandler$default(Object e, l_2 onCancelling, int whatever, Object nothing) {
	    if ((whatever & 1) != 0) {
	      onCancelling = null;
	    }

	    return toStateWithHandler2(e, onCancelling);
	  }

   public static final Object unwrapState(Object $this$unwrapState, d_2 caller) {
      // Failures become a result built from the stored cause; any other state becomes a result
      // holding the state itself.
      if ($this$unwrapState instanceof CompletedExceptionally) {
         n_2.a_2 companion = n_2.c;
         $this$unwrapState = n_2.a(o_2.a(((CompletedExceptionally)$this$unwrapState).cause));
      } else {
         $this$unwrapState = n_2.a($this$unwrapState);
      }

      return $this$unwrapState;
   }
}
