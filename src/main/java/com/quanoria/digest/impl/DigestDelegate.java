/*
 * Passes reset and both update calls straight to a held Digest. Subclasses finish the hash in
 * their own digest method and may swap the delegate with setDigest. The block size reported by
 * getBlockSize is read once from the first digest and is not changed by setDigest.
 */
package com.quanoria.digest.impl;

import com.quanoria.digest.Digest;
import com.quanoria.digest.Hasher;

public abstract class DigestDelegate extends Hasher
{
	private Digest digest = null;

	public DigestDelegate(final String name, final Digest digest)
	{
		// The digest argument must be non-null, because its block size is read here.
		super(name, digest.getBlockSize());
		
		this.digest = digest;
	}

	/** @see Digest#reset() */
	@Override
	public void reset()
	{
		this.digest.reset();
	}

	/** @see Digest#update(byte) */
	@Override
	public void update(final byte value)
	{
		this.digest.update(value);
	}

	/** @see Digest#update(byte[], int, int) */
	@Override
	public void update(final byte[] array, final int offset, final int length)
	{
		this.digest.update(array, offset, length);
	}

	protected final Digest getDigest()
	{
		return this.digest;
	}

	/**
	 * Replaces the target of every later forwarded call. The block size stored at construction is
	 * left unchanged.
	 */
	protected final void setDigest(final Digest digest)
	{
		this.digest = digest;
	}
}
