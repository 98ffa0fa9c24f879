package com.quanoria.uv.client.video;

import com.quanoria.uv.core.message.NotifyMessage;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.recording.FlvRecorder;

import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Recorded FLV video.
 */
public final class FlvVideo extends AbstractVideo {

    /**
     * All audio, video and notify data goes to this recorder, and onFlvData writes raw bytes into
     * the recorder's output stream.
     */
    private final FlvRecorder   recorder;
    /**
     * Null means synchronous dispatch. Otherwise this is a single thread, so jobs run in the order
     * they were submitted.
     */
    private ExecutorService     executor    = null;

    /**
     * Constructs new instance. Dispatching data is synchronous.
     *
     * @param filePath
     *            file path.
     * @throws Exception
     */
    public FlvVideo(final String filePath) throws Exception {
        this(filePath, true);
    }

    /**
     * Constructs new instance.
     *
     * @param filePath
     *            file path.
     * @param sync
     *            indicates whether dispatching data synchronous.
     * @throws Exception
     */
    public FlvVideo(final String filePath, final boolean sync) throws Exception {
        // A buffer size of -1 leaves the file stream unbuffered, because the recorder adds
        // buffering only for positive sizes.
        this(filePath, -1, sync);
    }

    /**
     * Constructs new instance. Dispatching data is synchronous.
     *
     * @param filePath
     *            file path.
     * @param bufferSize
     *            buffer size.
     * @throws Exception
     */
    public FlvVideo(final String filePath, final int bufferSize)
                                                                throws Exception {
        this(filePath, bufferSize, true);
    }

    /**
     * Constructs new instance.
     *
     * @param filePath
     *            file path.
     * @param bufferSize
     *            buffer size.
     * @param sync
     *            indicates whether dispatching data synchronous.
     * @throws Exception
     */
    public FlvVideo(final String filePath, final int bufferSize, final boolean sync)
                                                                                    throws Exception {
        // append is false, so an existing file at this path is overwritten.
        this.recorder = new FlvRecorder(filePath, false, bufferSize);
        // The recorder gets the same executor, so its jobs and the onFlvData jobs are queued on
        // one ordered thread.
        this.recorder.setExecutor(this.executor = sync ? null
                                                                   : Executors.newSingleThreadExecutor());
    }

    /**
     * Releases associated resources.
     */
    public void release() {
        // With an executor, this only queues the recorder's final flush and close. shutdown still
        // runs jobs already submitted, so the queued close is not dropped.
        this.recorder.release();
        if (this.executor == null) {
            return;
        }
        try { // wait briefly before shutting down the executor
            Thread.sleep(100);
        }
        catch (final Exception e) {
            // ignore
        }
        this.executor.shutdown();
    }

    @Override
    public void onAudioData(final MediaData data) {
        this.recorder.onAudioData(data);
    }

    @Override
    public void onVideoData(final MediaData data) {
        this.recorder.onVideoData(data);
    }

    @Override
    public void onFlvData(final MediaData data) {
        // Bytes are written as they are, with no tag header or trailer, so the data must already
        // be in FLV tag form. Write errors are silently ignored.
        this.dispatch(new Runnable() {

            public void run() {
                try {
                    final OutputStream os = FlvVideo.this.recorder.openOutputStream();
                    data.write(os, 0, data.size());
                }
                catch (final Exception e) {
                    // ignore
                }
            }
        });
    }

    @Override
    public void onCuePoint(final Object cuePoint) {
        this.recorder.onNotify(new NotifyMessage("onCuePoint",
                                                            cuePoint, null));
    }

    @Override
    public void onMetaData(final Object metaData) {
        this.recorder.onNotify(new NotifyMessage("onMetaData",
                                                            metaData, null));
    }

    @Override
    public void onSetDataFrame(final String name,
                               final Object value) {
        this.recorder.onNotify(new NotifyMessage(name, value, null));
    }

    /**
     * When there is no executor, the job runs on the caller's thread while this lock is held.
     */
    private synchronized void dispatch(final Runnable job) {
        if (this.executor == null) {
            job.run();
        }
        else {
            this.executor.execute(job);
        }
    }
}
