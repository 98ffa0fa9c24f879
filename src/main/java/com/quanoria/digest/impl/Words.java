package com.quanoria.digest.impl;

/**
 * Helpers for the word arrays of the block digests.
 */
final class Words
{
    private Words()
    {
    }

    /**
     * Returns an independent copy of the array.
     */
    static byte[] copy(final byte[] array)
    {
        return array.clone();
    }

    /**
     * Returns an independent copy of the array.
     */
    static int[] copy(final int[] array)
    {
        return array.clone();
    }

    /**
     * Returns the words as bytes, each word big-endian.
     */
    static byte[] toBytes(final int[] words)
    {
        final byte[]    result = new byte[words.length * 4];

        for (int i = 0, j = 0; i < words.length; i++)
        {
            result[j++] = (byte) (words[i] >>> 24);
            result[j++] = (byte) (words[i] >>> 16);
            result[j++] = (byte) (words[i] >>> 8);
            result[j++] = (byte) words[i];
        }
        return result;
    }
}
