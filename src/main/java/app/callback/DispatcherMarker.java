package app.callback;

import app.core.FunctionBase;

/**
 * Declares no methods; it only tags a type as a FunctionBase.
 */
public interface DispatcherMarker extends FunctionBase {

}
