/*
 * Checks that FlvVideo turns played audio, video, metadata and cue points into an FLV file on
 * disk, which FlvRecorderTest helpers read back as "type@timestamp" strings. One test feeds the
 * separate callbacks and then polls the file. The other hands over a ready-made FLV tag and reads
 * the file straight after release.
 */
package com.quanoria.uv.client.video;

import static org.junit.Assert.assertEquals;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.fformat.Flv;
import com.quanoria.uv.stream.recording.FlvRecorderTest;
import com.quanoria.uv.stream.support.MediaDataByteArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FlvVideoTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void recordsWhatWasPlayedWithItsOwnExecutor() throws Exception {
        final File file = new File(this.folder.getRoot(), "played.flv");
        final FlvVideo video = new FlvVideo(file.getPath(), false);
        video.onAudioData(FlvRecorderTest.packet(0, 0xAF, 1));
        video.onVideoData(FlvRecorderTest.packet(0, 0x17, 0));
        video.onMetaData(Collections.singletonMap("width", 320.0));
        video.onAudioData(FlvRecorderTest.packet(40, 0xAF, 1));
        video.onVideoData(FlvRecorderTest.packet(40, 0x27, 1));
        video.onCuePoint("cue");
        video.release();

        // The expected order is not the call order: the video tag at 0 comes before the metadata
        // and the audio tag at 0, and the cue point is written at 40 after both 40 ms packets.
        final List<String> expected = Arrays.asList("9@0", "18@0", "onMetaData={width=320.0}", "8@0",
                                                    "9@40", "8@40", "18@40", "onCuePoint=cue");
        // release returns before the executor has run the jobs queued before it
        List<String> tags = null;
        // Polls up to 100 times at 50 ms, about five seconds in all, until the parsed file
        // matches; a half-written file can make the read throw, which is ignored and retried.
        for (int i = 0; i < 100 && !expected.equals(tags); i++) {
            Thread.sleep(50);
            try {
                tags = FlvRecorderTest.tags(file);
            }
            catch (final Exception e) {
                // not written yet
            }
        }
        assertEquals(expected, tags);
    }

    @Test
    public void writesFlvDataAsItIs() throws Exception {
        final File file = new File(this.folder.getRoot(), "raw.flv");
        final FlvVideo video = new FlvVideo(file.getPath());
        final ByteArrayOutputStream tag = new ByteArrayOutputStream();
        Flv.writeTag(tag, Flv.Tag.TYPE_VIDEO, 7, new byte[] {0x17, 1}, 0, 2);
        // The bytes are a complete tag, and the file ends up holding just that one video tag at 7,
        // so it is copied as it is rather than wrapped again.
        video.onFlvData(new MediaDataByteArray(7, 7, new ByteArray(tag.toByteArray())));
        video.release();

        // The file is read with no waiting, so this test relies on it being complete once release
        // returns.
        assertEquals(Collections.singletonList("9@7"), FlvRecorderTest.tags(file));
    }
}
