package com.quanoria.uv.amf.support;

import java.util.ArrayList;
import java.util.List;

/**
 * The complex values (objects, ECMA arrays and strict arrays) read so far in one AMF0 message,
 * in the order they began, so that a reference can name one by its index.
 */
public final class AmfContext {

    private final List<Object> references = new ArrayList<Object>();

    /**
     * Adds a complex value as the next reference index.
     */
    public void addReference(final Object value) {
        this.references.add(value);
    }

    /**
     * Returns the complex value at index.
     */
    public Object getReference(final int index) {
        return this.references.get(index);
    }
}
