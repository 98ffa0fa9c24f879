package com.quanoria.digest.impl;

import com.quanoria.digest.Digest;

/**
 * Implementation of the SHA-256 secure hash algorithm.
 */
public final class Sha256 extends BlockDigest
{
    /**
     * This is the input block length. The 32 passed to the superclass is the output length.
     */
    public static final int BLOCK_SIZE = 64;
    
    private int[] state = null;

    /** reusable specification entity */
    private int[] schedule = new int[BLOCK_SIZE];

    /**
     * There is one constant per round, indexed by round number (0..63).
     */
    private static final int[] ROUND_CONSTANTS =
    {
         0x428A2F98,  0x71374491,  0xB5C0FBCF,  0xE9B5DBA5
        ,0x3956C25B,  0x59F111F1,  0x923F82A4,  0xAB1C5ED5
        ,0xD807AA98,  0x12835B01,  0x243185BE,  0x550C7DC3
        ,0x72BE5D74,  0x80DEB1FE,  0x9BDC06A7,  0xC19BF174

        ,0xE49B69C1,  0xEFBE4786,  0x0FC19DC6,  0x240CA1CC
        ,0x2DE92C6F,  0x4A7484AA,  0x5CB0A9DC,  0x76F988DA
        ,0x983E5152,  0xA831C66D,  0xB00327C8,  0xBF597FC7
        ,0xC6E00BF3,  0xD5A79147,  0x06CA6351,  0x14292967

        ,0x27B70A85,  0x2E1B2138,  0x4D2C6DFC,  0x53380D13
        ,0x650A7354,  0x766A0ABB,  0x81C2C92E,  0x92722C85
        ,0xA2BFE8A1,  0xA81A664B,  0xC24B8B70,  0xC76C51A3
        ,0xD192E819,  0xD6990624,  0xF40E3585,  0x106AA070

        ,0x19A4C116,  0x1E376C08,  0x2748774C,  0x34B0BCB5
        ,0x391C0CB3,  0x4ED8AA4A,  0x5B9CCA4F,  0x682E6FF3
        ,0x748F82EE,  0x78A5636F,  0x84C87814,  0x8CC70208
        ,0x90BEFFFA,  0xA4506CEB,  0xBEF9A3F7,  0xC67178F2
    };

    /**
     * Standard constructor, creates a new <code>SHA256</code> instance.
     */
    public Sha256()
    {
        super("sha-256", 32);

        // The copy constructor skips this call and takes the state from the source instead.
        this.reset();
    }
    
    public Sha256(final Sha256 that)
    {
        super(that);
        
        // The clone must not share the state array, because compress updates it in place.
        this.state = Words.copy(that.state);
    }
    
    /** @see Digest#clone() */
    @Override
    public Digest clone()
    {
        return new Sha256(this);
    }

    /** @see BlockDigest#reset() */
    @Override
    public void reset()
    {
        super.reset();

        // reset allocates a new array rather than clearing the old one, so an array held by a
        // clone is never touched.
        this.state = new int[] {0x6A09E667, 0xBB67AE85, 0x3C6EF372, 0xA54FF53A,
                0x510E527F, 0x9B05688C, 0x1F83D9AB, 0x5BE0CD19};
    }

    /** @see BlockDigest#getBlockLength() */
    @Override
    protected int getBlockLength()
    {
        return BLOCK_SIZE;
    }

    /** @see BlockDigest#encodeState() */
    @Override
    protected byte[] encodeState()
    {
        return Words.toBytes(this.state);
    }

    /**
     * Final padding. 
     *
     * @return A byte array with padding.
     */
    @Override
    protected byte[] padding()
    {
        final int i = (int) (this.getByteCount() % BLOCK_SIZE);
        // The total length becomes a multiple of 64. byteCount=3 gives padding 53, so 3+53+8=64.
        // byteCount=60 gives padding 60, so 60+60+8=128.
        int padding = (i < 56) ? (56 - i) : (120 - i);
        final byte[] result = new byte[padding + 8];

        // padding is at least 1, so this marker byte never overlaps the length field.
        result[0] = (byte) 0x80; // Only the first padding byte contains
                                // a non-null value.
        long bits = this.getByteCount() << 3;

        // The bit count is written big-endian into the last 8 bytes. After the final write,
        // padding equals result.length.
        result[padding++] = (byte) (bits >>> 56);
        result[padding++] = (byte) (bits >>> 48);
        result[padding++] = (byte) (bits >>> 40);
        result[padding++] = (byte) (bits >>> 32);
        result[padding++] = (byte) (bits >>> 24);
        result[padding++] = (byte) (bits >>> 16);
        result[padding++] = (byte) (bits >>> 8);
        result[padding++] = (byte) (bits >>> 0);

        // all other bytes are 0
        return result;
    }

    /** @see BlockDigest#processBlock(byte[], int) */
    @Override
    protected void processBlock(final byte[] in, final int offset)
    {
        // compress mutates this.state and returns the same array.
        this.state = compress(this.state, in, offset, this.schedule);
    }

    /**
     * This SHA-256 block compression
     *
     * @param state   the Old state to work with
     * @param in      the Buffer of message&#146;s data
     * @param offset  the Offset of the data to process
     * @param schedule the Buffer for message schedule words
     * @return The new digest internal state
     */
    private static final int[] compress(final int[] state,
                                        final byte[] in,
                                        int offset,
                                        final int[] schedule)
    {
        int a = 0, b = 0, c = 0, d = 0, e = 0, f = 0, g = 0, h = 0,
            T1 = 0, T2 = 0;

        // 0. initialize the message schedule’s first 16 words W[0..15]
        //    with the input data in big-endian format
        for (int t = 0; t < 16; t++)
        {
            // The first byte is not masked because shifting left by 24 drops its sign-extension
            // bits.
            schedule[t] = (in[offset++] << 24) | ((in[offset++] & 0xFF) << 16)
                    | ((in[offset++] & 0xFF) << 8) | (in[offset++] & 0xFF);
        }
        // 1. initialize the remaining words using:
        //          σ_1(X) = ROTR^17(X) ⊕ ROTR^19(X) ⊕ SHR^10(X) and
        //          σ_0(X) = ROTR^7(X)  ⊕ ROTR^18(X) ⊕ SHR^3(X)
        for (int t = 16; t < 64; t++)
        {
            final int   z = schedule[t - 2];
            final int   x = schedule[t - 15];

            // Each (x >>> n) | (x << 32-n) pair is a 32-bit rotate right. Int additions wrap mod
            // 2^32 as the algorithm needs.
            schedule[t] = (((z >>> 17) | (z << 15))
                          ^ ((z >>> 19) | (z << 13)) ^ (z >>> 10))
                          + schedule[t - 7] + (((x >>> 7) | (x << 25))
                          ^ ((x >>> 18) | (x << 14)) ^ (x >>> 3))
                          + schedule[t - 16];
        }

        a = state[0];
        b = state[1];
        c = state[2];
        d = state[3];
        e = state[4];
        f = state[5];
        g = state[6];
        h = state[7];

        // Each round uses ROUND_CONSTANTS[i] and schedule[i]. T1 mixes e, f, g and h; T2 mixes a,
        // b and c.
        for (int i = 0; i < 64; i++)
        {
            T1 = (h + (((e >>> 6) | (e << 26)) ^ ((e >>> 11) | (e << 21)) ^ ((e >>> 25) | (e << 7))) + (((e) & (f)) ^ (~(e) & (g))) + ROUND_CONSTANTS[i] + schedule[i]);
            T2 = ((((a >>> 2) | (a << 30)) ^ ((a >>> 13) | (a << 19)) ^ ((a >>> 22) | (a << 10))) + (((a) & (b)) ^ ((a) & (c)) ^ ((b) & (c))));

            h = (g);
            g = (f);
            f = (e);
            e = (d) + T1;
            d = (c);
            c = (b);
            b = (a);
            a = T1 + T2;
        }

        // These additions also wrap mod 2^32.
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
        state[4] += e;
        state[5] += f;
        state[6] += g;
        state[7] += h;

        return state;
    }
}
