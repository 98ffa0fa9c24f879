/*
 * Implements DataOutput by writing big-endian values straight into a ByteArray's backing array.
 * Writing starts at the ByteArray's offset and advances an absolute position. A write past the end
 * of the array fails with the array's own ArrayIndexOutOfBoundsException. getWritten reports bytes
 * written relative to the start offset. writeContent uses this relative count to reserve a 4-byte
 * length field and patch it once the content has been written.
 */
package com.quanoria.io;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

/**
 * @see java.io.DataOutputStream
 * @see com.quanoria.io.ByteArrayInputStream
 */
public final class ByteArrayOutputStream extends OutputStream implements DataOutput
{
    private final ByteArray data;
    private int             position = 0;
    
    public ByteArrayOutputStream(final byte[] array, final int offset)
    {
        super();
        
        this.data = new ByteArray(array, offset, array.length);
        // position is an absolute index into data.array, starting at the window offset.
        this.position = this.data.offset;
    }
    
    public ByteArrayOutputStream(final byte[] array)
    {
        this(new ByteArray(array));
    }
    
    public ByteArrayOutputStream(final ByteArray arr)
    {
    	super();
    	
        this.data = arr;
        this.position = this.data.offset;
    }
    
    /** {@inheritDoc} */
    @Override
    public void write(final int value) throws IOException
    {
        // Only the low 8 bits of the int are stored.
        this.data.array[this.position++] = (byte) (value & 0xFF);
    }

    /** {@inheritDoc} */
    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException
    {
        System.arraycopy(b, off, this.data.array, this.position, len);
        this.position += len;
    }

    /** {@inheritDoc} */
    public void writeBoolean(final boolean value) throws IOException
    {
        this.data.array[this.position++] = (byte)(value ? 1 : 0);
    }

    /** {@inheritDoc} */
    public void writeByte(final int value) throws IOException
    {
        this.data.array[this.position++] = (byte) (value & 0xFF);
    }

    /** {@inheritDoc} */
    public void writeBytes(final String s) throws IOException
    {
        // Each char passes through write(int), so only its low byte is kept.
        for (int i = 0, j = s.length(); i < j; i++)
        {
            this.write(s.charAt(i));
        }
    }

    /** {@inheritDoc} */
    public void writeChar(final int value) throws IOException
    {
        // The high byte is written first, matching ByteArrayInputStream.readChar.
        this.data.array[this.position++] = (byte) ((value >> 8) & 0xFF);
        this.data.array[this.position++] = (byte) ((value >> 0) & 0xFF);
    }

    /** {@inheritDoc} */
    public void writeChars(final String s) throws IOException
    {
        char tmp = 0;

        for (int i = 0, j = s.length(); i < j; i++)
        {
            tmp = s.charAt(i);
            this.data.array[this.position++] = (byte) ((tmp >> 8) & 0xFF);
            this.data.array[this.position++] = (byte) ((tmp >> 0) & 0xFF);
        }
    }

    /** {@inheritDoc} */
    public void writeDouble(final double value) throws IOException
    {
        // The raw IEEE bits are written as a big-endian long, which readDouble reverses.
        this.writeLong(Double.doubleToLongBits(value));
    }
    
    /** {@inheritDoc} */
    public void writeFloat(final float value) throws IOException
    {
        this.writeInt(Float.floatToIntBits(value));
    }
    
    /** {@inheritDoc} */
    public void writeInt(final int value) throws IOException
    {
        // For example, 0x01020304 is written as the bytes 01 02 03 04.
        this.data.array[this.position++] = (byte) ((value >> 24) & 0xFF);
        this.data.array[this.position++] = (byte) ((value >> 16) & 0xFF);
        this.data.array[this.position++] = (byte) ((value >> 8) & 0xFF);
        this.data.array[this.position++] = (byte) ((value >> 0) & 0xFF);
    }
    
    /** {@inheritDoc} */
    public void writeLong(final long value) throws IOException
    {
        this.data.array[this.position++] = (byte) ((value >> 56) & 0xFF);
        this.data.array[this.position++] = (byte) ((value >> 48) & 0xFF);
        this.data.array[this.position++] = (byte) ((value >> 40) & 0xFF);
        this.data.array[this.position++] = (byte) ((value >> 32) & 0xFF);
        this.data.array[this.position++] = (byte) ((value >> 24) & 0xFF);
        this.data.array[this.position++] = (byte) ((value >> 16) & 0xFF);
        this.data.array[this.position++] = (byte) ((value >> 8) & 0xFF);
        this.data.array[this.position++] = (byte) ((value >> 0) & 0xFF);
    }

    /** {@inheritDoc} */
    public void writeShort(final int value) throws IOException
    {
        this.data.array[this.position++] = (byte) ((value >> 8) & 0xFF);
        this.data.array[this.position++] = (byte) ((value >> 0) & 0xFF);
    }
    
    /** {@inheritDoc} */
    public void writeUTF(final String s) throws IOException
    {
        final int len = ModifiedUtf8.utfLength(s);
        
        // A 2-byte length prefix comes before the encoded bytes, so the reader knows how many
        // bytes to decode.
        this.writeShort(len);
        // The encoder receives the absolute position directly, so position must be advanced by len
        // afterwards to stay in step.
        ModifiedUtf8.writeUtf(this.data.array, this.position, s);
        this.position += len;
    }

    public final ByteArray getArray()
    {
        return this.data;
    }
    
    public final int getWritten()
    {
        // Example: with offset 4 and position 10, six bytes have been written.
        return this.position - this.data.offset;
    }
    
    /**
     * Writes the content of the writable prefixed with its length as a 4-byte integer.
     * 
     * @param out stream to write to
     * @param writable the content to write
     * @throws IOException
     */
    public static void writeContent(final ByteArrayOutputStream out, final Writable writable) throws IOException
    {
        // writtenStart is relative to the window, so the patch below must add ba.offset to reach
        // the absolute index.
        final int       writtenStart = out.getWritten();
        
        // placeholder for the length, patched after the content is written
        out.writeInt(0);
        writable.writeTo(out);

        final ByteArray ba = out.getArray();

        // The stored length excludes the 4-byte field itself. For example, if 10 bytes were
        // written before the call and getWritten is 20 afterwards, the content length is 20 - 10 -
        // 4 = 6, stored at ba.offset + 10.
        ModifiedUtf8.putInt(ba.array, ba.offset + writtenStart, out.getWritten() - writtenStart - 4);
    }
}
