// Stand-in for the Flutter engine (io.flutter.*), which no registry serves: only the members the project calls.
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The standard binary codec of Flutter platform channels: null, booleans, ints, longs, doubles,
 * strings, byte/int/long/double arrays, lists and maps, each as a type byte followed by its value.
 */
public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    private static final byte NULL = 0, TRUE = 1, FALSE = 2, INT = 3, LONG = 4, DOUBLE = 6, STRING = 7,
            BYTE_ARRAY = 8, INT_ARRAY = 9, LONG_ARRAY = 10, DOUBLE_ARRAY = 11, LIST = 12, MAP = 13, FLOAT_ARRAY = 14;

    @Override
    public ByteBuffer encodeMessage(Object message) {
        if (message == null) {
            return null;
        }
        Out out = new Out();
        writeValue(out, message);
        return out.toBuffer();
    }

    @Override
    public Object decodeMessage(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        // This stub reads a little-endian duplicate and leaves the caller's buffer position
        // unchanged; Flutter's decodeMessage reads the given buffer itself in native byte order,
        // which moves its position.
        ByteBuffer in = message.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        Object value = readValue(in);
        if (in.hasRemaining()) {
            throw new IllegalArgumentException("Message corrupted");
        }
        return value;
    }

    void writeValue(Out out, Object value) {
        if (value == null || value.equals(null)) {
            out.write(NULL);
        } else if (value instanceof Boolean) {
            out.write((Boolean) value ? TRUE : FALSE);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            out.write(INT);
            out.putInt(((Number) value).intValue());
        } else if (value instanceof Long) {
            out.write(LONG);
            out.putLong((Long) value);
        } else if (value instanceof Float || value instanceof Double) {
            out.write(DOUBLE);
            out.align(8);
            out.putLong(Double.doubleToLongBits(((Number) value).doubleValue()));
        } else if (value instanceof CharSequence) {
            out.write(STRING);
            out.bytes(value.toString().getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof byte[]) {
            out.write(BYTE_ARRAY);
            out.bytes((byte[]) value);
        } else if (value instanceof int[]) {
            int[] a = (int[]) value;
            out.write(INT_ARRAY);
            out.size(a.length);
            out.align(4);
            for (int i : a) out.putInt(i);
        } else if (value instanceof long[]) {
            long[] a = (long[]) value;
            out.write(LONG_ARRAY);
            out.size(a.length);
            out.align(8);
            for (long l : a) out.putLong(l);
        } else if (value instanceof double[]) {
            double[] a = (double[]) value;
            out.write(DOUBLE_ARRAY);
            out.size(a.length);
            out.align(8);
            for (double d : a) out.putLong(Double.doubleToLongBits(d));
        } else if (value instanceof float[]) {
            float[] a = (float[]) value;
            out.write(FLOAT_ARRAY);
            out.size(a.length);
            out.align(4);
            for (float f : a) out.putInt(Float.floatToIntBits(f));
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            out.write(LIST);
            out.size(list.size());
            for (Object o : list) writeValue(out, o);
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            out.write(MAP);
            out.size(map.size());
            for (Map.Entry<?, ?> e : map.entrySet()) {
                writeValue(out, e.getKey());
                writeValue(out, e.getValue());
            }
        } else {
            // A BigInteger ends here with IllegalArgumentException in this stub, and readValue has
            // no case for one; Flutter's StandardMessageCodec encodes and decodes BigInteger
            // values.
            throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
        }
    }

    Object readValue(ByteBuffer in) {
        byte type = in.get();
        switch (type) {
            case NULL: return null;
            case TRUE: return true;
            case FALSE: return false;
            case INT: return in.getInt();
            case LONG: return in.getLong();
            case DOUBLE: align(in, 8); return in.getDouble();
            case STRING: return new String(bytes(in), StandardCharsets.UTF_8);
            case BYTE_ARRAY: return bytes(in);
            case INT_ARRAY: { int n = size(in); align(in, 4); int[] a = new int[n]; for (int i = 0; i < n; i++) a[i] = in.getInt(); return a; }
            case LONG_ARRAY: { int n = size(in); align(in, 8); long[] a = new long[n]; for (int i = 0; i < n; i++) a[i] = in.getLong(); return a; }
            case DOUBLE_ARRAY: { int n = size(in); align(in, 8); double[] a = new double[n]; for (int i = 0; i < n; i++) a[i] = in.getDouble(); return a; }
            case FLOAT_ARRAY: { int n = size(in); align(in, 4); float[] a = new float[n]; for (int i = 0; i < n; i++) a[i] = in.getFloat(); return a; }
            case LIST: { int n = size(in); List<Object> list = new ArrayList<>(n); for (int i = 0; i < n; i++) list.add(readValue(in)); return list; }
            case MAP: { int n = size(in); Map<Object, Object> map = new HashMap<>(); for (int i = 0; i < n; i++) map.put(readValue(in), readValue(in)); return map; }
            default: throw new IllegalArgumentException("Message corrupted, type " + type);
        }
    }

    private static int size(ByteBuffer in) {
        int b = in.get() & 0xff;
        if (b < 254) return b;
        if (b == 254) return in.getChar();
        return in.getInt();
    }

    private static byte[] bytes(ByteBuffer in) {
        byte[] b = new byte[size(in)];
        in.get(b);
        return b;
    }

    private static void align(ByteBuffer in, int alignment) {
        int mod = in.position() % alignment;
        if (mod != 0) in.position(in.position() + alignment - mod);
    }

    /** Little-endian output with the codec's size and alignment rules. */
    static final class Out extends ByteArrayOutputStream {
        void putInt(int v) { for (int i = 0; i < 4; i++) write(v >>> (8 * i)); }

        void putLong(long v) { for (int i = 0; i < 8; i++) write((int) (v >>> (8 * i))); }

        void size(int n) {
            if (n < 254) {
                write(n);
            } else if (n <= 0xffff) {
                write(254);
                write(n);
                write(n >>> 8);
            } else {
                write(255);
                putInt(n);
            }
        }

        void bytes(byte[] b) { size(b.length); write(b, 0, b.length); }

        void align(int alignment) { while (count % alignment != 0) write(0); }

        ByteBuffer toBuffer() {
            ByteBuffer buffer = ByteBuffer.allocateDirect(count).order(ByteOrder.nativeOrder());
            buffer.put(buf, 0, count);
            buffer.flip();
            return buffer;
        }
    }
}
