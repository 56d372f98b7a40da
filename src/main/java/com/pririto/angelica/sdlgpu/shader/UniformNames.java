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
        // openingBracket walks back to the first digit, one past the '['; for example "tex[12]"
        // gives 12, "tex[0]" gives 0, "tex[012]" gives -1.
        int openingBracket = size - 1;
        while (openingBracket > 0 && isDigit(name.charAt(openingBracket - 1))) openingBracket--;
        if (openingBracket == 0 || openingBracket == size - 1 || name.charAt(openingBracket - 1) != '[') return -1;
        if (name.charAt(openingBracket) == '0' && openingBracket + 1 != size - 1) return -1;
        // Checking after each digit keeps index far from long overflow.
        long index = 0;
        for (int i = openingBracket; i < size - 1; i++) {
            index = index * 10 + (name.charAt(i) - '0');
            if (index > Integer.MAX_VALUE) return Integer.MAX_VALUE;
        }
        return (int) index;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }
}
