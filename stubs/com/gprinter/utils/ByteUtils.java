// Stand-in for the Gainscha printer SDK (com.gprinter.*), which no registry serves: only the members the project calls.
package com.gprinter.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class ByteUtils {
    public static byte[] toByteArray(Vector<Byte> data) {
        byte[] out = new byte[data.size()];
        for (int i = 0; i < out.length; i++) out[i] = data.get(i);
        return out;
    }

    public static List<byte[]> split(byte[] data, int size) {
        List<byte[]> out = new ArrayList<>();
        for (int i = 0; i < data.length; i += size) out.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + size)));
        return out;
    }

    /** Byte helper whose result the project only logs: here a copy of its input. */
    public static byte[] copyOf(byte[] data) {
        return data == null ? null : data.clone();
    }

    public static byte[] copyOfRange(byte[] data, int from, int to) {
        return Arrays.copyOfRange(data, from, to);
    }
}
