package app.callback;

import app.core.FunctionBase;

public interface NoArgFunction extends FunctionBase {
	/**
	 * A callback with no arguments; its untyped result needs a cast by the caller.
	 */
	public abstract Object invoke();
}
