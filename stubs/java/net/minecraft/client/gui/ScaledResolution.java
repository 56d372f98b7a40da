// Stand-in for the game's ScaledResolution: the GUI scale for the display size and guiScale option.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

/**
 * Unlike the game's class, this stub keeps no unrounded double width and height, only the
 * rounded-up ints and the scale factor.
 */
public class ScaledResolution {
    private final int scaledWidth, scaledHeight, scaleFactor;

    public ScaledResolution(Minecraft mc, int width, int height) {
        int scale = 1;
        int limit = mc.field_71474_y.field_74335_Z == 0 ? 1000 : mc.field_71474_y.field_74335_Z;
        while (scale < limit && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        if (mc.func_152349_b() && scale % 2 != 0 && scale != 1) scale--;
        scaleFactor = scale;
        scaledWidth = (int) Math.ceil(width / (double) scale);
        scaledHeight = (int) Math.ceil(height / (double) scale);
    }

    /** getScaledWidth */
    public int func_78326_a() {
        return scaledWidth;
    }

    /** getScaledHeight */
    public int func_78328_b() {
        return scaledHeight;
    }

    /** getScaleFactor */
    public int func_78325_e() {
        return scaleFactor;
    }
}
