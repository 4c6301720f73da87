package d;

/**
 * Stand-in for the sensor board SDK's task continuation, which can't be had here: what runs
 * when a task has finished.
 */
public interface h {
    Void a(j task);
}
