package coroutines;

public abstract class EventLoops {
  public static final EventLoop createEventLoop() {
      // Binds the new loop to whichever thread calls this method; no new thread is started.
      return new ThreadEventLoop(Thread.currentThread());
   }
}
