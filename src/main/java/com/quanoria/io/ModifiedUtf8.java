package com.quanoria.io;

/**
 * The modified UTF-8 of {@link java.io.DataOutput#writeUTF(String)}, without its length prefix:
 * char 0 and chars above 0x7FF take 2 and 3 bytes, and a surrogate pair is written as two chars.
 */
public final class ModifiedUtf8
{
    private ModifiedUtf8()
    {
    }

    /**
     * Returns the number of bytes that writeUtf writes for s.
     */
    public static int utfLength(final String s)
    {
        int length = 0;

        for (int i = 0; i < s.length(); i++)
        {
            final char c = s.charAt(i);

            length += (c >= 0x0001 && c <= 0x007F) ? 1 : (c > 0x07FF) ? 3 : 2;
        }
        return length;
    }

    /**
     * Writes s into array from offset.
     */
    public static void writeUtf(final byte[] array, final int offset, final String s)
    {
        int position = offset;

        for (int i = 0; i < s.length(); i++)
        {
            final char c = s.charAt(i);

            if (c >= 0x0001 && c <= 0x007F)
            {
                array[position++] = (byte) c;
            }
            else if (c > 0x07FF)
            {
                array[position++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
                array[position++] = (byte) (0x80 | ((c >> 6) & 0x3F));
                array[position++] = (byte) (0x80 | (c & 0x3F));
            }
            else
            {
                array[position++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
                array[position++] = (byte) (0x80 | (c & 0x3F));
            }
        }
    }

    /**
     * Reads the string of length bytes in array from offset.
     */
    public static String readUtf(final byte[] array, final int offset, final int length)
    {
        final char[]    chars = new char[length];
        int             count = 0;

        for (int i = offset, end = offset + length; i < end; )
        {
            final int c = array[i++] & 0xFF;

            if (c < 0x80)
            {
                chars[count++] = (char) c;
            }
            else if (c < 0xE0)
            {
                chars[count++] = (char) (((c & 0x1F) << 6) | (array[i++] & 0x3F));
            }
            else
            {
                chars[count++] = (char) (((c & 0x0F) << 12) | ((array[i++] & 0x3F) << 6) | (array[i++] & 0x3F));
            }
        }
        return new String(chars, 0, count);
    }

    /**
     * Puts value into array from offset, big-endian.
     */
    public static void putInt(final byte[] array, final int offset, final int value)
    {
        array[offset] = (byte) (value >>> 24);
        array[offset + 1] = (byte) (value >>> 16);
        array[offset + 2] = (byte) (value >>> 8);
        array[offset + 3] = (byte) value;
    }
}
