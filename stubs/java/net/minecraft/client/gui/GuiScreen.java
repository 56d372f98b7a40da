// Stand-in for the game's GuiScreen: a screen that takes the keyboard and mouse while open.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public class GuiScreen extends Gui {
    /** mc */
    public Minecraft field_146297_k;
    /** fontRendererObj */
    public FontRenderer field_146289_q;
    /** width, height */
    public int field_146294_l, field_146295_m;
    private int eventButton = -1;

    /** setWorldAndResolution */
    public void func_146280_a(Minecraft mc, int width, int height) {
        field_146297_k = mc;
        field_146289_q = mc.field_71466_p;
        field_146294_l = width;
        field_146295_m = height;
        func_73866_w_();
    }

    /** initGui */
    public void func_73866_w_() {}

    /** drawScreen */
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {}

    /** keyTyped: Escape closes the screen */
    protected void func_73869_a(char c, int key) {
        if (key == Keyboard.KEY_ESCAPE) field_146297_k.func_147108_a(null);
    }

    /** mouseClicked */
    protected void func_73864_a(int mouseX, int mouseY, int button) {}

    /** mouseMovedOrUp */
    protected void func_146286_b(int mouseX, int mouseY, int state) {}

    /** mouseClickMove */
    protected void func_146273_a(int mouseX, int mouseY, int button, long timeSinceClick) {}

    /** handleInput */
    public void func_146269_k() {
        while (Mouse.next()) func_146274_d();
        while (Keyboard.next()) func_146282_l();
    }

    private int mouseX() {
        return Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
    }

    private int mouseY() {
        return field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1;
    }

    /** handleMouseInput */
    public void func_146274_d() {
        int x = mouseX(), y = mouseY(), button = Mouse.getEventButton();
        if (Mouse.getEventButtonState()) {
            eventButton = button;
            func_73864_a(x, y, button);
        } else if (button != -1) {
            eventButton = -1;
            func_146286_b(x, y, button);
        } else if (eventButton != -1) {
            func_146273_a(x, y, eventButton, 0L);
        }
    }

    /** handleKeyboardInput */
    public void func_146282_l() {
        if (Keyboard.getEventKeyState()) func_73869_a(Keyboard.getEventCharacter(), Keyboard.getEventKey());
    }

    /** updateScreen */
    public void func_73876_c() {}

    /** onGuiClosed */
    public void func_146281_b() {}

    /** doesGuiPauseGame */
    public boolean func_73868_f() {
        return true;
    }

    /** isShiftKeyDown */
    public static boolean func_146272_n() {
        return Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT);
    }

    /** isCtrlKeyDown */
    public static boolean func_146271_m() {
        return Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) || Keyboard.isKeyDown(Keyboard.KEY_RCONTROL);
    }
}
