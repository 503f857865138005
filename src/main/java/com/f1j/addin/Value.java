package com.f1j.addin;

/**
 * A value handed to and from add-in functions; the engine's operands implement it.
 */
public interface Value {
    /** Takes over the given value. */
    void copy(Value value);
}
