package com.quanoria.uv.core.codec;

import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.uv.amf.AmfWriter;
import com.quanoria.uv.amf.support.AmfContext;
import com.quanoria.uv.core.message.NotifyMessage;

import java.io.IOException;

/**
 * Encodes messages in AMF0.
 */
public final class MessageEncoder {

    /**
     * Writes the notify's name as an AMF0 string, then its value.
     *
     * @param reserved
     *            not used; callers pass null.
     */
    public static void writeNotify(final ByteArrayOutputStream out, final NotifyMessage notify,
                                   final AmfContext context, final Object reserved) throws IOException {
        AmfWriter.writeString(out, notify.name);
        AmfWriter.writeObject(out, notify.value, context, null);
    }

    private MessageEncoder() {}
}
