/*
 * Exercises the Flv reader and writer by round trips: bytes written with writeHeader, writeTag,
 * writeTagHeader/writeTagTrailer and writeScriptData are parsed back with readHeader, readTag and
 * readScriptData. readTag calls an ITagProcessor once per tag and returns false at the end of the
 * stream, so every reader here loops on it with an empty body. The shared tags helper flattens a
 * stream into strings that the recorder and video tests compare against.
 */
package com.quanoria.uv.fformat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class FlvTest {

    /**
     * Reads the stream as "type@timestamp" a tag, script data as "name=value", after one header.
     */
    public static List<String> tags(final InputStream in) throws IOException {
        final List<String> tags = new ArrayList<String>();
        // The header is asserted, so the helper only accepts streams whose header has both the
        // audio and video flags set.
        assertEquals("Header [1, true, true, 9]", Flv.readHeader(in).toString());
        while (Flv.readTag(in, new Flv.TagProcessorAdapter() {

            @Override
            public void onTag(final int type, final int dataSize, final long timestamp,
                              final InputStream body) throws IOException {
                tags.add(type + "@" + timestamp);
                // For type 18 the callback decodes the script entries from the tag body, using
                // dataSize as the limit, and lists each one after the tag's own entry.
                if (type == Flv.Tag.TYPE_DATA) {
                    for (final Flv.ScriptData data : Flv.readScriptData(body, dataSize)) {
                        tags.add(data.name + "=" + data.value);
                    }
                }
            }
        })) {
            // every tag
        }
        return tags;
    }

    @Test
    public void headerReadsBack() throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Flv.writeHeader(out, new Flv.Header(true, false));
        final InputStream in = new ByteArrayInputStream(out.toByteArray());
        final Flv.Header header = Flv.readHeader(in);
        // toString shows the two flags in the order they were passed to the constructor.
        assertEquals("Header [1, true, false, 9]", header.toString());
        // the leading previous-tag-size is passed over, so no tag follows
        assertFalse(Flv.readTag(in, new Flv.TagProcessorAdapter()));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aStreamNotStartingWithFlvIsRefused() throws IOException {
        // The first three bytes spell FLX instead of FLV, so readHeader must throw rather than
        // parse the rest.
        Flv.readHeader(new ByteArrayInputStream("FLX\1\5\0\0\0\11".getBytes("US-ASCII")));
    }

    @Test
    public void tagsReadBack() throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only bytes 1 and 2 of the array are written, so the tag has 2 data bytes and its body
        // starts with 1.
        Flv.writeTag(out, Flv.Tag.TYPE_AUDIO, 40, new byte[] {9, 1, 2, 3}, 1, 2);
        // 0x1000010 is 16777232, above the 24-bit maximum of 16777215, and it reads back
        // unchanged, so the timestamp's upper byte is written and read as well.
        Flv.writeTagHeader(out, Flv.Tag.TYPE_VIDEO, 0x1000010L, 3);
        out.write(new byte[] {4, 5, 6});
        // A header, body and trailer written separately must read back just like the single
        // writeTag call above.
        Flv.writeTagTrailer(out, 3);

        final List<String> tags = new ArrayList<String>();
        final InputStream in = new ByteArrayInputStream(out.toByteArray());
        final Flv.ITagProcessor processor = new Flv.TagProcessorAdapter() {

            @Override
            public void onTag(final int type, final int dataSize, final long timestamp,
                              final InputStream body) throws IOException {
                // Only the first body byte is read, and the next tag still parses correctly, so
                // readTag must move past whatever the processor leaves unread.
                tags.add(type + "@" + timestamp + ":" + dataSize + "=" + body.read());
            }

            @Override
            public void onTagSize(final int size) {
                // This is reported after each tag's body: 13 is the 11-byte tag header plus 2 data
                // bytes, and 14 is the header plus 3.
                tags.add("size " + size);
            }
        };
        while (Flv.readTag(in, processor)) {
            // every tag
        }
        assertEquals(Arrays.asList("8@40:2=1", "size 13", "9@16777232:3=4", "size 14"), tags);
    }

    @Test
    public void aStreamThatHandsOverOneByteAtATimeReadsTheSame() throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Flv.writeHeader(out, new Flv.Header(true, true));
        final ByteArrayOutputStream script = new ByteArrayOutputStream();
        Flv.writeScriptData(script, new Flv.ScriptData[] {new Flv.ScriptData("onMetaData", 1.5)});
        Flv.writeTag(out, Flv.Tag.TYPE_DATA, 0, script.toByteArray(), 0, script.size());
        Flv.writeTag(out, Flv.Tag.TYPE_VIDEO, 40, new byte[100], 0, 100);
        Flv.writeTag(out, Flv.Tag.TYPE_AUDIO, 80, new byte[4], 0, 4);

        // Every read and skip moves at most one byte, so the parser must keep looping on short
        // reads and short skips until each header, body and trailer is complete.
        final InputStream in = new ByteArrayInputStream(out.toByteArray()) {

            @Override
            public synchronized int read(final byte[] b, final int off, final int len) {
                return super.read(b, off, Math.min(len, 1));
            }

            @Override
            public synchronized long skip(final long n) {
                return super.skip(Math.min(n, 1));
            }
        };
        assertEquals(Arrays.asList("18@0", "onMetaData=1.5", "9@40", "8@80"), tags(in));
    }

    @Test
    public void scriptDataReadsBack() throws IOException {
        final Map<String, Object> metaData = new LinkedHashMap<String, Object>();
        metaData.put("duration", 1.5);
        metaData.put("width", 320.0);
        metaData.put("stereo", true);
        metaData.put("title", "\u00E9t\u00E9");
        metaData.put("created", new Date(1234567890123L));
        metaData.put("none", null);
        // A list holding a number, a string and an empty map checks that nested values of mixed
        // types survive the round trip.
        metaData.put("list", Arrays.<Object>asList(1.0, "a", new LinkedHashMap<String, Object>()));
        // 70000 characters exceed 65535, the most a 16-bit length can count, so this value needs
        // the longer length form.
        metaData.put("long", new String(new char[70000]).replace('\0', 'y'));
        final Map<String, Object> cuePoint = new LinkedHashMap<String, Object>();
        cuePoint.put("name", "a");
        cuePoint.put("time", 2.0);

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Flv.writeScriptData(out, new Flv.ScriptData[] {new Flv.ScriptData("onMetaData", metaData),
                                                       new Flv.ScriptData("onCuePoint", cuePoint)});
        final byte[] bytes = out.toByteArray();
        final Flv.ScriptData[] read = Flv.readScriptData(new ByteArrayInputStream(bytes), bytes.length);

        assertEquals(2, read.length);
        assertEquals("onMetaData", read[0].name);
        assertEquals(metaData, read[0].value);
        // Map equality ignores order, so the keys are also compared as lists to show that entry
        // order is kept.
        assertEquals(new ArrayList<Object>(metaData.keySet()),
                     new ArrayList<Object>(((Map<?, ?>) read[0].value).keySet()));
        assertEquals("onCuePoint", read[1].name);
        assertEquals(cuePoint, read[1].value);
    }

    @Test
    public void aReferenceNamesAComplexValueMetBefore() throws IOException {
        // "k" -> strict array [object {}, reference 1]: the array itself is index 0
        final byte[] bytes = {2, 0, 1, 'k', 0x0A, 0, 0, 0, 2, 3, 0, 0, 9, 7, 0, 1};
        final Flv.ScriptData[] read = Flv.readScriptData(new ByteArrayInputStream(bytes), bytes.length);
        final List<?> list = (List<?>) read[0].value;
        assertEquals(2, list.size());
        // The assertion needs the same instance, not just an equal one, so a reference must
        // resolve to the object already built and not to a new copy.
        assertSame(list.get(0), list.get(1));
        assertTrue(list.get(0) instanceof Map<?, ?>);
    }
}
