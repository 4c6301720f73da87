package app.callback;

import app.core.FunctionBase;

public interface FourArgFunction extends FunctionBase {
	/**
	 * A callback with four arguments; the arguments and the result are all untyped Object.
	 */
	public abstract Object invoke(Object paramObject1, Object paramObject2, Object paramObject3, Object paramObject4);
}
