package com.quanoria.digest.impl;

import com.quanoria.digest.Digest;

/**
 * A base class for Message-Digest Algorithm implementations.
 */
public abstract class BlockDigest extends Digest
{
    /* reusable specification entities */
    /**
     * Count of message bytes processed.
     */
    private long    byteCount   = 0;
    /** A small buffer for new message blocks. */
    private byte[] buffer      = null;

    /**
     * Creates a <code>BlockDigest</code> instance for the specified
     * <code>algorithm</code>.
     *
     * @param algorithm The canonical name of the algorithm to use.
     */
    protected BlockDigest(final String algorithm, final int blockSize)
    {
        super(algorithm, blockSize);

        // This runs inside the base constructor, so getBlockLength must not depend on subclass
        // fields. Sha256 returns a constant.
        this.buffer = new byte[this.getBlockLength()];
    }

    protected BlockDigest(final BlockDigest that)
    {
        super(that.getName(), that.getBlockSize());
        
        // Copying both the buffer and the count lets a clone continue in the middle of a block.
        this.buffer = Words.copy(that.buffer);
        this.byteCount = that.byteCount;
    }

    // Implementation of the Digest methods -------------------------------

    /** @see Digest#reset() */
    @Override
    public void reset()
    {
        this.byteCount = 0;
        for (int i = 0; i < this.buffer.length; i++)
        {
            this.buffer[i] = 0;
        }
    }

    /** @see Digest#update(byte) */
    @Override
    public void update(final byte value)
    {
        // i is where the next byte goes in the partly filled block. Filling the last slot triggers
        // processBlock; with 64-byte blocks, that is the 64th byte.
        final int       i = (int) (this.byteCount % this.getBlockLength());

        this.byteCount++;
        this.buffer[i] = value;
        if (i == (this.getBlockLength() - 1))
        {
            this.processBlock(this.buffer, 0);
        }
    }

    /** @see Digest#update(byte[], int, int) */
    @Override
    public void update(final byte[] array, final int offset, final int length)
    {
        int                 i = (int) (this.byteCount % this.getBlockLength());

        // From here byteCount already includes this call's length.
        this.byteCount += length;
        
        int                 left = this.getBlockLength() - i;
        // count of input bytes already consumed
        int                 processed = 0;

        // Example with a 64-byte block, i=10 and length=200: 54 bytes fill the buffer, blocks at
        // processed=54 and 118 are compressed from the array, and 18 bytes go to buffer[0]. That
        // gives 210 = 3*64 + 18.
        if (length >= left)
        {
            // First process buffered bytes and the first input block.
            System.arraycopy(array, offset, this.buffer, i, left);
            this.processBlock(this.buffer, 0);

            // Now process remaining blocks.
            for (processed = left; (processed + this.getBlockLength() - 1) < length; processed += this.getBlockLength())
            {
                this.processBlock(array, offset + processed);
            }
            // Buffer remaining bytes.
            i = 0;
        }
        // If the input does not complete a block, it is appended at i.
        if (processed < length)
        {
            // copy remaining input to internal buffer
            System.arraycopy(array, offset + processed, this.buffer, i, length - processed);
        }
    }

    /** @see Digest#digest() */
    @Override
    public byte[] digest()
    {
        // The padding is built from byteCount before the update adds the tail's own length, so
        // this order matters.
        final byte[]    tail = this.padding();

        this.update(tail, 0, tail.length);
        
        // The state is encoded before the reset that follows wipes it.
        final byte[]    result = this.encodeState();

        // reset the engine for another session
        this.reset();

        return result;
    }

    // Protected or default access methods --------------------------------

    /** @return the total number of bytes processed. */
    protected final long getByteCount()
    {
        return this.byteCount;
    }

    /**
     * This is the input block size in bytes. It is called from the constructor.
     */
    protected abstract int getBlockLength();

    protected abstract byte[] encodeState();

    protected abstract byte[] padding();

    /**
     * This must consume exactly getBlockLength bytes of in, starting at offset.
     */
    protected abstract void processBlock(final byte[] in, final int offset);
}
