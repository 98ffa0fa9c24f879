package com.quanoria.uv.core.message;

/**
 * A notify message: a named value, such as onMetaData and its map.
 */
public final class NotifyMessage {

    /** the name of the notify */
    public final String name;
    /** the value of the notify */
    public final Object value;

    /**
     * Constructs new instance.
     *
     * @param name
     *            the name.
     * @param value
     *            the value.
     * @param reserved
     *            not used; callers pass null.
     */
    public NotifyMessage(final String name, final Object value, final Object reserved) {
        this.name = name;
        this.value = value;
    }
}
