package com.quanoria.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Object of this class allows to read a limited amount of bytes from underlying
 * input stream.
 */
public final class LimitedInputStream extends InputStream
{
    /** source stream */
    private final InputStream   source;
    /** remaining byte count */
    private int remaining;

    /**
     * A length of 0 is allowed; the stream then reports its end at once.
     */
    public LimitedInputStream(final InputStream source, final int length)
    {
        super();

        if (length < 0)
        {
            throw new IllegalArgumentException("Parameter 'available' is negative");
        }
        this.source = source;
        this.remaining = length;
    }

    /** @see java.io.InputStream#available() */
    @Override
    public int available() throws IOException
    {
        return Math.min(this.remaining, this.source.available());
    }

    /** @see java.io.InputStream#read() */
    @Override
    public int read() throws IOException
    {
        if (this.remaining > 0)
        {
            final int value = this.source.read();

            this.remaining--;
            return value;
        }
        return -1;
    }

    /** @see java.io.InputStream#read(byte[], int, int) */
    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException
    {
        if (this.remaining == 0 && len > 0)
        {
            return -1;
        }
        // The request is clamped so no more than remaining bytes are pulled from the source.
        final int read = this.source.read(b, off, this.remaining >= len ? len : this.remaining);

        this.remaining -= Math.max(read, 0);
        return read;
    }

    /** @see java.io.InputStream#skip(long) */
    @Override
    public long skip(final long n) throws IOException
    {
        final long skipped = Math.min(n, this.remaining);
        
        if (skipped <= 0)
        {
            return 0;
        }
        // remaining drops by what the source skipped, which may be fewer bytes than requested.
        final long done = this.source.skip(skipped);

        this.remaining -= done;
        return done;
    }
}
