package com.quanoria.digest.impl;

import com.quanoria.digest.Digest;

/** Creates a hash-based message authentication code (HMAC). */
public final class Hmac extends DigestDelegate
{
    private static final byte   IPAD = 0x36;    // ipad value of HMAC
    private static final byte   OPAD = 0x5C;    // opad value of HMAC

    /**
     * This is the hash's input block size, used to pad the key. It differs from getBlockSize,
     * which is the output length of the wrapped digest.
     */
    private int                 hashBlockSize = 64;// hash block size (octets)
    private Digest              innerDigest = null;
    private Digest              outerDigest = null;

    /**
     * Creates a new HMAC holder with the default block size.
     */
    public Hmac(final Digest digest)
    {
        this(digest, 64);
    }

    /**
     * Creates a new HMAC holder with the specified block size.
     */
    public Hmac(final Digest digest, final int blockSize)
    {
        super("Hmac" + digest.getName(), digest);
        
        this.hashBlockSize = blockSize;
        this.innerDigest = null;
        this.outerDigest = null;
    }

    /**
     * Convenience function to delegate to the generic absorbKey.
     * 
     * @param key the key bytes
     */
    public void setKey(final Object key)
    {
        if (key == null)
        {
            return;
        }

        // Only byte[] keys are accepted; any other type throws ClassCastException. A null key
        // leaves any earlier key in place.
        byte[] bytes = (byte[]) key;

        this.absorbKey(bytes, 0, bytes.length);
    }

    public void absorbKey(byte[] array, int offset, int length)
    {
        // A key longer than the block is hashed first. For example, a 100-byte key with Sha256
        // becomes 32 bytes, which are then zero-padded to 64.
        if (length > hashBlockSize)
        {
            this.getDigest().reset();
            this.getDigest().update(array, offset, length);

            array = this.getDigest().digest();

            offset = 0;
            length = array.length;
        }
        // A shorter key is zero-padded to exactly hashBlockSize bytes. A key of exactly that length
        // is used in place from offset.
        if (length < hashBlockSize)
        {
            byte[] tmp = new byte[hashBlockSize];

            System.arraycopy(array, offset, tmp, 0, Math.min(length, hashBlockSize));

            array = tmp;
            offset = 0;
        }
        // The reset drops any bytes fed before the key, so the inner and outer digests both start
        // from an empty state.
        this.getDigest().reset();

        // this is the outer digest
        this.outerDigest = this.getDigest().clone();

        // creating inner digest
        for (int i = offset, limit = offset + hashBlockSize; i < limit; i++)
        {
            this.getDigest().update((byte) (array[i] ^ IPAD));
            this.outerDigest.update((byte) (array[i] ^ OPAD));
        }
        // digest() refuses to run until this is set, i.e. until a key has been absorbed.
        this.innerDigest = this.getDigest().clone();
    }

    /** Starts a new message under the same key, once a key is set. */
    @Override
    public void reset()
    {
        if (this.innerDigest == null)
        {
            super.reset();
        }
        else
        {
            this.setDigest(this.innerDigest.clone());
        }
    }

    /** @see Digest#digest() */
    @Override
    public byte[] digest()
    {
        if (this.innerDigest == null)
        {
            throw new IllegalStateException("HMAC not initialised");
        }
        // The inner hash covers key^IPAD followed by every byte updated since absorbKey.
        byte[]      innerHash = this.getDigest().digest();

        // The delegate switches to a copy, so outerDigest keeps its keyed prefix.
        this.setDigest(this.outerDigest.clone());
        // getBlockSize is the wrapped digest's output length, so the whole inner hash is fed to
        // the outer digest.
        this.getDigest().update(innerHash, 0, this.getBlockSize());

        final byte[] result = this.getDigest().digest();

        // The delegate goes back to a copy of the keyed inner prefix, ready for the next message.
        this.setDigest(this.innerDigest.clone());
        return result;
    }
}
