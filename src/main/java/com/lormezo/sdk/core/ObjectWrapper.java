/*
 * Holds one value of any type, fixed at construction, returned by getValue.
 */
package com.lormezo.sdk.core;

public class ObjectWrapper {
    private final Object value;
    public ObjectWrapper(Object value) {
        this.value = value;
    }

    public Object getValue()
    {
        return value;
    }
}
