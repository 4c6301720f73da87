package d;

/**
 * Stand-in for the sensor board SDK's task, which can't be had here: a finished task with its
 * result, which runs a continuation at once.
 */
public class j {
    private final Object result;

    public j(Object result) {
        this.result = result;
    }

    /** The task's result. */
    public Object u() {
        return result;
    }

    /** Runs the continuation on this task; the task it gives back has no result. */
    public j j(h continuation) {
        continuation.a(this);
        return new j(null);
    }
}
