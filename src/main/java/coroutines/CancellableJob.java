package coroutines;

import java.util.concurrent.CancellationException;

/**
 * A job that can report its cancellation as a CancellationException.
 */
public interface CancellableJob extends Job {
    CancellationException getCancellationException();
}
