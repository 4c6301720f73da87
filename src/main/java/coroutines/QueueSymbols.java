package coroutines;

import kotlinx.coroutines.internal.b0_2;

public abstract class QueueSymbols {
   private static final b0_2 removedTaskSymbol = new b0_2("REMOVED_TASK");
   private static final b0_2 closedEmptySymbol = new b0_2("CLOSED_EMPTY");

   /**
    * Only the closed-empty marker is exposed; the removed-task marker stays private.
    */
   public static final b0_2 getClosedEmpty() {
      return closedEmptySymbol;
   }
}
