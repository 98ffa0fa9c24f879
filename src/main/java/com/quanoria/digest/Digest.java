package com.quanoria.digest;

/**
 * An abstract class that defines an API for computing a cryptographically secure
 * fixed size digest over an arbitrary size input message.
 */
public abstract class Digest
{
    /** the name of the digest algorithm */
    private final String        name;

    /** the digest length (bytes) */
    private final int           blockSize;

    /**
     * Protected constructor for subclasses.
     * 
     * @param name
     *            the name of the digest.
     * @param blockSize
     *            the digest length (bytes).
     */
    protected Digest(final String name, final int blockSize)
    {
        // Both values are stored as given, with no checks. For Sha256 the size is the 32-byte
        // output length, not the 64-byte input block length.
        this.name       = name;
        this.blockSize  = blockSize;
    }
    
    public final String getName()
    {
        return this.name;
    }
    
    /**
     * This is the digest length in bytes. BlockDigest.getBlockLength is the separate input block
     * length.
     */
    public final int getBlockSize()
    {
        return this.blockSize;
    }
    
    /**
     * A clone must carry the full running state and must not share mutable arrays with this
     * instance. Hmac relies on this to snapshot a keyed prefix and reuse it.
     */
    @Override
    public abstract Digest clone();

    /** Resets the digest to the initial state. */
    public abstract void reset();

    /**
     * Updates the digest with a byte value.
     * 
     * @param value
     *            The value to use for updating
     */
    public abstract void update(final byte value);

    /**
     * Updates the digest with a subrange of values.
     * 
     * @param array
     *            The array of values to use for updating.
     * @param offset
     *            The starting index of the subrange.
     * @param length
     *            The number of values to use for updating.
     */
    public abstract void update(final byte[] array, final int offset, final int length);

    /**
     * Computes and returns a digest over the input message.
     * 
     * @return A cryptographically secure digest over the input message.
     */
    public abstract byte[] digest();
}
