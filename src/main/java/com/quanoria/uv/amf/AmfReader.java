package com.quanoria.uv.amf;

import com.quanoria.uv.amf.support.AmfContext;

import java.io.DataInput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads AMF0 values.
 */
public final class AmfReader {

    /**
     * Reads one AMF0 value: a number as Double, a boolean, a string, an object or ECMA array as a
     * map in its order, a strict array as a list, a date, and null for null and undefined.
     *
     * @param in
     *            the data.
     * @param context
     *            the complex values of this message, by which references are resolved.
     * @param reserved
     *            not used; callers pass null.
     */
    public static Object readObject(final DataInput in, final AmfContext context,
                                    final Object reserved) throws IOException {
        final int marker = in.readUnsignedByte();
        switch (marker) {
        case 0x00:
            return in.readDouble();
        case 0x01:
            return in.readBoolean();
        case 0x02:
            return readString(in, in.readUnsignedShort());
        case 0x03:
            return readPairs(in, context);
        case 0x05:
        case 0x06:
            return null;
        case 0x07:
            return context.getReference(in.readUnsignedShort());
        case 0x08:
            in.readInt(); // the count; the pairs end with the end marker all the same
            return readPairs(in, context);
        case 0x0A:
            final int count = in.readInt();
            final List<Object> list = new ArrayList<Object>(count);
            context.addReference(list);
            for (int i = 0; i < count; i++) {
                list.add(readObject(in, context, reserved));
            }
            return list;
        case 0x0B:
            final Date date = new Date((long) in.readDouble());
            in.readShort(); // time zone
            return date;
        case 0x0C:
            return readString(in, in.readInt());
        default:
            throw new IOException("Unsupported AMF0 marker " + marker);
        }
    }

    private static Map<String, Object> readPairs(final DataInput in, final AmfContext context)
                                                                                       throws IOException {
        final Map<String, Object> map = new LinkedHashMap<String, Object>();
        context.addReference(map);
        for (;;) {
            final String key = readString(in, in.readUnsignedShort());
            if (key.length() == 0) {
                in.readUnsignedByte(); // the end marker 0x09
                return map;
            }
            map.put(key, readObject(in, context, null));
        }
    }

    private static String readString(final DataInput in, final int length) throws IOException {
        final byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private AmfReader() {}
}
