package coroutines;

/**
 * Shared no-op handle: disposing does nothing, it has no parent, and it never takes up a child's
 * cancellation.
 */
public final class NonDisposableHandle implements DisposableHandle, ChildHandle {
   public static final NonDisposableHandle INSTANCE = new NonDisposableHandle();

   @Override
   public void dispose() {
   }

   @Override
   public Job getParent() {
      return null;
   }

   @Override
   public boolean childCancelled(Throwable cause) {
      return false;
   }

   @Override
   public String toString() {
      return "NonDisposableHandle";
   }

   private NonDisposableHandle() {
   }
}
