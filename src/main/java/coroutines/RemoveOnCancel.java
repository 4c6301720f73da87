package coroutines;

import kotlinx.coroutines.internal.o_2;
import n0.u_2;

final class RemoveOnCancel extends OnCancel {
   private final o_2 job;

   public RemoveOnCancel(o_2 job) {
      this.job = job;
   }

   @Override
   public void onCancellation(Throwable cause) {
      this.job.t();
   }

   @Override
   public Object invoke(Object cause) {
      // The argument must be a Throwable or null; any other type throws ClassCastException.
      this.onCancellation((Throwable)cause);
      return u_2.a;
   }

   @Override
   public String toString() {
      return "RemoveOnCancel[" + this.job + ']';
   }
}
