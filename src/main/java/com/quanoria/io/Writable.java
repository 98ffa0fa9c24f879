package com.quanoria.io;

import java.io.IOException;

/**
 * Content that writes itself into a ByteArrayOutputStream.
 */
public interface Writable
{
    /**
     * Writes the content to out.
     */
    void writeTo(final ByteArrayOutputStream out) throws IOException;
}
