package coroutines;

import kotlinx.coroutines.internal.o_2;
import app.callback.l_2;

/**
 * Base for job listeners; subclasses receive the completion cause through onCompletion.
 */
public abstract class JobNode extends o_2 implements l_2 {
    public abstract void onCompletion(Throwable cause);
}
