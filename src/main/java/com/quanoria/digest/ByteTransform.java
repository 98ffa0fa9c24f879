package com.quanoria.digest;

/**
 * A byte-by-byte transform, such as a stream cipher, that TransformOutputStream applies to the
 * bytes it writes.
 */
public interface ByteTransform
{
    /**
     * Returns the transformed byte.
     */
    byte transform(final byte value);

    /**
     * Transforms length bytes of in from inOffset into out from outOffset.
     */
    void transform(final byte[] in, final int inOffset, final byte[] out, final int outOffset, final int length);
}
