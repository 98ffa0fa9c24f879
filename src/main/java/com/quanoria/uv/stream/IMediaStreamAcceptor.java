package com.quanoria.uv.stream;

/**
 * Receives the data of a media stream.
 */
public interface IMediaStreamAcceptor {

    /**
     * Receives an audio packet.
     */
    void onAudioData(MediaData data);

    /**
     * Receives a video packet.
     */
    void onVideoData(MediaData data);

    /**
     * Receives a notify, such as a NotifyMessage.
     */
    void onNotify(Object data);
}
