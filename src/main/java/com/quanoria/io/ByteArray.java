package com.quanoria.io;

/**
 * A window of a byte array: length bytes from offset.
 */
public final class ByteArray
{
    /** the backing array */
    public final byte[] array;
    /** the window start in array */
    public final int    offset;
    /** the window length */
    public final int    length;

    /**
     * A window over a new array of size bytes.
     */
    public ByteArray(final int size)
    {
        this(new byte[size]);
    }

    /**
     * A window over the whole array.
     */
    public ByteArray(final byte[] array)
    {
        this(array, 0, array.length);
    }

    /**
     * A window of length bytes of array from offset.
     */
    public ByteArray(final byte[] array, final int offset, final int length)
    {
        this.array = array;
        this.offset = offset;
        this.length = length;
    }
}
