package com.quanoria.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Big-endian integers of 3 and 4 bytes on streams.
 */
public final class StreamUtils
{
    private StreamUtils()
    {
    }

    /**
     * Reads an unsigned 24-bit integer.
     */
    public static int readInt24(final InputStream in) throws IOException
    {
        return (readByte(in) << 16) | (readByte(in) << 8) | readByte(in);
    }

    /**
     * Reads a 32-bit integer.
     */
    public static int readInt32(final InputStream in) throws IOException
    {
        return (readByte(in) << 24) | readInt24(in);
    }

    /**
     * Writes the low 24 bits of value.
     */
    public static void writeInt24(final OutputStream out, final int value) throws IOException
    {
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    /**
     * Writes value in 4 bytes.
     */
    public static void writeInt32(final OutputStream out, final int value) throws IOException
    {
        out.write(value >>> 24);
        writeInt24(out, value);
    }

    private static int readByte(final InputStream in) throws IOException
    {
        final int value = in.read();

        if (value < 0)
        {
            throw new EOFException();
        }
        return value;
    }
}
