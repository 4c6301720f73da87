package coroutines;

import java.util.concurrent.locks.LockSupport;

public abstract class EventLoopImplPlatform extends EventLoop {
   protected abstract Thread getThread();

   // Wakes the event loop thread when called from another thread
   protected final void wakeThread() {
      Thread thread = this.getThread();
      // Only other threads unpark the loop thread. The loop thread is running this code, so it
      // cannot be parked.
      if (Thread.currentThread() != thread) {
         Debug.check();
         LockSupport.unpark(thread);
      }

   }
}
