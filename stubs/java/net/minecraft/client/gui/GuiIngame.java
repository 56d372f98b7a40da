// Stand-in for the game's in-game HUD: the crosshair.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class GuiIngame extends Gui {
    /** mc */
    protected final Minecraft field_73839_d;

    public GuiIngame(Minecraft mc) {
        field_73839_d = mc;
    }

    /** renderGameOverlay */
    public void func_73830_a(float partialTicks, boolean hasScreen, int mouseX, int mouseY) {
        ScaledResolution res = new ScaledResolution(field_73839_d, field_73839_d.field_71443_c, field_73839_d.field_71440_d);
        int cx = res.func_78326_a() / 2, cy = res.func_78328_b() / 2;
        func_73734_a(cx - 4, cy, cx + 5, cy + 1, 0xC0FFFFFF);
        func_73734_a(cx, cy - 4, cx + 1, cy + 5, 0xC0FFFFFF);
    }
}
