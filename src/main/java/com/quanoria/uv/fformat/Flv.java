/*
 * Reads and writes the FLV container: a 9-byte header, a 4-byte zero previous-tag-size, then tags
 * that each hold an 11-byte header, a body and a 4-byte trailer of 11 plus the body size. Call
 * readHeader first so the stream sits at the first tag, then call readTag in a loop until it
 * returns false. Each body reaches an ITagProcessor through a stream capped at the tag's data
 * size. The writers mirror this order, and script data is stored as AMF name/value pairs followed
 * by the bytes 0, 0, 9.
 */
package com.quanoria.uv.fformat;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayInputStream;
import com.quanoria.io.LimitedInputStream;
import com.quanoria.io.StreamUtils;
import com.quanoria.uv.amf.AmfReader;
import com.quanoria.uv.amf.AmfWriter;
import com.quanoria.uv.amf.support.AmfContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * FLV format support.
 */
public final class Flv {

    /**
     * Only the three signature bytes are compared; version and flags are not checked, and an array
     * shorter than three bytes throws ArrayIndexOutOfBoundsException.
     */
    public static void checkHeader(final byte[] header) {
        if (header[0] != 'F' || header[1] != 'L' || header[2] != 'V') {
            throw new IllegalArgumentException("Unknown FLV file header!");
        }
    }

    public static Header readHeader(final InputStream in) throws IOException {
        final byte[] bytes = new byte[HEADER_LEN];
        new DataInputStream(in).readFully(bytes);
        checkHeader(bytes);
        final int version = bytes[3] & 0xFF;
        final boolean audio = (bytes[4] & 4) != 0;
        final boolean video = (bytes[4] & 1) != 0;
        // The offset is read big-endian from bytes 5 to 8, and the first byte is cast to long
        // before the shift so a set high bit cannot make the sum negative.
        final long dataOffset = ((long) (bytes[5] & 0xFF) << 24)
                                + ((bytes[6] & 0xFF) << 16)
                                + ((bytes[7] & 0xFF) << 8)
                                + ((bytes[8] & 0xFF) << 0);
        // This counts the bytes left before the first tag: the offset, minus the 9 already read,
        // plus the 4-byte previous-tag-size. With the usual offset 9 it gives 9 - 9 + 4 = 4, so
        // the zero size is consumed.
        final long skip = dataOffset - bytes.length + PREV_TAG_SIZE_LEN;
        if (skip > 0) {
            new DataInputStream(in).skipBytes((int) skip);
        }
        return new Header(version, audio, video, dataOffset);
    }

    public static void writeHeader(final OutputStream out,
                                   final Header header) throws IOException {
        // The flag byte is audio 4 plus video 1, so 5 when both are set; the three upper offset
        // bytes are written as zero and only the low byte of dataOffset is kept.
        out.write(new byte[] { 'F', 'L', 'V', (byte) header.version,
                              (byte) ((header.audio ? 4 : 0) + (header.video ? 1 : 0)),
                              0, 0, 0, (byte) header.dataOffset });
        StreamUtils.writeInt32(out, 0); // previous tag size
    }

    /**
     * @return false if no data is available, true if a tag was read
     */
    public static boolean readTag(final InputStream in,
                                  final ITagProcessor tagProcessor) throws IOException {
        // End of data is detected through available(), so the loop stops as soon as the stream
        // reports nothing left to read.
        if (in.available() == 0) {
            return false;
        }
        final int     type           = in.read();
        final int     dataSize       = StreamUtils.readInt24(in);
        // The lower 24 bits come first and the extension byte supplies bits 24 to 31; for example
        // 0x000010 with extension 1 gives 16 + 16777216 = 16777232.
        final long    timestamp      = StreamUtils.readInt24(in) + ((long) in.read() << 24);
        StreamUtils.readInt24(in); // reserved stream id
        // The limit keeps the processor from reading past the body into the next tag.
        final InputStream tag = new LimitedInputStream(in, dataSize);
        tagProcessor.onTag(type, dataSize, timestamp, tag);
        // Any bytes the processor left unread are skipped here, so the trailer lines up even when
        // onTag ignores the body.
        new DataInputStream(tag).skipBytes(tag.available());
        tagProcessor.onTagSize(StreamUtils.readInt32(in));
        return true;
    }

    public static void writeTag(final OutputStream out,
                                final int type,
                                final long timestamp,
                                final byte[] b,
                                final int offset,
                                final int size) throws IOException {
        writeTagHeader(out, type, timestamp, size);
        out.write(b, offset, size);
        writeTagTrailer(out, size);
    }

    public static void writeTagHeader(final OutputStream out,
                                      final int type,
                                      final long timestamp,
                                      final int size) throws IOException {
        out.write(type); // tag type
        StreamUtils.writeInt24(out, size);
        // The timestamp is split as readTag expects: the low 24 bits first, then bits 24 to 31 as
        // the extension byte.
        StreamUtils.writeInt24(out, (int) (timestamp & 0xFFFFFF));
        out.write((int) ((timestamp >> 24) & 0xFF));
        out.write(0); // reserved
        out.write(0); // reserved
        out.write(0); // reserved
    }

    public static void writeTagTrailer(final OutputStream out, final int size)
                                                                              throws IOException {
        // The trailer counts the 11-byte tag header plus the body, so a 100-byte body is written
        // as 111.
        StreamUtils.writeInt32(out, 11 + size); // previous tag size
    }

    /**
     * Reads count bytes and parses name/value pairs until no more than the 3-byte end marker is
     * left or an empty name appears. Each pair gets a new AmfContext, so references do not carry
     * over between pairs.
     */
    public static ScriptData[] readScriptData(final InputStream in,
                                              final int count) throws IOException {
        // The whole payload is buffered first, and readFully throws EOFException when fewer than
        // count bytes arrive.
        final ByteArray array = new ByteArray(count);
        new DataInputStream(in).readFully(array.array);
        final List<ScriptData> out = new ArrayList<ScriptData>(4);
        final ByteArrayInputStream bain = new ByteArrayInputStream(array);
        // The loop stops once three or fewer bytes remain, which leaves the end marker unread.
        while (bain.available() > 3) {
            final AmfContext context = new AmfContext();
            // The name is cast to String, so a first value of any other type throws
            // ClassCastException.
            final String key = (String) AmfReader.readObject(bain, context, null);
            if (key.length() == 0) {
                break;
            }
            final Object valueObject = AmfReader.readObject(bain, context, null);
            // Map values are copied into a LinkedHashMap, which keeps the order in which the
            // entries were read.
            out.add(new ScriptData(key,
                                   valueObject instanceof Map<?, ?>
                                                                   ? new LinkedHashMap<Object, Object>((Map<?, ?>) valueObject)
                                                                   : valueObject));
        }
        return out.toArray(new ScriptData[out.size()]);
    }

    public static void writeScriptData(final OutputStream out,
                                       final ScriptData[] array) throws IOException {
        // Writing shares one AmfContext across all pairs, whereas readScriptData starts a fresh
        // one for each pair.
        final AmfContext context = new AmfContext();
        final DataOutputStream dout = new DataOutputStream(out);
        for (final Flv.ScriptData scriptData : array) {
            AmfWriter.writeString(dout, scriptData.name);
            AmfWriter.writeObject(dout, scriptData.value, context, null);
        }
        // These bytes are an empty name length followed by 9, which is the end marker that
        // readScriptData leaves unread.
        out.write(0);
        out.write(0);
        out.write(9);
    }

    private Flv() {}

    public static final class Header {

        public final int     version;
        public final boolean audio;
        public final boolean video;
        public final long    dataOffset;

        /**
         * Constructs new instance.
         *
         * @param version
         * @param audio
         * @param video
         * @param dataOffset
         */
        public Header(final int version, final boolean audio, final boolean video,
                      final long dataOffset) {
            this.version = version;
            this.audio = audio;
            this.video = video;
            this.dataOffset = dataOffset;
        }

        public Header(final boolean audio, final boolean video) {
            // The defaults are version 1 and a data offset of 9, which is exactly the header
            // length.
            this(1, audio, video, Flv.HEADER_LEN);
        }

        /**
         * This returns the fixed 9 bytes even when dataOffset is larger.
         */
        public final int getSize() {
            return Flv.HEADER_LEN;
        }

        @Override
        public String toString() {
            return "Header [" + this.version + ", " + this.audio
                   + ", " + this.video + ", " + this.dataOffset + "]";
        }
    }

    public static final class Tag {

        /**
         * These constants are compared against the type byte that readTag passes to onTag and that
         * writeTagHeader writes.
         */
        public static final byte   TYPE_AUDIO    = 0x8;
        public static final byte   TYPE_VIDEO    = 0x9;
        public static final byte   TYPE_DATA     = 0x12;

        public final byte          type;
        public final int           dataSize;
        public final long          timestamp;

        public Tag(final byte type, final int dataSize, final long timestamp) {
            this.type = type;
            this.dataSize = dataSize;
            this.timestamp = timestamp;
        }

        @Override
        public String toString() {
            return "Tag [" + this.type + ", " + this.dataSize + ", "
                   + this.timestamp + "]";
        }
    }

    public static class ScriptData {

        public final String name;
        public final Object value;

        /**
         * Constructs new instance.
         *
         * @param name
         * @param value
         */
        public ScriptData(final String name, final Object value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return "ScriptData [" + this.name + " : " + this.value + "]";
        }
    }

    /**
     * For each tag, onTag is called first with the limited body stream and onTagSize afterwards
     * with the trailer value.
     */
    public interface ITagProcessor {

        void onTag(int type, int dataSize, long timestamp,
                   InputStream in) throws IOException;

        void onTagSize(int size);
    }

    /**
     * Both methods do nothing, so a subclass can override only the callback it needs, as the
     * recorder does with onTag.
     */
    public static class TagProcessorAdapter
                                            implements
                                                ITagProcessor {

        public void onTag(final int type, final int dataSize,
                          final long timestamp, final InputStream in)
                                                                     throws IOException {
            // override it
        }

        public void onTagSize(final int size) {
            // override it
        }
    }

    /**
     * The header is 9 bytes long and each previous-tag-size field is 4 bytes long.
     */
    private static final int HEADER_LEN          = 9;
    private static final int PREV_TAG_SIZE_LEN   = 4;
}
