package com.f1j.data.query;

/**
 * A parameter collection whose positional parameters can be bound by name once the SQL names them.
 */
public interface BindableParamCollection {
    /**
     * The parameter at the index is now referred to by its name.
     */
    void consume(int index);
}
