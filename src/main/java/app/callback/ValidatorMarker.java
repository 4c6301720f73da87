package app.callback;

import app.core.FunctionBase;

/**
 * Declares no methods; the abstract modifier is redundant on an interface.
 */
public abstract interface ValidatorMarker extends FunctionBase {

}
