package com.quanoria.uv.stream.recording;

import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.uv.amf.support.AmfContext;
import com.quanoria.uv.core.codec.MessageEncoder;
import com.quanoria.uv.core.media.VideoTags;
import com.quanoria.uv.core.message.NotifyMessage;
import com.quanoria.uv.fformat.Flv;
import com.quanoria.uv.stream.IMediaStreamAcceptor;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.support.MediaDataByteArray;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * Records FLV data from associated media streams.
 */
public final class FlvRecorder implements IMediaStreamAcceptor {

    private final String                        filePath;
    private final boolean                       append;
    private final int                           bufferSize;
    /**
     * This value is added to every audio and video timestamp. In append mode it is the last
     * timestamp of that track in the existing file, and zero otherwise.
     */
    private final long                          audioOffset;
    private final long                          videoOffset;

    /**
     * -1 means unset. The first non-empty audio or video packet sets the shared base, and a track
     * that starts later seeds its own timestamp from that same base.
     */
    private long                                firstTimestamp  = -1;
    private long                                audioTimestamp  = -1;
    private long                                videoTimestamp  = -1;

    /**
     * Opened lazily by the first tag written or by an openOutputStream call, and set back to null
     * by release.
     */
    private OutputStream                        outputStream    = null;
    private Executor                            executor        = null;
    private CompletionListener                  listener        = null;

    /**
     * Pending tags for each track, interleaved by timestamp in flushQueues. Only dispatched jobs
     * change these queues.
     */
    private LinkedList<FlvRecorder.PendingTag>  audioQueue      = null;
    private LinkedList<FlvRecorder.PendingTag>  videoQueue      = null;

    /**
     * Constructs new instance.
     *
     * @param filePath
     *            path to file.
     * @param bufferSize
     * @throws Exception
     */
    public FlvRecorder(final String filePath, final int bufferSize)
            throws Exception {
        this(filePath, false, bufferSize);
    }

    /**
     * Constructs new instance.
     *
     * @param file
     *            file.
     * @param bufferSize
     * @throws Exception
     */
    public FlvRecorder(final File file, final int bufferSize) throws Exception {
        this(file.getAbsolutePath(), bufferSize);
    }

    /**
     * Constructs new instance.
     *
     * @param filePath
     *            path to file.
     * @param append
     *            indicates whether content should be appended to end of file.
     * @param bufferSize
     *            amount of bytes in the buffer.
     * @throws Exception
     */
    public FlvRecorder(final String filePath, final boolean append,
            final int bufferSize) throws Exception {
        this.filePath = filePath;
        this.append = append;
        this.bufferSize = bufferSize;
        // setListener also replaces null with this no-op listener.
        this.listener = new NullCompletionListener();

        if (this.append && new File(filePath).length() > 0) {
            final long[] last = new long[2];
            final InputStream in = new FileInputStream(filePath);
            try {
                Flv.readHeader(in);
                while (Flv.readTag(in, new Flv.TagProcessorAdapter() {
                    @Override
                    public void onTag(final int type, final int dataSize,
                            final long timestamp, final InputStream body) {
                        if (type == Flv.Tag.TYPE_AUDIO) {
                            last[0] = timestamp;
                        } else if (type == Flv.Tag.TYPE_VIDEO) {
                            last[1] = timestamp;
                        }
                    }
                })) {
                    // read to the last tag
                }
            } finally {
                in.close();
            }
            this.audioOffset = last[0];
            this.videoOffset = last[1];
        } else {
            this.audioOffset = 0;
            this.videoOffset = 0;
        }

        this.audioQueue = new LinkedList<FlvRecorder.PendingTag>();
        this.videoQueue = new LinkedList<FlvRecorder.PendingTag>();
    }

    /**
     * Constructs new instance.
     *
     * @param file
     *            file.
     * @param append
     *            indicates whether content should be appended to end of file.
     * @param bufferSize
     *            amount of bytes in the buffer.
     * @throws Exception
     */
    public FlvRecorder(final File file, final boolean append, final int bufferSize)
            throws Exception {
        this(file.getAbsolutePath(), append, bufferSize);
    }

    /**
     * Sets executor which will be used to dispatch received data. Normal
     * {@link #onAudioData(com.quanoria.uv.stream.MediaData)},
     * {@link #onVideoData(com.quanoria.uv.stream.MediaData)} and
     * {@link #onNotify(Object)} operations will be done synchronously if no
     * executor specified.
     *
     * @param executor
     *            executor which will be used to dispatch received data.
     */
    public void setExecutor(final Executor executor) {
        // With null, every later job runs inline on the calling thread.
        this.executor = executor;
    }

    /**
     * Sets completion listener which will be notified about disk write
     * completion.
     *
     * @param listener
     *            completion listener.
     */
    public void setListener(final CompletionListener listener) {
        this.listener = listener == null ? new NullCompletionListener()
                : listener;
    }

    /**
     * @see com.quanoria.uv.stream.IMediaStreamAcceptor#onAudioData(com.quanoria.uv.stream.MediaData)
     */
    public void onAudioData(final MediaData data) {
        this.dispatch(new Runnable() {
            public void run() {
                if (data.size() <= 0) {
                    // skip empty audio packets
                    return;
                }
                // The seed is negative, so a positive first rtime exceeds it and computeTimestamp
                // uses rtime unchanged. For example, rtime 500 gives a seed of -500 and a
                // timestamp of 500.
                if (FlvRecorder.this.firstTimestamp < 0) {
                    FlvRecorder.this.firstTimestamp = data.rtime;
                    FlvRecorder.this.audioTimestamp = -data.rtime;
                } else if (FlvRecorder.this.audioTimestamp < 0) {
                    FlvRecorder.this.audioTimestamp = -FlvRecorder.this.firstTimestamp;
                }
                FlvRecorder.this.audioTimestamp = computeTimestamp(
                        FlvRecorder.this.audioTimestamp, data);
                FlvRecorder.this.audioQueue.add(new FlvRecorder.PendingTag(
                        Flv.Tag.TYPE_AUDIO,
                        FlvRecorder.this.audioOffset
                                + FlvRecorder.this.audioTimestamp, data));
                // A limit of 1 writes only while both queues hold more than one tag, so a later
                // tag from the other track can still be ordered ahead of it.
                FlvRecorder.this.flushQueues(1, 1);
            }

        });
    }

    /**
     * @see com.quanoria.uv.stream.IMediaStreamAcceptor#onVideoData(com.quanoria.uv.stream.MediaData)
     */
    public void onVideoData(final MediaData data) {
        this.dispatch(new Runnable() {
            public void run() {
                if (data.size() <= 0) {
                    // skip empty video packets
                    return;
                }
                if (FlvRecorder.this.firstTimestamp < 0) {
                    FlvRecorder.this.firstTimestamp = data.rtime;
                    FlvRecorder.this.videoTimestamp = -data.rtime;
                } else if (FlvRecorder.this.videoTimestamp < 0) {
                    FlvRecorder.this.videoTimestamp = -FlvRecorder.this.firstTimestamp;
                }
                final int flag = data.tag();
                final int codecId = VideoTags.getCodecId(flag);
                final int frameType = VideoTags.getFrameType(flag);
                if (frameType >= 5) {
                    // skip video info/command frame
                    return;
                }
                // In FLV, codec 7 is AVC and frame type 1 is a key frame. Only key frames have
                // their AVC packet type checked.
                if (codecId == 7 && frameType == 1) {
                    int avcPacketType = 0;
                    if (data instanceof MediaDataByteArray) {
                        final MediaDataByteArray mediaData = (MediaDataByteArray) data;
                        // The second body byte, after the frame/codec byte, is the AVC packet
                        // type, so the payload needs at least 2 bytes.
                        avcPacketType = mediaData.payload.array[mediaData.payload.offset + 1];
                    } else {
                        final byte[] b = new byte[2];
                        try {
                            // If reading fails, avcPacketType stays 0 and the frame is kept.
                            data.read().read(b);
                            avcPacketType = b[1];
                        } catch (final IOException e) {
                            // ignore
                        }
                    }
                    // The byte is masked so that a negative value counts as greater than 1.
                    if ((avcPacketType & 0xFF) > 1) {
                        // skip AVC packets other than sequence header and NALU
                        return;
                    }
                }
                FlvRecorder.this.videoTimestamp = computeTimestamp(
                        FlvRecorder.this.videoTimestamp, data);
                FlvRecorder.this.videoQueue.add(new FlvRecorder.PendingTag(
                        Flv.Tag.TYPE_VIDEO,
                        FlvRecorder.this.videoOffset
                                + FlvRecorder.this.videoTimestamp, data));
                FlvRecorder.this.flushQueues(1, 1);
            }

        });
    }

    /**
     * @see com.quanoria.uv.stream.IMediaStreamAcceptor#onNotify(Object)
     */
    public void onNotify(final Object data) {
        // Any other type of object is dropped without notice.
        if (!(data instanceof NotifyMessage)) {
            return;
        }
        this.dispatch(new Runnable() {
            // The data tag goes onto the longer queue, or video on a tie. It takes the later of
            // the two track timestamps, so it does not sort ahead of media already queued. A track
            // with no media yet counts as 0.
            public void run() {
                ((FlvRecorder.this.audioQueue.size() > FlvRecorder.this.videoQueue
                        .size()) ? FlvRecorder.this.audioQueue
                        : FlvRecorder.this.videoQueue)
                        .add(new FlvRecorder.PendingTag(
                                Flv.Tag.TYPE_DATA,
                                Math.max(
                                        FlvRecorder.this.audioOffset
                                                + Math.max(FlvRecorder.this.audioTimestamp, 0),
                                        FlvRecorder.this.videoOffset
                                                + Math.max(FlvRecorder.this.videoTimestamp, 0)),
                                data));
                FlvRecorder.this.flushQueues(1, 1);
            }

        });
    }

    /**
     * Releases associated resources.
     */
    public void release() {
        this.dispatch(new Runnable() {
            public void run() {
                // Nothing is written when the file was never opened and no tag waits.
                if (FlvRecorder.this.outputStream == null
                        && FlvRecorder.this.audioQueue.isEmpty()
                        && FlvRecorder.this.videoQueue.isEmpty()) {
                    return;
                }
                try {
                    // If both queues are non-empty, the first pass interleaves until one of them
                    // is empty. The second pass then takes the single-queue branch and writes the
                    // remaining tags.
                    FlvRecorder.this.flushQueues(0, 0);
                    // write out what is left in the queue that was not drained
                    FlvRecorder.this.flushQueues(0, 0);
                    try {
                        FlvRecorder.this.outputStream.flush();
                    } finally {
                        FlvRecorder.this.outputStream.close();
                    }
                    FlvRecorder.this.listener.onComplete(FlvRecorder.this.filePath);
                    // With this cleared and the queues drained, a later release does nothing.
                    FlvRecorder.this.outputStream = null;
                    FlvRecorder.this.executor = null;
                    FlvRecorder.this.listener = null;
                } catch (final Exception e) {
                    FlvRecorder.this.listener.onError(e);
                }
            }
        });
    }

    /**
     * The first call opens the file and, when it is empty, writes the header plus a zero
     * previous-tag-size, so the header is written once per file. The audio and video flags are
     * both set regardless of the content.
     */
    public final OutputStream openOutputStream() throws IOException {
        if (this.outputStream != null) {
            return this.outputStream;
        }
        this.outputStream = new FileOutputStream(this.filePath, this.append);
        // Only a positive bufferSize adds buffering.
        this.outputStream = this.bufferSize > 0 ? new BufferedOutputStream(
                this.outputStream, this.bufferSize) : this.outputStream;
        if (new File(this.filePath).length() == 0) {
            Flv.writeHeader(this.outputStream, new Flv.Header(true, true));
        }
        return this.outputStream;
    }

    /**
     * Inline jobs run while this lock is held, so concurrent synchronous callers are serialized.
     */
    private synchronized void dispatch(final Runnable job) {
        if (this.executor == null) {
            job.run();
        } else {
            this.executor.execute(job);
        }
    }

    /**
     * A limit of 0 drains the queues. A limit of 1 writes only while both queues hold more than
     * one tag.
     */
    private void flushQueues(final int audioFlushLimit,
            final int videoFlushLimit) {

        final int audioQueueSize = this.audioQueue.size();
        final int videoQueueSize = this.videoQueue.size();

        // When only one track is queued, nothing is written until there are 8 video or 16 audio
        // tags, and then half are written. For example, 10 video tags with limit 1 write 5 and
        // keep 5.
        if (audioQueueSize == 0) {
            // no audio tags pending: write out video tags
            final int limit = videoFlushLimit == 0 ? videoQueueSize
                    : videoQueueSize >= 8 ? videoQueueSize / 2 : 0;
            for (int i = 0; i < limit; i++) {
                this.writeTag(this.pollQueue(this.videoQueue));
            }
            return;
        } else if (videoQueueSize == 0) {
            // no video tags pending: write out audio tags
            final int limit = audioFlushLimit == 0 ? audioQueueSize
                    : audioQueueSize >= 16 ? audioQueueSize / 2 : 0;
            for (int i = 0; i < limit; i++) {
                this.writeTag(this.pollQueue(this.audioQueue));
            }
            return;
        }

        // Writes the earlier tag first, with video winning ties, and stops once either queue falls
        // to its limit.
        PendingTag pendingTag = null;

        // take the oldest tags from either the audio or video queue
        while ((this.audioQueue.size() > audioFlushLimit
                && this.videoQueue.size() > videoFlushLimit)
                && (pendingTag = this.videoQueue.getFirst().timestamp <= this.audioQueue
                        .getFirst().timestamp ? this
                        .pollQueue(this.videoQueue) : this
                        .pollQueue(this.audioQueue)) != null) {
            this.writeTag(pendingTag);
        }

    }

    private void writeTag(final PendingTag pendingTag) {
        try {
            final OutputStream outputStream = this.openOutputStream();
            switch (pendingTag.tagType) {
            case Flv.Tag.TYPE_AUDIO:
            case Flv.Tag.TYPE_VIDEO:
                final MediaData data = (MediaData) pendingTag.data;
                final int dataSize = data.size();
                Flv.writeTagHeader(outputStream, pendingTag.tagType, // type
                        pendingTag.timestamp, // timestamp
                        dataSize);
                data.write(outputStream, 0, dataSize);
                Flv.writeTagTrailer(outputStream, dataSize);
                break;
            case Flv.Tag.TYPE_DATA:
                final NotifyMessage notify = (NotifyMessage) pendingTag.data;
                // The encoded notify is written into this fixed array of 16384 bytes.
                final byte[] b = new byte[16384];
                final ByteArrayOutputStream baout = new ByteArrayOutputStream(b);
                MessageEncoder.writeNotify(baout, notify, new AmfContext(), null);
                final int size = baout.getWritten();
                Flv.writeTagHeader(outputStream, pendingTag.tagType, // type
                        pendingTag.timestamp, // timestamp
                        size);
                outputStream.write(b, 0, size);
                Flv.writeTagTrailer(outputStream, size);
                break;
            }
        } catch (final Exception e) {
            // The error goes to the listener, this tag is lost, and later tags are still written.
            this.listener.onError(e);
        }
    }

    private PendingTag pollQueue(final LinkedList<PendingTag> queue) {
        return queue.isEmpty() ? null : queue.removeFirst();
    }

    private static long computeTimestamp(final long timestamp,
            final MediaData data) {
        // An absolute timestamp is used as it is. Otherwise an rtime larger than the previous
        // timestamp is taken as absolute, and a smaller one as a delta. For example, previous 1000
        // with rtime 40 gives 1040, and previous 1000 with rtime 1500 gives 1500.
        return data.hasAbsoluteTimestamp() ? data.timestamp : data.rtime > timestamp ? data.rtime
                : timestamp + data.rtime;
    }

    private final class PendingTag {

        public final int tagType;
        public final long timestamp;
        /**
         * Holds MediaData for audio and video tags and a NotifyMessage for data tags.
         */
        public final Object data;

        /**
         * Constructs new instance.
         *
         * @param tagType
         * @param timestamp
         * @param data
         */
        public PendingTag(final int tagType, final long timestamp,
                final Object data) {
            this.tagType = tagType;
            this.timestamp = timestamp;
            this.data = data;
        }
    }

    /**
     * Listener which will be notified about disk write completion.
     */
    public interface CompletionListener {

        void onError(Exception e);

        void onComplete(String filePath);
    }

    /**
     * The default listener, which discards errors and completion notices.
     */
    public static class NullCompletionListener implements CompletionListener {

        public void onError(final Exception e) {
            // do nothing
        }

        public void onComplete(final String filePath) {
            // do nothing
        }
    }
}
