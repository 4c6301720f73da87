package app.callback;

import app.core.FunctionBase;

public interface TwoArgFunction extends FunctionBase {

	/**
	 * A callback with two arguments; the arguments and the result are all untyped Object.
	 */
	public abstract Object invoke(Object paramObject1, Object paramObject2);
}
