package com.altetia.streamer.recorder;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * AMF0, the value encoding of RTMP commands and FLV script data.
 */
class Amf0 {
    static void write(ByteArrayOutputStream out, Object value) {
        if (value == null) {
            out.write(0x05);
        } else if (value instanceof Number) {
            out.write(0x00);
            long bits = Double.doubleToLongBits(((Number) value).doubleValue());
            for (int i = 7; i >= 0; i--) {
                out.write((int) (bits >> (8 * i)));
            }
        } else if (value instanceof Boolean) {
            out.write(0x01);
            out.write((Boolean) value ? 1 : 0);
        } else if (value instanceof String) {
            out.write(0x02);
            writeKey(out, (String) value);
        } else if (value instanceof Map) {
            // an ECMA array for onMetaData, a plain object otherwise
            boolean ecma = value instanceof EcmaArray;
            out.write(ecma ? 0x08 : 0x03);
            if (ecma) {
                int n = ((Map<?, ?>) value).size();
                out.write(n >> 24); out.write(n >> 16); out.write(n >> 8); out.write(n);
            }
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                writeKey(out, (String) e.getKey());
                write(out, e.getValue());
            }
            out.write(0); out.write(0); out.write(0x09);
        } else {
            throw new IllegalArgumentException("AMF0: " + value.getClass());
        }
    }

    private static void writeKey(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.write(b.length >> 8);
        out.write(b.length);
        out.write(b, 0, b.length);
    }

    static byte[] encode(Object... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object v : values) {
            write(out, v);
        }
        return out.toByteArray();
    }

    static List<Object> decode(byte[] data) {
        ByteBuffer in = ByteBuffer.wrap(data);
        List<Object> values = new ArrayList<>();
        while (in.hasRemaining()) {
            values.add(read(in));
        }
        return values;
    }

    private static Object read(ByteBuffer in) {
        int type = in.get() & 0xff;
        switch (type) {
            case 0x00:
                return in.getDouble();
            case 0x01:
                return in.get() != 0;
            case 0x02:
                return readString(in, in.getShort() & 0xffff);
            case 0x0C:
                return readString(in, in.getInt());
            case 0x03:
                return readObject(in);
            case 0x08:
                in.getInt();
                return readObject(in);
            case 0x0A: {
                int n = in.getInt();
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    list.add(read(in));
                }
                return list;
            }
            case 0x05:
            case 0x06:
                return null;
            default:
                throw new IllegalArgumentException("AMF0 type " + type);
        }
    }

    private static Map<String, Object> readObject(ByteBuffer in) {
        Map<String, Object> map = new LinkedHashMap<>();
        while (true) {
            String key = readString(in, in.getShort() & 0xffff);
            if (key.isEmpty() && in.get(in.position()) == 0x09) {
                in.get();
                return map;
            }
            map.put(key, read(in));
        }
    }

    private static String readString(ByteBuffer in, int len) {
        byte[] b = new byte[len];
        in.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    static class EcmaArray extends LinkedHashMap<String, Object> {
    }
}
