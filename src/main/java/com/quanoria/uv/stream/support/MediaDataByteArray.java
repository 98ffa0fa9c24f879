package com.quanoria.uv.stream.support;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayInputStream;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A packet whose body is a byte array window.
 */
public final class MediaDataByteArray extends MediaData {

    /** the body */
    public final ByteArray payload;

    /**
     * Constructs new instance.
     *
     * @param rtime
     *            the time as the stream gave it.
     * @param timestamp
     *            the absolute time, or -1 where none is known.
     * @param payload
     *            the body.
     */
    public MediaDataByteArray(final long rtime, final long timestamp, final ByteArray payload) {
        super(rtime, timestamp);
        this.payload = payload;
    }

    @Override
    public int size() {
        return this.payload.length;
    }

    @Override
    public int tag() {
        return this.payload.array[this.payload.offset] & 0xFF;
    }

    @Override
    public InputStream read() {
        return new ByteArrayInputStream(this.payload);
    }

    @Override
    public void write(final OutputStream out, final int offset, final int length) throws IOException {
        out.write(this.payload.array, this.payload.offset + offset, length);
    }
}
