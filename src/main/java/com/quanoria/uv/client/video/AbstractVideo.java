package com.quanoria.uv.client.video;

import com.quanoria.uv.stream.MediaData;

/**
 * A video that a player feeds with what it plays.
 */
public abstract class AbstractVideo {

    /**
     * Receives an audio packet.
     */
    public abstract void onAudioData(MediaData data);

    /**
     * Receives a video packet.
     */
    public abstract void onVideoData(MediaData data);

    /**
     * Receives FLV tags as raw bytes.
     */
    public abstract void onFlvData(MediaData data);

    /**
     * Receives a cue point.
     */
    public abstract void onCuePoint(Object cuePoint);

    /**
     * Receives the metadata.
     */
    public abstract void onMetaData(Object metaData);

    /**
     * Receives a data frame set by name.
     */
    public abstract void onSetDataFrame(String name, Object value);
}
