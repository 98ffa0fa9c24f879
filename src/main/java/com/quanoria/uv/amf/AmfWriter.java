package com.quanoria.uv.amf;

import com.quanoria.uv.amf.support.AmfContext;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Writes AMF0 values, each in full.
 */
public final class AmfWriter {

    /**
     * Writes a typed AMF0 string, or a long string when its UTF-8 takes more than 65535 bytes.
     */
    public static void writeString(final DataOutput out, final String value) throws IOException {
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 0xFFFF) {
            out.writeByte(0x0C);
            out.writeInt(bytes.length);
        } else {
            out.writeByte(0x02);
            out.writeShort(bytes.length);
        }
        out.write(bytes);
    }

    /**
     * Writes one AMF0 value: null, a number, a boolean, a string, a date, a map as an ECMA array
     * in its order, or a list as a strict array.
     *
     * @param out
     *            the data.
     * @param value
     *            the value.
     * @param context
     *            the context of this message.
     * @param reserved
     *            not used; callers pass null.
     */
    public static void writeObject(final DataOutput out, final Object value,
                                   final AmfContext context, final Object reserved) throws IOException {
        if (value == null) {
            out.writeByte(0x05);
        } else if (value instanceof Number) {
            out.writeByte(0x00);
            out.writeDouble(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            out.writeByte(0x01);
            out.writeBoolean(((Boolean) value).booleanValue());
        } else if (value instanceof String) {
            writeString(out, (String) value);
        } else if (value instanceof Date) {
            out.writeByte(0x0B);
            out.writeDouble(((Date) value).getTime());
            out.writeShort(0); // time zone
        } else if (value instanceof Map<?, ?>) {
            out.writeByte(0x08);
            out.writeInt(((Map<?, ?>) value).size());
            for (final Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                final byte[] key = String.valueOf(entry.getKey()).getBytes(StandardCharsets.UTF_8);
                out.writeShort(key.length);
                out.write(key);
                writeObject(out, entry.getValue(), context, reserved);
            }
            out.writeShort(0); // the end marker 00 00 09
            out.writeByte(0x09);
        } else if (value instanceof List<?>) {
            out.writeByte(0x0A);
            out.writeInt(((List<?>) value).size());
            for (final Object item : (List<?>) value) {
                writeObject(out, item, context, reserved);
            }
        } else {
            throw new IllegalArgumentException("No AMF0 type for " + value.getClass());
        }
    }

    private AmfWriter() {}
}
