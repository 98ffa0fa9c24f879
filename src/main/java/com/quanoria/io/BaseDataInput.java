package com.quanoria.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that tells and sets its read position.
 */
public abstract class BaseDataInput extends InputStream
{
    /**
     * Returns the read position.
     */
    public abstract long getPosition() throws IOException;

    /**
     * Moves the read position.
     */
    public abstract void seek(final long position) throws IOException;
}
