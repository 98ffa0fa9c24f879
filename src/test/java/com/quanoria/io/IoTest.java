package com.quanoria.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.quanoria.digest.ByteTransform;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class IoTest
{
    private static final String LONG_TEXT = new String(new char[40000]).replace('\0', 'x');

    private static void writeValues(final DataOutput out) throws IOException
    {
        out.writeBoolean(true);
        out.writeByte(-2);
        out.writeShort(-12345);
        out.writeShort(0xFFFE);
        out.writeChar('\u20AC');
        out.writeInt(0x89ABCDEF);
        out.writeLong(0xFEDCBA9876543210L);
        out.writeFloat(1.5f);
        out.writeDouble(Math.PI);
        out.writeUTF("a\u0000\u00E9\u20AC");
        out.writeUTF(LONG_TEXT);
        out.writeInt(42);
        out.writeBytes("ab");
        out.writeChars("c");
        out.write(new byte[] {1, 2, 3, 4, 5}, 1, 3);
    }

    @Test
    public void readsWhatWasWritten() throws IOException
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(new byte[50000]);

        writeValues(out);
        final ByteArrayInputStream in = new ByteArrayInputStream(new ByteArray(out.getArray().array, 0, out.getWritten()));

        assertEquals(true, in.readBoolean());
        assertEquals(-2, in.readByte());
        assertEquals(-12345, in.readShort());
        assertEquals(0xFFFE, in.readUnsignedShort());
        assertEquals('\u20AC', in.readChar());
        assertEquals(0x89ABCDEF, in.readInt());
        assertEquals(0xFEDCBA9876543210L, in.readLong());
        assertEquals(1.5f, in.readFloat(), 0);
        assertEquals(Math.PI, in.readDouble(), 0);
        assertEquals("a\u0000\u00E9\u20AC", in.readUTF());
        assertEquals(LONG_TEXT, in.readUTF());
        assertEquals(42, in.readInt());
        final byte[] ab = new byte[2];
        in.readFully(ab);
        assertArrayEquals("ab".getBytes("US-ASCII"), ab);
        assertEquals(0, in.read());
        assertEquals('c', in.readUnsignedByte());

        final long end = in.getPosition();
        final ByteArray last = in.read(10);
        assertEquals(3, last.length);
        assertEquals(4, last.array[last.offset + 2]);
        assertEquals(0, in.available());
        assertEquals(-1, in.read(new byte[1], 0, 1));
        assertEquals(-1, in.read());
        try
        {
            in.readInt();
            fail("read past the end");
        }
        catch (final EOFException e)
        {
            // expected
        }
        in.seek(end + 1);
        assertEquals(2, in.skip(5));
        try
        {
            in.seek(end + 3);
            fail("seek past the end");
        }
        catch (final IOException e)
        {
            // expected
        }
    }

    @Test
    public void readsOnlyTheWindowOfItsArray() throws IOException
    {
        final byte[] data = {9, 1, 2, 3, 4, 9};
        final ByteArrayInputStream window = new ByteArrayInputStream(new ByteArray(data, 1, 4));

        assertEquals(0x01020304, window.readInt());
        assertEquals(0, window.available());
        window.seek(2);
        assertEquals(3, window.read());
        assertEquals(3, window.getPosition());

        final ByteArrayInputStream tail = new ByteArrayInputStream(data, 4);
        assertEquals(2, tail.available());
        assertEquals(0x0409, tail.readShort());

        // a string longer than what is left of the window
        try
        {
            new ByteArrayInputStream(new ByteArray(new byte[] {0, 3, 'a', 'b', 'c'}, 0, 4)).readUTF();
            fail("read past the window");
        }
        catch (final EOFException e)
        {
            // expected
        }
    }

    @Test
    public void writesWhatDataOutputStreamWrites() throws IOException
    {
        final java.io.ByteArrayOutputStream expected = new java.io.ByteArrayOutputStream();
        final ByteArrayOutputStream out = new ByteArrayOutputStream(new byte[50000]);

        writeValues(new DataOutputStream(expected));
        writeValues(out);
        assertArrayEquals(expected.toByteArray(), Arrays.copyOf(out.getArray().array, out.getWritten()));
    }

    @Test
    public void writeContentPutsTheLengthInFront() throws IOException
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(new byte[16]);

        out.writeShort(7);
        ByteArrayOutputStream.writeContent(out, new Writable()
        {
            public void writeTo(final ByteArrayOutputStream content) throws IOException
            {
                content.writeInt(1);
                content.writeUTF("x");
            }
        });
        assertArrayEquals(new byte[] {0, 7, 0, 0, 0, 7, 0, 0, 0, 1, 0, 1, 'x'},
            Arrays.copyOf(out.getArray().array, out.getWritten()));
    }

    @Test
    public void limitedInputStreamPassesAtMostItsLength() throws IOException
    {
        final byte[] data = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        LimitedInputStream in = new LimitedInputStream(new java.io.ByteArrayInputStream(data), 4);

        assertEquals(1, in.read());
        final byte[] buffer = new byte[10];
        assertEquals(3, in.read(buffer, 0, 10));
        assertEquals(4, buffer[2]);
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(buffer, 0, 10));

        in = new LimitedInputStream(new java.io.ByteArrayInputStream(data), 4);
        assertEquals(4, in.skip(10));
        assertEquals(0, in.skip(1));
        assertEquals(-1, in.read());

        // a source, like a pipe, that tells of no bytes ready yet
        in = new LimitedInputStream(new java.io.ByteArrayInputStream(data)
        {
            @Override
            public synchronized int available()
            {
                return 0;
            }
        }, 2);
        assertEquals(1, in.read());
        assertEquals(2, in.read());
        assertEquals(-1, in.read());
    }

    @Test
    public void transformOutputStreamTransformsEachByteInChunks() throws IOException
    {
        final List<Integer> chunks = new ArrayList<Integer>();
        final java.io.ByteArrayOutputStream target = new java.io.ByteArrayOutputStream()
        {
            @Override
            public synchronized void write(final byte[] b, final int off, final int len)
            {
                chunks.add(len);
                super.write(b, off, len);
            }
        };
        final TransformOutputStream out = new TransformOutputStream(target, new ByteTransform()
        {
            public byte transform(final byte value)
            {
                return (byte) (value ^ 0x5A);
            }

            public void transform(final byte[] in, final int inOffset, final byte[] out, final int outOffset, final int length)
            {
                for (int i = 0; i < length; i++)
                {
                    out[outOffset + i] = this.transform(in[inOffset + i]);
                }
            }
        });
        final byte[] data = new byte[2500];

        for (int i = 0; i < data.length; i++)
        {
            data[i] = (byte) i;
        }
        out.write(data, 0, data.length);
        out.write(0xFF);
        out.setTransform(null);
        out.write(data, 0, 2);

        assertEquals(Arrays.asList(1024, 1024, 452, 2), chunks);
        final byte[] written = target.toByteArray();
        assertEquals(2503, written.length);
        for (int i = 0; i < data.length; i++)
        {
            assertEquals((byte) (data[i] ^ 0x5A), written[i]);
        }
        assertEquals((byte) 0xA5, written[2500]);
        assertEquals(1, written[2502]);
    }
}
