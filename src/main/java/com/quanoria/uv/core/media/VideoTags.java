package com.quanoria.uv.core.media;

/**
 * The fields of the first byte of an FLV video tag.
 */
public final class VideoTags {

    /**
     * Returns the codec id: the low 4 bits.
     */
    public static int getCodecId(final int flag) {
        return flag & 0x0F;
    }

    /**
     * Returns the frame type: the high 4 bits.
     */
    public static int getFrameType(final int flag) {
        return (flag >> 4) & 0x0F;
    }

    private VideoTags() {}
}
