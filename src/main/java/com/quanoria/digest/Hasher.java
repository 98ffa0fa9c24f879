/*
 * Abstract base for hashers that keeps a name and a block size, both fixed at construction and
 * readable through final getters, while subclasses supply the reset, update and digest behaviour.
 */
package com.quanoria.digest;

public abstract class Hasher
{
    private final String    name;
    
    private final int       blockSize;
    
    protected Hasher(final String name, final int blockSize)
    {
        this.name = name;
        this.blockSize = blockSize;
    }
    
    public final String getName()
    {
        return this.name;
    }
    
    public final int getBlockSize()
    {
        return this.blockSize;
    }
    
    /**
     * Callers are expected to feed bytes through the two update methods and then call digest.
     */
    public abstract void reset();
    
    public abstract void update(final byte input);

    public abstract void update(final byte input[], final int offset, final int len);

    public abstract byte[] digest();
}
