package descriptors;

import lang.FunctionType;

/**
 * A callable that is also a function type; its five boolean flags are independent.
 */
public interface FunctionDescriptor extends CallableDescriptor, FunctionType {
    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();

    boolean isSuspend();
}
