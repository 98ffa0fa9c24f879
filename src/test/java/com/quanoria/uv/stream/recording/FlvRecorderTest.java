/*
 * Tests FlvRecorder, which takes audio, video and notify callbacks, writes them as FLV tags to a
 * file and reports the outcome through a CompletionListener. Each test feeds packets and calls
 * release. It then parses the file with the FlvTest helper or checks what the listener heard.
 * packet and tags are public and static so the FlvVideo tests can build their input and read their
 * output the same way.
 */
package com.quanoria.uv.stream.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.core.message.NotifyMessage;
import com.quanoria.uv.fformat.FlvTest;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.support.MediaDataByteArray;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FlvRecorderTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * The method takes ints so bytes such as 0xAF can be written without casts, and each one is
     * narrowed to its low eight bits. The first argument becomes the packet's time, and -1 is
     * passed as the second constructor argument for every packet.
     */
    public static MediaData packet(final long rtime, final int... body) {
        final byte[] bytes = new byte[body.length];
        for (int i = 0; i < body.length; i++) {
            bytes[i] = (byte) body[i];
        }
        return new MediaDataByteArray(rtime, -1, new ByteArray(bytes));
    }

    /**
     * Reads the file as FlvTest.tags does.
     */
    public static List<String> tags(final File file) throws IOException {
        // The stream is buffered so the parser's many small reads are served from memory, and it
        // is closed in finally even when parsing fails.
        final InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            return FlvTest.tags(in);
        }
        finally {
            in.close();
        }
    }

    private static List<String> listen(final FlvRecorder recorder) {
        // The callbacks append in arrival order, so tests can check both what was reported and
        // that nothing else was.
        final List<String> heard = new ArrayList<String>();
        recorder.setListener(new FlvRecorder.CompletionListener() {

            public void onError(final Exception e) {
                heard.add("error " + e);
            }

            public void onComplete(final String filePath) {
                heard.add(filePath);
            }
        });
        return heard;
    }

    @Test
    public void recordsAFewVideoFramesAndNotifiesCompletion() throws Exception {
        final File file = new File(this.folder.getRoot(), "video.flv");
        final FlvRecorder recorder = new FlvRecorder(file, 0);
        final List<String> heard = listen(recorder);
        // metadata usually comes first, before either track has a timestamp
        recorder.onNotify(new NotifyMessage("onMetaData", "m", null));
        recorder.onVideoData(packet(0, 0x17, 0, 1));
        recorder.onVideoData(packet(40, 0x17, 1, 2));
        recorder.onVideoData(packet(40, 0x27, 1, 3));
        // The second release must neither rewrite the file nor notify again, because heard must
        // hold exactly one path.
        recorder.release();
        recorder.release();

        // The third packet, given 40 again, is expected at 80, and the metadata sent first is
        // written at 0, ahead of the video.
        assertEquals(Arrays.asList("18@0", "onMetaData=m", "9@0", "9@40", "9@80"), tags(file));
        assertEquals(Collections.singletonList(file.getAbsolutePath()), heard);
    }

    @Test
    public void aFileThatCannotBeOpenedIsReportedAsAnError() throws Exception {
        // The folder "no" is never created, so the file cannot be opened.
        final File file = new File(this.folder.getRoot(), "no/such.flv");
        final FlvRecorder recorder = new FlvRecorder(file, 0);
        final List<String> heard = listen(recorder);
        recorder.onVideoData(packet(0, 0x22));
        recorder.release();
        // The error must be reported first, and the completion path must never appear.
        assertTrue(heard.toString(), heard.get(0).startsWith("error java.io.FileNotFoundException"));
        assertFalse(heard.toString(), heard.contains(file.getAbsolutePath()));
    }

    @Test
    public void aReleaseWithNothingRecordedWritesNoFile() throws Exception {
        final File file = new File(this.folder.getRoot(), "none.flv");
        final FlvRecorder recorder = new FlvRecorder(file, 0);
        recorder.onAudioData(packet(0));
        recorder.release();
        // A packet with no bytes writes nothing, and with nothing written the file is never
        // created.
        assertFalse(file.exists());
    }

    @Test
    public void interleavesTracksByTimestamp() throws Exception {
        final File file = new File(this.folder.getRoot(), "both.flv");
        final FlvRecorder recorder = new FlvRecorder(file, 4096);
        recorder.onVideoData(packet(0, 0x22));
        recorder.onAudioData(packet(0, 0xAF));
        recorder.onVideoData(packet(40, 0x22));
        recorder.onAudioData(packet(23, 0xAF));
        recorder.onAudioData(packet(46, 0xAF));
        recorder.onVideoData(packet(80, 0x22));
        recorder.onNotify(new NotifyMessage("onCuePoint", "a", null));
        recorder.onAudioData(packet(69, 0xAF));
        recorder.onVideoData(packet(120, 0x22));
        recorder.release();

        // The tags come out ordered by timestamp across both tracks, even though the calls
        // alternate. The video tag precedes the audio tag at 0. The cue point arrives before the
        // audio at 69 but is written at 80, after the video at 80.
        assertEquals(Arrays.asList("9@0", "8@0", "8@23", "9@40", "8@46", "8@69", "9@80", "18@80",
                                   "onCuePoint=a", "9@120"), tags(file));
    }

    @Test
    public void leavesOutEmptyPacketsInfoFramesAndOtherAvcPackets() throws Exception {
        final File file = new File(this.folder.getRoot(), "skip.flv");
        final FlvRecorder recorder = new FlvRecorder(file, 0);
        recorder.onAudioData(packet(0));
        recorder.onVideoData(packet(0));
        recorder.onVideoData(packet(0, 0x57, 0));
        recorder.onVideoData(packet(0, 0x17, 2));
        recorder.onVideoData(packet(0, 0x17, 0xFF));
        recorder.onVideoData(packet(10, 0x17, 0));
        recorder.onVideoData(packet(20, 0x27, 2));
        recorder.release();

        // Of the seven packets, only those at 10 and 20 reach the file; the empty packets and the
        // other packets at 0 are left out.
        assertEquals(Arrays.asList("9@10", "9@20"), tags(file));
    }

    @Test
    public void appendsAfterTheTagsOfTheFile() throws Exception {
        final File file = new File(this.folder.getRoot(), "append.flv");
        for (int recording = 0; recording < 2; recording++) {
            // The true argument makes the second run add to the file the first run left, so twelve
            // tags are read back after a single header.
            final FlvRecorder recorder = new FlvRecorder(file, true, 0);
            for (int i = 0; i < 3; i++) {
                recorder.onAudioData(packet(i * 30, 0xAF));
                recorder.onVideoData(packet(i * 40, 0x22));
            }
            recorder.release();
        }

        final List<String> tags = tags(file);
        assertEquals(12, tags.size());
        final long[] last = {-1, -1};
        // Each track's timestamps must never go down, including across the join between the two
        // runs.
        for (final String tag : tags) {
            final int track = tag.startsWith("8@") ? 0 : 1;
            final long timestamp = Long.parseLong(tag.substring(2));
            assertTrue(tag, timestamp >= last[track]);
            last[track] = timestamp;
        }
        // The last six tags must include the audio tag at 60 and the video tag at 80.
        assertTrue(tags.toString(), tags.subList(6, 12).containsAll(Arrays.asList("8@60", "9@80")));
    }
}
