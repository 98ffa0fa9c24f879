/*
 * Implements DataInput over a window of a byte array that a ByteArray describes by its array,
 * offset and length. The field position is an absolute index into data.array. In contrast,
 * getPosition, getRead and seek work relative to data.offset. Each fixed-size read first checks
 * available() against the bytes it needs and throws EOFException if there are too few. Multi-byte
 * values are read big-endian.
 */
package com.quanoria.io;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;

/**
 * Implements a {@link java.io.DataInput} backed with {@link com.quanoria.io.ByteArray}.
 * This class takes into account the {@link com.quanoria.io.ByteArray}
 * offset and readed bytes.
 */
public final class ByteArrayInputStream extends BaseDataInput implements DataInput
{
    /** data access */
    private final ByteArray data;
    /** read position */
    private int             position;

    public ByteArrayInputStream(final byte[] array, final int offset)
    {
        super();

        // The offset must lie inside the array, so an empty array is always rejected. The window
        // then runs from offset to the end of the array.
        if (offset < 0 || offset >= array.length)
        {
            throw new IllegalArgumentException("Illegal offset argument");
        }
        this.data = new ByteArray(array, offset, array.length - offset);
        // The position starts as an absolute index equal to the window start.
        this.position = offset;
    }

    public ByteArrayInputStream(final ByteArray array)
    {
        super();

        this.data = array;
        this.position = this.data.offset;
    }

    public ByteArrayInputStream(final byte[] array)
    {
        this(new ByteArray(array));
    }

    /** {@inheritDoc} */
    @Override
    public int available() throws IOException
    {
        // Remaining bytes equal the window length minus the bytes already consumed. For example,
        // with offset 10, length 20 and position 15, the result is 20 - 5 = 15.
        return this.data.length - (this.position - this.data.offset);
    }

    /**
     * Read a number of bytes into ByteArray instance
     *
     * @param number Number of bytes to read
     * @return ByteArray instance filled with read bytes starting from the first position
     * @throws IOException
     */
    public ByteArray read(final long number) throws IOException
    {
        // The start position is captured before skip advances it, so the result begins at the
        // first byte read.
        final int start = this.position;

        // skip clamps the count to the end of the window. A request for 100 bytes with 5 left
        // yields 5, and a negative request yields 0.
        final long read = this.skip(number);

        // The result points into the same data.array at the old position. The cast cannot overflow
        // because the skipped count never exceeds the remaining int-sized window.
        return new ByteArray(this.data.array, start, (int) read);
    }

    /** {@inheritDoc} */
    @Override
    public int read() throws IOException
    {
        if (this.available() > 0)
        {
            // Masking returns 0..255, which leaves -1 free to signal the end of the data.
            return this.data.array[this.position++] & 0xFF;
        }

        return -1;
    }

    /** {@inheritDoc} */
    @Override
    public int read(final byte[] array, final int offset, final int length) throws IOException
    {
        final int size = Math.min(this.available(), length);

        // A zero-length request returns 0 even at the end of the data. Only a positive request
        // with nothing left returns -1.
        if (size == 0 && length > 0)
        {
            return -1;
        }
        System.arraycopy(this.data.array, this.position, array, offset, size);
        this.position += size;

        return size;
    }

    /** {@inheritDoc} */
    @Override
    public long skip(final long number) throws IOException
    {
        if (number < 0)
        {
            return 0;
        }
        // The window end is data.offset + data.length, so skipping stops there. For example, with
        // offset 10, length 20 and position 25, at most 5 bytes are skipped.
        final long skipped = Math.min(this.data.offset + this.data.length - this.position, number);

        this.position += skipped;

        return skipped;
    }

    /**
     * Returns current offset <b>relative</b> to the stream data
     * boundaries.
     *
     * @return Offset of the stream. Doesn't differ from
     *         <code>getRead()</code> method and returned for the
     *         symmetry with {@link BaseDataInput}.
     */
    @Override
    public long getPosition() throws IOException
    {
        // The position is converted from an absolute index to a count relative to the window
        // start.
        return this.position - this.data.offset;
    }

    /**
     * Sets current offset <b>relative</b> to the stream data
     * boundaries.
     *
     * @param position New offset of the stream
     * @throws IOException
     */
    @Override
    public void seek(final long position) throws IOException
    {
        // Accepted values run from 0 to data.length - 1. For a window of length 20, seek(19) is
        // accepted and seek(20) throws.
        if (position < 0 || position >= this.data.length)
        {
            throw new IOException("pos value is out of range");
        }
        this.position = (this.data.offset + (int) position);
    }

    /** {@inheritDoc} */
    public boolean readBoolean() throws EOFException, IOException
    {
        if (this.available() > 0)
        {
            // Any nonzero byte reads as true.
            return this.data.array[this.position++] != 0;
        }
        throw new EOFException("Data is not available!");
    }

    /** {@inheritDoc} */
    public byte readByte() throws EOFException, IOException
    {
        if (this.available() > 0)
        {
            return this.data.array[this.position++];
        }
        throw new EOFException("Data is not available!");
    }

    /** {@inheritDoc} */
    public char readChar() throws EOFException, IOException
    {
        if (this.available() > 1)
        {
            int ch1 = this.data.array[this.position++] & 0xFF;
            int ch2 = this.data.array[this.position++] & 0xFF;

            if ((ch1 | ch2) < 0)
            {
                throw new EOFException("Unknown char");
            }
            // The first byte is the high byte, so bytes 0x12 and 0x34 give the char 0x1234.
            return (char) ((ch1 << 8) + (ch2 << 0));
        }
        throw new EOFException("Data is not available!");
    }

    /** {@inheritDoc} */
    public double readDouble() throws EOFException, IOException
    {
        // This reuses readLong, so it has the same 8-byte availability check.
        return Double.longBitsToDouble(this.readLong());
    }

    /** {@inheritDoc} */
    public float readFloat() throws EOFException, IOException
    {
        return Float.intBitsToFloat(this.readInt());
    }

    /** {@inheritDoc} */
    public void readFully(final byte[] buffer) throws EOFException, IOException
    {
        this.readFully(buffer, 0, buffer.length);
    }

    /** {@inheritDoc} */
    public void readFully(final byte[] buffer, final int offset, final int length)
        throws EOFException, IOException
    {
        // The check runs before any copying, so a short read consumes nothing and leaves position
        // unchanged.
        if (this.available() >= length)
        {
            System.arraycopy(this.data.array, this.position, buffer, offset, length);
            this.position += length;
        }
        else
        {
            throw new EOFException("Data is not available!");
        }
    }

    /** {@inheritDoc} */
    public int readInt() throws EOFException, IOException
    {
        if (this.available() > 3)
        {
            return ((this.data.array[this.position++] & 0xFF) << 24)
                + ((this.data.array[this.position++] & 0xFF) << 16)
                + ((this.data.array[this.position++] & 0xFF) << 8)
                + ((this.data.array[this.position++] & 0xFF) << 0);
        }
        throw new EOFException("Data is not available!");
    }

    /** {@inheritDoc} */
    public String readLine() throws EOFException, IOException
    {
        // readLine always throws, whatever the stream holds.
        throw new IOException("Method is not supported");
    }

    /** {@inheritDoc} */
    public long readLong() throws EOFException, IOException
    {
        if (this.available() > 7)
        {
            // The upper five terms are cast to long before shifting. Without the cast, a byte of
            // 0x80 or more shifted by 24 would be a negative int and would sign-extend into the
            // upper half of the result.
            return ((long) (this.data.array[this.position++] & 0xFF) << 56)
                + ((long) (this.data.array[this.position++] & 0xFF) << 48)
                + ((long) (this.data.array[this.position++] & 0xFF) << 40)
                + ((long) (this.data.array[this.position++] & 0xFF) << 32)
                + ((long) (this.data.array[this.position++] & 0xFF) << 24)
                + ((this.data.array[this.position++] & 0xFF) << 16)
                + ((this.data.array[this.position++] & 0xFF) << 8)
                + ((this.data.array[this.position++] & 0xFF) << 0);
        }
        throw new EOFException("Data is not available!");
    }

    /** {@inheritDoc} */
    public short readShort() throws EOFException, IOException
    {
        if (this.available() > 1)
        {
            // The cast to short makes the result signed, so bytes 0xFF and 0xFE give -2.
            // readUnsignedShort returns 65534 for the same bytes.
            return (short) (((this.data.array[this.position++] & 0xFF) << 8)
                + ((this.data.array[this.position++] & 0xFF) << 0));
        }
        throw new EOFException("Data is not available!");
    }

    /** {@inheritDoc} */
    public String readUTF() throws EOFException, IOException
    {
        // The string starts right after the 2-byte unsigned prefix. position advances by its value.
        final int       len = this.readUnsignedShort();

        // The 2-byte prefix has already been consumed when this check fails, so a throw leaves
        // position two bytes further on.
        if (len > this.available())
        {
            throw new EOFException("Data is not available!");
        }
        // The prefix length and the current absolute position go to ModifiedUtf8.readUtf, and the
        // position then moves past exactly len bytes.
        final String    rc = ModifiedUtf8.readUtf(this.data.array, this.position, len);

        this.position += len;

        return rc;
    }

    /** {@inheritDoc} */
    public int readUnsignedByte() throws EOFException, IOException
    {
        if (this.available() > 0)
        {
            return this.data.array[this.position++] & 0xFF;
        }
        throw new EOFException("Data is not available!");
    }

    /** {@inheritDoc} */
    public int readUnsignedShort() throws EOFException, IOException
    {
        if (this.available() > 1)
        {
            return ((this.data.array[this.position++] & 0xFF) << 8)
                + ((this.data.array[this.position++] & 0xFF) << 0);
        }
        throw new EOFException("Data is not available!");
    }

    /** {@inheritDoc} */
    public int skipBytes(final int number) throws EOFException, IOException
    {
        // The cast is safe because skip never returns more than the int-sized remaining window.
        return (int) this.skip(number);
    }

    /**
     * Returns the backing ByteArray field itself, not a copy.
     */
    public final ByteArray getArray()
    {
        return this.data;
    }

    /**
     * Gives the same relative count as getPosition, but without declaring an IOException.
     */
    public final int getRead()
    {
        return this.position - this.data.offset;
    }
}
