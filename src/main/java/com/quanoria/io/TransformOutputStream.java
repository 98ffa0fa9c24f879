/*
 * Writes bytes to a wrapped OutputStream, first passing them through a ByteTransform when one is
 * set. A null transform makes the stream pass bytes through unchanged. setTransform can change the
 * transform between writes. flush and close are passed straight to the wrapped stream.
 */
package com.quanoria.io;

import com.quanoria.digest.ByteTransform;

import java.io.IOException;
import java.io.OutputStream;

public final class TransformOutputStream extends OutputStream
{
    /** destination stream */
    private final OutputStream out;
    /** byte transform */
    private ByteTransform       transform = null;
    /** Buffer for transformed data */
    private byte[]              buffer = new byte[1024];

    public TransformOutputStream(final OutputStream out, final ByteTransform transform)
    {
        this.out = out;
        this.transform = transform;
    }

    public void setTransform(final ByteTransform transform)
    {
        this.transform = transform;
    }

    @Override
    public void write(final int b) throws IOException
    {
        // The transformed byte is masked back to 0..255 before the int write.
        this.out.write(this.transform == null ? b : (this.transform.transform((byte) b) & 0xFF));
    }

    @Override
    public void write(final byte[] b, int off, int len) throws IOException
    {
        if (this.transform == null)
        {
            this.out.write(b, off, len);
        }
        else
        {
            // Data is transformed in chunks no larger than the 1024-byte buffer. For len 2500, the
            // chunks are 1024, 1024 and 452. With len 0, the loop still runs once and writes zero
            // bytes.
            do
            {
                final int   l = Math.min(this.buffer.length, len);

                this.transform.transform(b, off, this.buffer, 0, l);
                this.out.write(this.buffer, 0, l);
                off += l;
                len -= l;
            }
            while (len > 0);
        }
    }

    @Override
    public void flush() throws IOException
    {
        this.out.flush();
    }

    @Override
    public void close() throws IOException
    {
        // Closing this stream also closes the wrapped stream.
        this.out.close();
    }
}
