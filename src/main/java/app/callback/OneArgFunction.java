package app.callback;

import app.core.FunctionBase;

public interface OneArgFunction extends FunctionBase {
	/**
	 * A callback with one argument; both the argument and the result are untyped Object.
	 */
	public abstract Object invoke(Object paramObject);
}
