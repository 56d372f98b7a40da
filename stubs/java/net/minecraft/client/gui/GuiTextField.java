// Stand-in for the game's GuiTextField: one line of editable text with a caret and selection.
package net.minecraft.client.gui;

import org.lwjgl.input.Keyboard;

public class GuiTextField extends Gui {
    private final FontRenderer font;
    /** xPosition, yPosition, width, height */
    public int field_146209_f, field_146210_g, field_146218_h, field_146219_i;
    private String text = "";
    private int maxLength = 32;
    private int cursorCounter;
    private boolean focused;
    /** lineScrollOffset */
    public int field_146225_q;
    private int cursor, selectionEnd;
    private boolean visible = true;

    public GuiTextField(FontRenderer font, int x, int y, int width, int height) {
        this.font = font;
        field_146209_f = x;
        field_146210_g = y;
        field_146218_h = width;
        field_146219_i = height;
    }

    /** updateCursorCounter */
    public void func_146178_a() {
        cursorCounter++;
    }

    /** setText */
    public void func_146180_a(String s) {
        text = s.length() > maxLength ? s.substring(0, maxLength) : s;
        cursor = selectionEnd = text.length();
    }

    /** getText */
    public String func_146179_b() {
        return text;
    }

    /** setMaxStringLength */
    public void func_146203_f(int length) {
        maxLength = length;
        if (text.length() > length) text = text.substring(0, length);
    }

    /** getMaxStringLength */
    public int func_146208_g() {
        return maxLength;
    }

    /** getCursorPosition */
    public int func_146198_h() {
        return cursor;
    }

    /** getSelectionEnd */
    public int func_146186_n() {
        return selectionEnd;
    }

    /** setFocused */
    public void func_146195_b(boolean focus) {
        if (focus && !focused) cursorCounter = 0;
        focused = focus;
    }

    /** isFocused */
    public boolean func_146206_l() {
        return focused;
    }

    /** getWidth: the inner width the text may use */
    public int func_146200_o() {
        return field_146218_h - 8;
    }

    /** getVisible */
    public boolean func_146176_q() {
        return visible;
    }

    private void write(String s) {
        int from = Math.min(cursor, selectionEnd), to = Math.max(cursor, selectionEnd);
        StringBuilder clean = new StringBuilder();
        for (char c : s.toCharArray()) if (c >= ' ' && c != 127 && c != '\u00a7') clean.append(c);
        String ins = clean.substring(0, Math.min(clean.length(), maxLength - text.length() + (to - from)));
        text = text.substring(0, from) + ins + text.substring(to);
        cursor = selectionEnd = from + ins.length();
    }

    private void move(int pos, boolean select) {
        cursor = Math.max(0, Math.min(text.length(), pos));
        if (!select) selectionEnd = cursor;
    }

    /** textboxKeyTyped: returns whether the key was used */
    public boolean func_146201_a(char c, int key) {
        if (!focused) return false;
        boolean shift = GuiScreen.func_146272_n();
        switch (key) {
            case Keyboard.KEY_BACK, Keyboard.KEY_DELETE -> {
                if (cursor == selectionEnd) selectionEnd = Math.max(0, Math.min(text.length(), cursor + (key == Keyboard.KEY_BACK ? -1 : 1)));
                write("");
            }
            case Keyboard.KEY_LEFT -> move(cursor - 1, shift);
            case Keyboard.KEY_RIGHT -> move(cursor + 1, shift);
            case Keyboard.KEY_HOME -> move(0, shift);
            case Keyboard.KEY_END -> move(text.length(), shift);
            default -> {
                if (GuiScreen.func_146271_m() && key == Keyboard.KEY_A) {
                    cursor = text.length();
                    selectionEnd = 0;
                } else if (c >= ' ' && c != 127) {
                    write(Character.toString(c));
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /** mouseClicked: focuses when inside and puts the caret under the mouse */
    public void func_146192_a(int mouseX, int mouseY, int button) {
        boolean inside = mouseX >= field_146209_f && mouseX < field_146209_f + field_146218_h
            && mouseY >= field_146210_g && mouseY < field_146210_g + field_146219_i;
        func_146195_b(inside);
        if (inside && button == 0) {
            String shown = font.func_78269_a(text.substring(field_146225_q), func_146200_o());
            move(field_146225_q + font.func_78269_a(shown, mouseX - field_146209_f - 4).length(), false);
        }
    }

    /** drawTextBox */
    public void func_146194_f() {
        if (!visible) return;
        func_73734_a(field_146209_f - 1, field_146210_g - 1, field_146209_f + field_146218_h + 1,
            field_146210_g + field_146219_i + 1, 0xFFA0A0A0);
        func_73734_a(field_146209_f, field_146210_g, field_146209_f + field_146218_h, field_146210_g + field_146219_i,
            0xFF000000);
        field_146225_q = Math.min(field_146225_q, cursor);
        while (font.func_78256_a(text.substring(field_146225_q, cursor)) > func_146200_o()) field_146225_q++;
        String shown = font.func_78269_a(text.substring(field_146225_q), func_146200_o());
        int x = field_146209_f + 4, y = field_146210_g + (field_146219_i - 8) / 2;
        font.func_78261_a(shown, x, y, 0xE0E0E0);
        if (focused && cursorCounter / 6 % 2 == 0) {
            int cx = x + font.func_78256_a(shown.substring(0, Math.min(shown.length(), cursor - field_146225_q)));
            func_73734_a(cx, y - 1, cx + 1, y + 10, 0xFFD0D0D0);
        }
    }
}
