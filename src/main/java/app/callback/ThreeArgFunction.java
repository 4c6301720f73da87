package app.callback;

import app.core.FunctionBase;

public interface ThreeArgFunction extends FunctionBase {
	/**
	 * Unlike the other arities, this method is named apply, not invoke.
	 */
	public abstract Object apply(Object paramObject1, Object paramObject2, Object paramObject3);
}
