// Stand-in for the Gainscha printer SDK (com.gprinter.*), which no registry serves: only the members the project calls.
package com.gprinter.utils;

import java.nio.charset.Charset;

/** Receipt text layout. */
public class ReceiptLayout {
    /** Characters on a 58 mm receipt line (a CJK character takes two). */
    static final int LINE = 32;

    /** Left text at the line's start, right text at its end; a line too short for both wraps. */
    public static String twoColumns(String left, String right) {
        int l = width(left), r = width(right);
        if (l + r + 1 > LINE) {
            return left + "\n" + spaces(Math.max(0, LINE - r)) + right;
        }
        return left + spaces(LINE - l - r) + right;
    }

    private static int width(String s) {
        return s.getBytes(Charset.forName("GB18030")).length;
    }

    private static String spaces(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(' ');
        return sb.toString();
    }
}
