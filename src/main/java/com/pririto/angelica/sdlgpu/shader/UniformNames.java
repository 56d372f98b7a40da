package com.pririto.angelica.sdlgpu.shader;

import me.eigenraven.lwjgl3ify.api.Lwjgl3Aware;

/// Uniform naming helpers: array element detection.
@Lwjgl3Aware
public final class UniformNames {

    private UniformNames() {}

    /// Index of the trailing array element addressed by `name` or `-1`; leading zeros are rejected and
    /// indices past `Integer.MAX_VALUE` clamp to it.
    public static int arrayIndex(String name) {
        final int size = name.length();
        if (size == 0 || name.charAt(size - 1) != ']') return -1;
        // digitsStart walks back to the first digit, one past the '['; for example "tex[12]"
        // gives 12, "tex[0]" gives 0, "tex[012]" gives -1.
        int digitsStart = size - 1;
        while (digitsStart > 0 && isDigit(name.charAt(digitsStart - 1))) digitsStart--;
        if (digitsStart == 0 || digitsStart == size - 1 || name.charAt(digitsStart - 1) != '[') return -1;
        if (name.charAt(digitsStart) == '0' && digitsStart + 1 != size - 1) return -1;
        // Checking after each digit keeps index far from long overflow.
        long index = 0;
        for (int i = digitsStart; i < size - 1; i++) {
            index = index * 10 + (name.charAt(i) - '0');
            if (index > Integer.MAX_VALUE) return Integer.MAX_VALUE;
        }
        return (int) index;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }
}
