package app.callback;

import app.core.FunctionBase;

/**
 * An empty interface that adds nothing beyond FunctionBase; it serves purely as a tag.
 */
public interface TaskMarker extends FunctionBase {

}
