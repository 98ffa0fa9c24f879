package com.quanoria.uv.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An audio or video packet: its body in FLV tag form and its time.
 */
public abstract class MediaData {

    /** The time as the stream gave it: absolute, or a delta from the previous packet. */
    public final long rtime;
    /** The absolute time where one is known, -1 otherwise. */
    public final long timestamp;

    /**
     * Constructs new instance.
     *
     * @param rtime
     *            the time as the stream gave it.
     * @param timestamp
     *            the absolute time, or -1 where none is known.
     */
    protected MediaData(final long rtime, final long timestamp) {
        this.rtime = rtime;
        this.timestamp = timestamp;
    }

    /**
     * Tells whether the absolute time is known.
     */
    public boolean hasAbsoluteTimestamp() {
        return this.timestamp >= 0;
    }

    /**
     * Returns the body size in bytes.
     */
    public abstract int size();

    /**
     * Returns the first body byte, 0 to 255.
     */
    public abstract int tag();

    /**
     * Returns a stream over the body.
     */
    public abstract InputStream read();

    /**
     * Writes length bytes of the body from offset.
     */
    public abstract void write(OutputStream out, int offset, int length) throws IOException;
}
