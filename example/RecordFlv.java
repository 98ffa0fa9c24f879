/*
 * The library's example: plays a player's part. It feeds a few audio and video frames and the
 * metadata to a FlvVideo, releases it, reads the file back and prints its header, each tag, the
 * metadata and the file's SHA-256. Run from the project's root (see README.md):
 *     mvn -q -B -ntp compile && java -cp target/classes example/RecordFlv.java PATH
 */
import com.quanoria.digest.impl.Sha256;
import com.quanoria.io.ByteArray;
import com.quanoria.uv.client.video.FlvVideo;
import com.quanoria.uv.fformat.Flv;
import com.quanoria.uv.stream.support.MediaDataByteArray;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public class RecordFlv {

    public static void main(final String[] args) throws Exception {
        final String path = args[0];
        final FlvVideo video = new FlvVideo(path);
        final Map<String, Object> metaData = new LinkedHashMap<String, Object>();
        metaData.put("duration", 0.16);
        metaData.put("width", 320.0);
        metaData.put("height", 240.0);
        metaData.put("videocodecid", 7.0);
        for (int i = 0; i < 4; i++) {
            // an AVC sequence header, then NALUs: a key frame and inter frames
            final byte[] frame = {(byte) (i < 2 ? 0x17 : 0x27), (byte) (i == 0 ? 0 : 1), 0, 0, 0, (byte) i};
            video.onVideoData(new MediaDataByteArray(i * 40, i * 40, new ByteArray(frame)));
            // AAC audio: raw frames every 23 ms
            final byte[] sound = {(byte) 0xAF, 1, 0x21, (byte) i};
            video.onAudioData(new MediaDataByteArray(i * 23, i * 23, new ByteArray(sound)));
            if (i == 0) {
                video.onMetaData(metaData);
            }
        }
        video.release();

        final InputStream in = new BufferedInputStream(new FileInputStream(path));
        try {
            System.out.println(Flv.readHeader(in));
            while (Flv.readTag(in, new Flv.TagProcessorAdapter() {

                @Override
                public void onTag(final int type, final int dataSize, final long timestamp,
                                  final InputStream body) throws IOException {
                    System.out.println(new Flv.Tag((byte) type, dataSize, timestamp));
                    if (type == Flv.Tag.TYPE_DATA) {
                        for (final Flv.ScriptData data : Flv.readScriptData(body, dataSize)) {
                            System.out.println("  " + data);
                        }
                    }
                }
            })) {
                // every tag
            }
        }
        finally {
            in.close();
        }

        final byte[] file = Files.readAllBytes(Paths.get(path));
        final Sha256 sha256 = new Sha256();
        sha256.update(file, 0, file.length);
        final StringBuilder hex = new StringBuilder();
        for (final byte b : sha256.digest()) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        System.out.println("SHA-256 " + hex);
    }
}
