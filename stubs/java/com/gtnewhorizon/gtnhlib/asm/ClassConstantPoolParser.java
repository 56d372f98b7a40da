// Stands in for GTNHLib's ClassConstantPoolParser: tells whether a class file's constant pool holds
// one of the given strings, without parsing the class.
package com.gtnewhorizon.gtnhlib.asm;

import java.nio.charset.StandardCharsets;

public class ClassConstantPoolParser {
    private final byte[][] needles;

    public ClassConstantPoolParser(String... strings) {
        needles = new byte[strings.length][];
        for (int i = 0; i < strings.length; i++) needles[i] = strings[i].getBytes(StandardCharsets.UTF_8);
    }

    /** True when a CONSTANT_Utf8 entry contains one of the strings; false for bytes that are no class file. */
    public boolean find(byte[] bytes) {
        if (bytes == null || bytes.length < 10 || (u2(bytes, 0) << 16 | u2(bytes, 2)) != 0xCAFEBABE) return false;
        final int count = u2(bytes, 8);
        int pos = 10;
        for (int i = 1; i < count; i++) {
            final int tag = bytes[pos] & 0xFF;
            switch (tag) {
                case 1 -> { // Utf8
                    final int len = u2(bytes, pos + 1);
                    if (contains(bytes, pos + 3, len)) return true;
                    pos += 3 + len;
                }
                case 3, 4, 9, 10, 11, 12, 17, 18 -> pos += 5;
                case 5, 6 -> { pos += 9; i++; } // long and double take two slots
                case 7, 8, 16, 19, 20 -> pos += 3;
                case 15 -> pos += 4;
                default -> { return false; }
            }
        }
        return false;
    }

    private boolean contains(byte[] bytes, int start, int len) {
        for (byte[] n : needles) {
            outer:
            for (int i = start, end = start + len - n.length; i <= end; i++) {
                for (int j = 0; j < n.length; j++) if (bytes[i + j] != n[j]) continue outer;
                return true;
            }
        }
        return false;
    }

    private static int u2(byte[] b, int pos) { return (b[pos] & 0xFF) << 8 | b[pos + 1] & 0xFF; }
}
