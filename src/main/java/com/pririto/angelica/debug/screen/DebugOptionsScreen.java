package com.pririto.angelica.debug.screen;

import com.gtnewhorizon.gtnhlib.config.ConfigurationManager;
import com.pririto.angelica.api.debug.DebugEntryCategory;
import com.pririto.angelica.api.debug.DebugScreenEntryStatus;
import com.pririto.angelica.client.font.BatchingFontRenderer;
import com.pririto.angelica.config.AngelicaConfig;
import com.pririto.angelica.glsm.GLSMCurrentAttribs;
import com.pririto.angelica.mixins.interfaces.FontRendererAccessor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.StatCollector;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * Options screen for the debug overlay: lists every registered {@link DebugEntryDef} with one
 * button per selectable status, plus, in grouped mode, a text size setting and the registered
 * panels. Builtin entries come first in each category, third-party entries follow sorted by id
 * with their {@code namespace:} prefix greyed out. A search field filters rows by id and
 * translated name. Profile buttons and Done sit in the footer; the list scrolls by wheel,
 * arrow/page keys or a draggable scrollbar.
 *
 * Drawing goes through {@link DebugText}'s batched text and rects when the font renderer
 * supports it, otherwise through the vanilla calls.
 */
public class DebugOptionsScreen extends GuiScreen {

    private static final int ROW_H = 20;
    private static final int TOOLTIP_WRAP_W = 200;
    /** Width of one status button in an entry row. */
    private static final int ROW_BUTTON_W = 60;
    private static final int ROW_BUTTON_H = 16;
    private static final int ROW_BUTTON_GAP = 2;
    private static final int ARROW_W = ROW_H;
    /** Maximum width of the centred list. */
    private static final int LIST_MAX_W = 350;
    private static final int SCROLLBAR_W = 6;
    private static final int SCROLLBAR_MIN_THUMB = 10;
    /** Height of the title bar above the header notice. */
    private static final int HEADER_H = 28;
    /** Line height of the wrapped header notice. */
    private static final int HEADER_LINE_H = 10;
    private static final int FOOTER_W = 120;
    private static final int FOOTER_H = ROW_H;
    /** Gap between footer buttons. */
    private static final int FOOTER_GAP = 4;
    private static final int WHEEL_ROWS = 3;
    private static final int TOOLTIP_OFFSET = 12;
    private static final ResourceLocation BUTTON_PRESS = new ResourceLocation("gui.button.press");
    private static final Comparator<DebugEntryDef> BY_ID = Comparator.comparing(def -> def.id);
    private static final Comparator<DebugGroup> GROUPS_BY_ID = Comparator.comparing(group -> group.id);

    /**
     * Row roles: {@code HEADER} is a centred category title without buttons or tooltip;
     * {@code ENTRY} has one button per supported {@link Choice}; {@code SCALE} shows a value
     * between decrease/increase arrows; {@code PANEL} shows a panel title with its id.
     */
    private enum RowKind { HEADER, ENTRY, SCALE, PANEL }

    /**
     * One selectable status, in button order: its label key and the label color used while
     * its button is selected.
     */
    private record Choice(DebugScreenEntryStatus status, String labelKey, int activeColor) {
    }

    private static final Choice[] CHOICES = {
        new Choice(DebugScreenEntryStatus.NEVER, "options.off", 0xFFFFFF),
        new Choice(DebugScreenEntryStatus.IN_OVERLAY, "angelica.debug.options.status.overlay", 0xFFFF55),
        new Choice(DebugScreenEntryStatus.ALWAYS_ON, "angelica.debug.options.status.always", 0xDF5050),
    };
    private static final int ROW_BUTTONS_W = ROW_BUTTON_W * CHOICES.length + ROW_BUTTON_GAP * (CHOICES.length - 1);

    /**
     * A flat clickable button: a filled rect with a centred label, drawn through the screen's
     * rect and text helpers.
     */
    private final class Button {
        final int id;
        final int w;
        final int h;
        final String label;
        final int labelW;
        int x;
        int y;
        boolean enabled = true;
        boolean selected;
        boolean pressable = true;
        int activeColor;

        Button(int id, int w, int h, String label) {
            this.id = id;
            this.w = w;
            this.h = h;
            this.label = label;
            labelW = DebugOptionsScreen.this.field_146289_q.func_78256_a(label);
        }

        void setSelected(boolean selected, boolean pressable, int activeColor) {
            this.selected = selected;
            this.pressable = pressable;
            this.activeColor = activeColor;
        }

        boolean contains(int mx, int my) {
            return mx >= this.x && my >= this.y && mx < this.x + this.w && my < this.y + this.h;
        }

        boolean pressed(int mx, int my) {
            return this.enabled && this.pressable && this.contains(mx, my);
        }

        /**
         * Draws the button; a selected button gets a 1px outline.
         */
        void draw(boolean hovered) {
            DebugOptionsScreen.this.rect(
                this.x,
                this.y,
                this.x + this.w,
                this.y + this.h,
                this.selected || hovered && this.enabled ? BUTTON_LIT_COLOR : BUTTON_COLOR);
            if (this.selected) {
                DebugOptionsScreen.this.rect(
                    this.x,
                    this.y,
                    this.x + this.w,
                    this.y + 1,
                    OUTLINE_COLOR);
                DebugOptionsScreen.this.rect(
                    this.x,
                    this.y + this.h - 1,
                    this.x + this.w,
                    this.y + this.h,
                    OUTLINE_COLOR);
                DebugOptionsScreen.this.rect(
                    this.x,
                    this.y + 1,
                    this.x + 1,
                    this.y + this.h - 1,
                    OUTLINE_COLOR);
                // Right edge.
                DebugOptionsScreen.this.rect(
                    this.x + this.w - 1,
                    this.y + 1,
                    this.x + this.w,
                    this.y + this.h - 1,
                    OUTLINE_COLOR);
            }
            int color = !this.enabled ? DISABLED_COLOR : this.selected ? this.activeColor : INACTIVE_COLOR;
            DebugOptionsScreen.this.drawText(
                this.label,
                this.x + (this.w - this.labelW) / 2,
                this.y + (this.h - 8) / 2,
                color);
        }
    }

    /**
     * Text field drawn through the screen's helpers; the cursor is drawn separately by
     * {@link #drawCursor()} so it ends up on top.
     */
    private final class SearchField extends GuiTextField {

        private int blink;
        /** Inputs of the last {@link #measure} call, so it only reruns when they change. */
        private String measuredText;
        private int measuredScroll = -1,
            measuredCursor = -1,
            measuredSelection = -1;
        private String shown;
        private int cursor, selection;
        private boolean cursorShown;
        private int prefixW, selectionW;
        private boolean cursorPending, cursorInsert;
        private int pendingX, pendingY;

        SearchField(int x, int y, int w, int h) {
            super(DebugOptionsScreen.this.field_146289_q, x, y, w, h);
        }

        @Override
        public void func_146178_a() {
            this.blink++;
        }

        @Override
        public void func_146195_b(boolean focused) {
            if (focused && !this.func_146206_l()) {
                // Focus restarts the caret visible.
                this.blink = 0;
            }
            super.func_146195_b(focused);
        }

        // Recomputes the visible text and the cursor/selection offsets for the current text,
        // scroll, cursor and selection.
        private void measure(String s) {
            this.measuredText = s;
            this.measuredScroll = this.field_146225_q;
            this.measuredCursor = this.func_146198_h();
            this.measuredSelection = this.func_146186_n();
            this.shown = DebugOptionsScreen.this.field_146289_q.func_78269_a(
                s.substring(this.field_146225_q),
                this.func_146200_o());
            this.cursor = this.measuredCursor - this.field_146225_q;
            // The selection end is capped at the visible text length, so a selection running past
            // the trimmed text is highlighted only up to the field edge.
            this.selection = Math.min(this.measuredSelection - this.field_146225_q, this.shown.length());
            // The caret counts as shown only when its offset falls inside the trimmed text,
            // including the position right after its last character.
            this.cursorShown = this.cursor >= 0 && this.cursor <= this.shown.length();
            this.prefixW = DebugOptionsScreen.this.field_146289_q
                .func_78256_a(this.cursorShown ? this.shown.substring(0, this.cursor) : this.shown);
            this.selectionW = DebugOptionsScreen.this.field_146289_q.func_78256_a(this.shown.substring(0, this.selection));
        }

        /**
         * Draws the border, background, selection and text like {@link GuiTextField#func_146194_f()};
         * the cursor is only recorded here and drawn by {@link #drawCursor()}.
         */
        @Override
        public void func_146194_f() {
            // Cleared first so that a hidden field never leaves a caret pending from an earlier
            // frame.
            this.cursorPending = false;
            if (!this.func_146176_q()) return;
            DebugOptionsScreen.this.rect(
                this.field_146209_f - 1,
                this.field_146210_g - 1,
                this.field_146209_f + this.field_146218_h + 1,
                this.field_146210_g + this.field_146219_i + 1,
                OUTLINE_COLOR);
            DebugOptionsScreen.this.rect(
                this.field_146209_f,
                this.field_146210_g,
                this.field_146209_f + this.field_146218_h,
                this.field_146210_g + this.field_146219_i,
                FIELD_BOX_COLOR);
            String s = this.func_146179_b();
            // Reference comparison on the text: a new String with equal content still triggers a
            // remeasure, which is harmless.
            if (s != this.measuredText || this.field_146225_q != this.measuredScroll
                || this.func_146198_h() != this.measuredCursor
                || this.func_146186_n() != this.measuredSelection) {
                this.measure(s);
            }
            int textX = this.field_146209_f + 4;
            int textY = this.field_146210_g + (this.field_146219_i - 8) / 2;
            int cursorX = this.shown.isEmpty() ? textX : textX + this.prefixW + 1;
            // Inside the text or at max length the caret is a thin line, otherwise an underscore.
            boolean insert = this.measuredCursor < s.length() || s.length() >= this.func_146208_g();
            // A caret outside the visible text is pinned to the matching field edge.
            cursorX = !this.cursorShown ? (this.cursor > 0 ? textX + this.field_146218_h : textX)
                : insert ? cursorX - 1
                : cursorX;
            if (this.selection != this.cursor) {
                int right = this.field_146209_f + this.field_146218_h;
                int selectX = textX + this.selectionW - 1;
                DebugOptionsScreen.this.rect(
                    Math.min(Math.min(cursorX, selectX), right),
                    textY - 1,
                    Math.min(Math.max(cursorX, selectX), right),
                    textY + 1 + DebugOptionsScreen.this.field_146289_q.field_78288_b,
                    FIELD_SELECTION_COLOR);
            }
            if (!this.shown.isEmpty()) {
                DebugOptionsScreen.this.drawText(this.shown, textX, textY, FIELD_TEXT_COLOR);
            }
            // The caret blinks on a 12-tick cycle: visible while blink / 6 is even, so 6 ticks on
            // and 6 ticks off.
            this.cursorPending = this.func_146206_l() && this.blink / 6 % 2 == 0 && this.cursorShown;
            this.cursorInsert = insert;
            this.pendingX = cursorX;
            this.pendingY = textY;
        }

        /**
         * Draws the cursor recorded by the last {@link #func_146194_f()} call, if any.
         */
        void drawCursor() {
            if (!this.cursorPending) return;
            this.cursorPending = false;
            if (this.cursorInsert) {
                DebugOptionsScreen.this.rect(
                    this.pendingX,
                    this.pendingY - 1,
                    this.pendingX + 1,
                    this.pendingY + 1 + DebugOptionsScreen.this.field_146289_q.field_78288_b,
                    FIELD_CURSOR_COLOR);
            } else {
                DebugOptionsScreen.this.drawText("_", this.pendingX, this.pendingY, FIELD_TEXT_COLOR);
            }
        }
    }

    private static final class Row {

        final RowKind kind;
        final DebugEntryDef def;
        final String plain;
        final String normalText;
        final List<String> normalTooltip;
        final Button[] buttons;
        /** Current draw text: the normal text, or the plain name struck through when failed. */
        String text;
        int textW;
        /** Current tooltip: the normal one, or the failed message when failed; may be null. */
        List<String> tooltip;
        /** Value shown by scale and panel rows; null for entries. */
        String value;
        int valueW;
        /** Name color: 0xFFFFFF normally, 0xFF5555 when failed. */
        int color = NORMAL_COLOR;
        boolean failed;

        Row(RowKind kind, DebugEntryDef def, String plain, String text, List<String> tooltip, Button[] buttons) {
            this.kind = kind;
            this.def = def;
            this.plain = plain;
            this.normalText = this.text = text;
            this.normalTooltip = this.tooltip = tooltip;
            this.buttons = buttons;
        }
    }

    private String title;
    private String searchPlaceholder;
    /** Width of "_", by which the placeholder is shifted right. */
    private int cursorW;
    private List<String> failedTooltip;

    /**
     * Wrapped header notice below the title bar (a warning in grouped mode, a notice otherwise)
     * and the x position of each line; see {@link #layoutView}.
     */
    private List<String> headerLines;
    private int[] headerLineX;
    private int headerColor;
    private int titleX, listX, listW, nameX, nameMaxW, buttonsX, viewTop, viewH;
    private int footerTop;

    private static final int NORMAL_COLOR = 0xFFFFFF;
    private static final int WARNING_COLOR = 0xFF5555;
    private static final int INACTIVE_COLOR = 0x909090;
    private static final int NOTICE_COLOR = 0xFFFF55;
    private static final int DISABLED_COLOR = 0x505050;

    // Button fills (0xAARRGGBB): normal and hovered/selected.
    private static final int BUTTON_COLOR = 0x90505050, BUTTON_LIT_COLOR = 0x90303030;
    /** Selected button outline, search field border and idle scrollbar thumb. */
    private static final int OUTLINE_COLOR = 0xFFA0A0A0;
    private static final int PLACEHOLDER_COLOR = 0x707070;

    // Search field: black box, light text, caret and selection highlight.
    private static final int FIELD_BOX_COLOR = 0xFF000000, FIELD_TEXT_COLOR = 0xE0E0E0,
                             FIELD_CURSOR_COLOR = 0xFFD0D0D0, FIELD_SELECTION_COLOR = 0xFF0000FF;

    private static final int TOOLTIP_BACKGROUND = 0xF0100010;
    private static final int TOOLTIP_BORDER = 0x505000FF;
    private static final int TOOLTIP_TEXT_COLOR = 0xFFFFFFFF;

    private final ArrayList<Row> rows = new ArrayList<>();

    /** Scratch for the in-progress category's third-party group; cleared every category. */
    private final ArrayList<DebugEntryDef> thirdParty = new ArrayList<>();

    /** Scratch for the Panels block, like {@link #thirdParty} (cleared after use). */
    private final ArrayList<DebugGroup> panels = new ArrayList<>();
    private final Button[] profileButtons = new Button[DebugScreenProfile.VALUES.length];
    private Button doneButton;

    /** Null when the font renderer does not support batching; drawing then uses vanilla calls. */
    private FontRendererAccessor fontAccessor;
    private BatchingFontRenderer batcher;
    private DebugText.Batched painter;

    private int scaleMax;

    /** Tooltip whose width was last measured, so the width is only measured once per tooltip. */
    private List<String> measuredTooltip;
    private int measuredTooltipW;

    private String search = "";

    private int scrollRow;
    private int visibleRows;
    private boolean dragging;

    private int dragOffset;
    /** The grouping mode the rows were built for, so a change rebuilds them. */
    private boolean grouped;

    private long lastVersion;
    private boolean configDirty;
    private SearchField searchField;

    public static void open(final Minecraft mc) {
        // The screen needs DebugScreen.ENTRIES; without it, the screen is not opened.
        if (DebugScreen.ENTRIES == null) return;

        mc.func_147108_a(new DebugOptionsScreen());
    }

    @Override
    public void func_73866_w_() {
        // This is checked again on init, closing the screen if the entries are missing, since
        // nearly every later step reads them.
        if (DebugScreen.ENTRIES == null) {
            this.field_146297_k.func_147108_a(null);
            return;
        }
        Keyboard.enableRepeatEvents(true); // key repeat for the search field
        this.dragging = false;
        if (this.field_146289_q instanceof FontRendererAccessor accessor) {
            this.fontAccessor = accessor;
            this.batcher = accessor.angelica$getBatcher();
            this.painter = new DebugText.Batched(this.field_146289_q, this.batcher);
        } else {
            this.fontAccessor = null;
            this.batcher = null;
            this.painter = null;
        }
        this.measuredTooltip = null;
        this.title = translate("angelica.debug.options.title");
        this.searchPlaceholder = translate("angelica.debug.options.search");
        this.failedTooltip = wrap(translate("angelica.debug.options.failed.tooltip"));
        // Largest text scale the Text size row offers for the current display.
        boolean even = DebugGuiScale.evenForUnicode(this.field_146297_k);
        int gameScale =
            new ScaledResolution(this.field_146297_k, this.field_146297_k.field_71443_c, this.field_146297_k.field_71440_d).func_78325_e();
        this.scaleMax = DebugGuiScale.offeredMax(
            DebugGuiScale.maxScale(this.field_146297_k.field_71443_c, this.field_146297_k.field_71440_d, even),
            gameScale);
        // The list is capped at LIST_MAX_W and keeps a 10 px margin on each side of narrow
        // screens.
        this.listW = Math.min(LIST_MAX_W, this.field_146294_l - 20);
        this.listX = (this.field_146294_l - this.listW) / 2;
        // Fixed name/button columns: the search cannot reflow rows horizontally.
        this.nameX = this.listX + 4;
        // The button column is right-aligned inside the list, leaving room for the scrollbar and a
        // 4 px margin; names get whatever width remains to its left.
        this.buttonsX = this.listX + this.listW - SCROLLBAR_W - 4 - ROW_BUTTONS_W;
        this.nameMaxW = this.buttonsX - 4 - this.nameX;
        int titleW = this.field_146289_q.func_78256_a(this.title);
        this.titleX = (this.field_146294_l - titleW) / 2;
        // The search field sits right of the title.
        int searchX = this.titleX + titleW + 8;
        this.searchField = new SearchField(
            searchX,
            6,
            Math.max(40, Math.min(120, this.field_146294_l - searchX - 8)),
            ROW_H - 2);
        // The search field accepts at most 32 characters.
        this.searchField.func_146203_f(32);
        this.searchField.func_146180_a(this.search);
        this.searchField.func_146195_b(true);
        this.cursorW = this.field_146289_q.func_78256_a("_");
        // Trim the placeholder so it fits behind the cursor offset.
        this.searchPlaceholder = this.field_146289_q.func_78269_a(
            this.searchPlaceholder,
            this.searchField.func_146200_o() - this.cursorW);
        // Order matters: layoutView reads footerTop, which initFooter sets, and buildRows needs
        // the grouping mode and viewport that layoutView sets.
        initFooter();
        layoutView();
        buildRows();
    }

    /**
     * Lays out the profile buttons and Done as one centred row along the bottom.
     */
    private void initFooter() {
        int count = this.profileButtons.length + 1;
        // The buttons share the screen width minus a 4 px margin per side and the gaps, capped at
        // FOOTER_W each.
        int buttonW = Math.min(FOOTER_W, (this.field_146294_l - 8 - (count - 1) * FOOTER_GAP) / count);
        int rowW = count * buttonW + (count - 1) * FOOTER_GAP;
        int left = (this.field_146294_l - rowW) / 2;
        this.footerTop = this.field_146295_m - 6 - FOOTER_H;
        for (int i = 0; i < this.profileButtons.length; i++) {
            Button button = new Button(i, buttonW, FOOTER_H, translate(DebugScreenProfile.VALUES[i].translationKey));
            button.x = left + i * (buttonW + FOOTER_GAP);
            button.y = this.footerTop;
            this.profileButtons[i] = button;
        }
        this.doneButton = new Button(this.profileButtons.length, buttonW, FOOTER_H, translate("gui.done"));
        this.doneButton.x = left + this.profileButtons.length * (buttonW + FOOTER_GAP);
        this.doneButton.y = this.footerTop;
    }

    /**
     * Lays out the header notice and the list viewport for the current grouping mode: a
     * warning ({@link #WARNING_COLOR}) in grouped mode, a notice ({@link #NOTICE_COLOR}) otherwise.
     */
    private void layoutView() {
        this.grouped = DebugScreen.isGroupedActive();
        String banner = translate(this.grouped ? "angelica.debug.options.warning" : "angelica.debug.options.flat_notice");
        this.headerLines = this.field_146289_q.func_78271_c(banner, Math.min(this.field_146294_l - 20, 400));
        this.headerLineX = new int[this.headerLines.size()];
        for (int i = 0; i < this.headerLineX.length; i++) this.headerLineX[i] =
            this.field_146294_l / 2 - this.field_146289_q.func_78256_a(this.headerLines.get(i)) / 2;
        this.headerColor = this.grouped ? WARNING_COLOR : NOTICE_COLOR;
        // The list starts below the title bar and the wrapped notice lines, plus 2 px.
        this.viewTop = HEADER_H + this.headerLines.size() * HEADER_LINE_H + 2;
        // At least one row is always visible, even when the header and footer leave no room.
        this.visibleRows = Math.max(1, (this.footerTop - 6 - this.viewTop) / ROW_H);
        this.viewH = this.visibleRows * ROW_H;
    }

    /**
     * Wraps tooltip text to {@link #TOOLTIP_WRAP_W}.
     */
    private List<String> wrap(String text) {
        return this.field_146289_q.func_78271_c(text, TOOLTIP_WRAP_W);
    }

    private static boolean isBuiltin(String namespace) {
        return "minecraft".equals(namespace) || "forge".equals(namespace) || "angelica".equals(namespace);
    }

    /** A centred, bold and underlined header row. */
    private Row headerRow(String categoryKey) {
        Row header = new Row(
            RowKind.HEADER,
            null,
            null,
            joinHeader(EnumChatFormatting.BOLD.toString(), EnumChatFormatting.UNDERLINE.toString(), translate(categoryKey)),
            null,
            null);
        header.textW = this.field_146289_q.func_78256_a(header.text);
        return header;
    }

    /**
     * Rebuilds the rows: per category a header, the builtin entries, then the third-party
     * entries sorted by id; grouped mode adds the Layout and Panels blocks. Only rows matching
     * the search are added, and blocks left empty get no header.
     */
    private void buildRows() {
        this.rows.clear();
        // The query is lower-cased with Locale.ROOT, so matching does not depend on the player's
        // locale. Ids and paths are compared as they stand, without lower-casing.
        String query = this.search.toLowerCase(Locale.ROOT);
        DebugRegistry registry = DebugRegistry.MAIN;
        for (DebugEntryCategory category : DebugEntryCategory.values()) {
            int categoryStart = this.rows.size();
            this.thirdParty.clear();
            for (int i = 0, n = registry.entryCount(); i < n; i++) {
                DebugEntryDef def = registry.entryAt(i);
                if (def.category != category) continue;
                // Flat mode hides screen-text entries except those with a flat representation.
                if (!this.grouped && category == DebugEntryCategory.SCREEN_TEXT && !def.flat) continue;
                // The 3D crosshair row exists only with the modernized F3 screen.
                if (def == DebugScreenEntries.THREE_DIMENSIONAL_CROSSHAIR && !AngelicaConfig.modernizeF3Screen) continue;
                boolean builtin = isBuiltin(def.namespace);
                if (!query.isEmpty()) {
                    // Builtin entries are searched by path, since their namespace is implied;
                    // third-party entries are searched by their full id, so the namespace can be
                    // typed too.
                    String haystack = builtin ? def.path : def.id;
                    boolean namedMatch = def.name != null && translate(def.name).toLowerCase(Locale.ROOT).contains(query);
                    if (!haystack.contains(query) && !namedMatch) continue;
                }
                // Builtins keep registry order; third-party entries follow, sorted by id.
                if (builtin) this.rows.add(entryRow(def, false));
                else this.thirdParty.add(def);
            }
            this.thirdParty.sort(BY_ID);
            for (int i = 0, n = this.thirdParty.size(); i < n; i++) {
                this.rows.add(entryRow(this.thirdParty.get(i), true));
            }
            // Empty categories get no header.
            if (this.rows.size() > categoryStart) {
                // Inserting at categoryStart puts the header above the rows just added; when
                // nothing was added the category gets no header.
                this.rows.add(categoryStart, headerRow(category.translationKey));
            }
        }
        if (this.grouped) {
            int layoutStart = this.rows.size();
            addLayoutRow(
                RowKind.SCALE,
                translate("angelica.debug.options.text_size"),
                wrap(translate("angelica.debug.options.text_size.tooltip")),
                "<",
                ">",
                query);
            if (this.rows.size() > layoutStart) {
                this.rows.add(layoutStart, headerRow("angelica.debug.options.category.layout"));
            }
            addPanelRows(registry, query);
        }
        this.thirdParty.clear(); // drop the def refs
        refreshStates();
        // Rebuilding can shrink the list, so the old scroll is clamped again here. This also
        // positions the buttons of the rows now visible.
        scrollTo(this.scrollRow); // clamp the scroll and place the visible buttons
    }

    /**
     * Adds a row showing a value between decrease/increase arrow buttons, if its label matches
     * the query.
     */
    private void addLayoutRow(RowKind kind, String label, List<String> tooltip, String decrease, String increase, String query) {
        if (!query.isEmpty() && !label.toLowerCase(Locale.ROOT).contains(query)) return;
        String text = this.field_146289_q.func_78269_a(label, this.nameMaxW);
        // An explicit tooltip wins. Otherwise the full label is shown only when it had to be
        // trimmed.
        List<String> mouseHelp = tooltip != null ? tooltip : (text.equals(label) ? null : wrap(label));
        Button[] arrows = {new Button(0, ARROW_W, ROW_BUTTON_H, decrease), new Button(1, ARROW_W, ROW_BUTTON_H, increase)};
        Row row = new Row(kind, null, label, text, mouseHelp, arrows);
        refreshLayoutValue(row);
        this.rows.add(row);
    }

    /**
     * Adds the registered panels matching the query, sorted by id, under a Panels header.
     */
    private void addPanelRows(DebugRegistry registry, String query) {
        // All groups are collected, sorted by id, and filtered. Matching is against the raw id or
        // the lower-cased title.
        for (int i = 0, n = registry.groupCount(); i < n; i++) this.panels.add(registry.groupAt(i));
        this.panels.sort(GROUPS_BY_ID);
        int panelStart = this.rows.size();
        for (int i = 0, n = this.panels.size(); i < n; i++) {
            DebugGroup group = this.panels.get(i);
            // Untitled panels show their id.
            String title = group.hasTitle() ? translate(group.titleKey) : group.id;
            if (!query.isEmpty() && !group.id.contains(query) && !title.toLowerCase(Locale.ROOT).contains(query)) continue;
            List<String> tooltip = wrap(StatCollector.func_74837_a("angelica.debug.options.panels.tooltip", group.id));
            Row row = new Row(RowKind.PANEL, null, title, this.field_146289_q.func_78269_a(title, this.nameMaxW), tooltip, null);
            row.value = this.field_146289_q.func_78269_a(group.id, ROW_BUTTONS_W);
            row.valueW = this.field_146289_q.func_78256_a(row.value);
            this.rows.add(row);
        }
        this.panels.clear(); // drop the group refs, like thirdParty
        if (this.rows.size() > panelStart) {
            this.rows.add(panelStart, headerRow("angelica.debug.options.category.panels"));
        }
    }

    /**
     * One {@link RowKind#ENTRY} row; the caller files it into a category's builtin
     * block ({@code external == false}) or its contiguous third-party block.
     */
    private Row entryRow(DebugEntryDef def, boolean external) {
        boolean named = def.name != null;
        String label = named ? translate(def.name) : (external ? def.id : def.path);
        String text = this.field_146289_q.func_78269_a(label, this.nameMaxW);
        String drawText;
        if (!external || named) {
            drawText = text;
        } else {
            // Grey out the "namespace:" prefix of the trimmed text.
            int split = Math.min(text.length(), def.namespace.length() + 1);
            drawText = joinEntry(
                EnumChatFormatting.GRAY.toString(),
                text.substring(0, split),
                EnumChatFormatting.WHITE.toString(),
                text.substring(split));
        }
        String helpKey = named ? tooltipKey(def.name) : null;
        List<String> tooltip;
        // Help text is used only when the key has a translation; the entry id follows it in dark
        // grey.
        if (helpKey != null && StatCollector.func_94522_b(helpKey)) {
            List<String> lines = new ArrayList<>(wrap(translate(helpKey)));
            lines.addAll(wrap(prefixed(EnumChatFormatting.DARK_GRAY.toString(), def.id)));
            tooltip = lines;
        } else {
            // Without help text, the id is shown as a tooltip for named rows or trimmed labels.
            tooltip = named || !text.equals(label) ? wrap(def.id) : null;
        }
        // The Always button is only offered where the entry supports it.
        Button[] buttons = new Button[def.supportsAlways && (this.grouped || def.category == DebugEntryCategory.RENDERER) ? CHOICES.length : CHOICES.length - 1];
        for (int i = 0; i < buttons.length; i++) buttons[i] = new Button(i, ROW_BUTTON_W, ROW_BUTTON_H, translate(CHOICES[i].labelKey()));
        return new Row(RowKind.ENTRY, def, text, drawText, tooltip, buttons);
    }

    /**
     * Syncs the entry rows (failed state and selected status) and the profile buttons with
     * {@link DebugScreen#ENTRIES}.
     */
    private void refreshStates() {
        DebugScreenEntryList entries = DebugScreen.ENTRIES;
        this.lastVersion = entries.version();
        for (int rowIndex = 0, n = this.rows.size(); rowIndex < n; rowIndex++) {
            Row row = this.rows.get(rowIndex);
            if (row.kind != RowKind.ENTRY) continue;
            boolean failed = row.def.isFailed();
            // The restyle only swaps between stored values, so an entry that stays failed costs
            // nothing each refresh.
            if (failed != row.failed) { // only restyle when the failed state changes
                row.failed = failed;
                if (failed) {
                    row.text = prefixed(EnumChatFormatting.STRIKETHROUGH.toString(), row.plain);
                    row.tooltip = this.failedTooltip;
                    row.color = WARNING_COLOR;
                } else {
                    row.text = row.normalText;
                    row.tooltip = row.normalTooltip;
                    row.color = NORMAL_COLOR;
                }
            }
            // Rows without an Always button show Always as Overlay.
            DebugScreenEntryStatus effective = entries.effectiveStatus(row.def);
            DebugScreenEntryStatus stored = entries.getStatus(row.def);
            // Example: an entry stored as ALWAYS_ON on a row with only 2 buttons displays
            // IN_OVERLAY, because there is no Always button to select.
            DebugScreenEntryStatus displayed = effective == DebugScreenEntryStatus.ALWAYS_ON && row.buttons.length < CHOICES.length ? DebugScreenEntryStatus.IN_OVERLAY : effective;
            for (Button button : row.buttons) {
                Choice choice = CHOICES[button.id];
                // Every button on a failed row is disabled. Its draw color turns DISABLED_COLOR
                // and clicks are ignored.
                button.enabled = !failed;
                // A button accepts a click unless its choice is both displayed and stored; a row
                // whose stored Always is shown as Overlay therefore keeps Overlay clickable.
                button.setSelected(choice.status == displayed, choice.status != displayed || choice.status != stored, choice.activeColor);
            }
        }
        for (int i = 0; i < this.profileButtons.length; i++) {
            boolean using = entries.isUsingProfile(DebugScreenProfile.VALUES[i]);
            // The profile in use is selected and not pressable, so clicking it again does nothing.
            this.profileButtons[i].setSelected(using, !using, NORMAL_COLOR);
        }
    }

    /**
     * Updates the value shown by a layout row. For the text size, -1 (or less) matches the game
     * scale and 0 is automatic; the stored value is clamped to {@link #scaleMax}.
     */
    private void refreshLayoutValue(Row row) {
        switch (row.kind) {
            case SCALE -> {
                // Clamped so a stored value above what the display offers shows the current
                // maximum.
                int scale = Math.min(AngelicaConfig.debugGuiScale, this.scaleMax);
                row.value = scale <= DebugGuiScale.UNCHANGED ? translate("angelica.debug.options.text_size.match")
                    : scale == DebugGuiScale.AUTO ? translate("angelica.debug.options.text_size.auto") : Integer.toString(scale);
            }
            default -> {}
        }
        if (row.value != null) row.valueW = this.field_146289_q.func_78256_a(row.value);
    }

    /** Steps a layout value one unit in {@code direction}, wrapping around at either end. */
    private void stepLayout(Row row, int direction) {
        switch (row.kind) {
            case SCALE -> {
                // The stored value is first clamped into [-1, scaleMax] and then stepped. Example
                // with scaleMax 4: from 4, +1 wraps to -1; from -1, -1 wraps to 4.
                int cycled = Math.max(DebugGuiScale.UNCHANGED, Math.min(AngelicaConfig.debugGuiScale, this.scaleMax)) + direction;
                if (cycled > this.scaleMax) cycled = DebugGuiScale.UNCHANGED;
                else if (cycled < DebugGuiScale.UNCHANGED) cycled = this.scaleMax;
                AngelicaConfig.debugGuiScale = cycled;
            }
            default -> {}
        }
        // The config is saved on close rather than after every click.
        this.configDirty = true; // saved when the screen closes
        refreshLayoutValue(row);
    }

    private int maxScroll() {
        return Math.max(0, this.rows.size() - this.visibleRows);
    }

    /** End (exclusive) of the visible rows. */
    private int shownEnd() {
        return Math.min(this.rows.size(), this.scrollRow + this.visibleRows);
    }

    private void scrollTo(int row) {
        // maxScroll is at least 0, so an empty list always scrolls to row 0.
        this.scrollRow = Math.max(0, Math.min(row, maxScroll()));
        // Only visible rows get button positions. Off-screen rows keep stale coordinates, and
        // clicks are only hit-tested over the visible range.
        for (int i = this.scrollRow, n = shownEnd(); i < n; i++) {
            Row shown = this.rows.get(i);
            if (shown.buttons == null) continue;
            int buttonY = this.viewTop + (i - this.scrollRow) * ROW_H + (ROW_H - ROW_BUTTON_H) / 2;
            if (shown.kind == RowKind.ENTRY) {
                for (Button button : shown.buttons) {
                    button.x = this.buttonsX + button.id * (ROW_BUTTON_W + ROW_BUTTON_GAP);
                    button.y = buttonY;
                }
            } else {
                shown.buttons[0].x = this.buttonsX;
                shown.buttons[0].y = buttonY;
                shown.buttons[1].x = this.buttonsX + ROW_BUTTONS_W - ARROW_W;
                shown.buttons[1].y = buttonY;
            }
        }
    }

    private int thumbHeight() {
        // This divides by rows.size(). Callers only reach it when maxScroll() > 0, which means at
        // least one row exists.
        return Math.max(SCROLLBAR_MIN_THUMB, this.viewH * this.visibleRows / this.rows.size());
    }

    /** Scrolls so the thumb follows the mouse at the grabbed offset, rounding to the nearest row. */
    private void dragTo(int mouseY) {
        int maxScroll = maxScroll();
        if (maxScroll == 0) return;
        int range = this.viewH - thumbHeight();
        // This guard covers a thumb that fills the track, which would otherwise cause a division
        // by zero.
        if (range <= 0) return;
        // Adding range / 2 rounds to the nearest row. Example: range 100, maxScroll 10, mouse 55
        // px into the track gives (550 + 50) / 100 = row 6.
        scrollTo(((mouseY - this.dragOffset - this.viewTop) * maxScroll + range / 2) / range);
    }

    private static String translate(String key) {
        return StatCollector.func_74838_a(key);
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) {
        // Arrows / PgUp / PgDn scroll; Home/End fall through to the search box.
        int scroll = 0;
        // Paging moves one row fewer than a full page so the previous edge row stays in view. It
        // is at least 1, so paging still moves when only one row is visible.
        int page = Math.max(1, this.visibleRows - 1);
        switch (keyCode) {
            case Keyboard.KEY_UP -> scroll = -1;
            case Keyboard.KEY_DOWN -> scroll = 1;
            case Keyboard.KEY_PRIOR -> scroll = -page;
            case Keyboard.KEY_NEXT -> scroll = page;
        }
        if (scroll != 0) {
            scrollTo(this.scrollRow + scroll);
            return;
        }
        // The search box is always focused; it gets every other key first.
        if (this.searchField.func_146201_a(typedChar, keyCode)) {
            String text = this.searchField.func_146179_b();
            if (!text.equals(this.search)) {
                this.search = text;
                // A changed query resets the scroll to the top before the rows are rebuilt.
                this.scrollRow = 0;
                buildRows();
            }
            return;
        }
        super.func_73869_a(typedChar, keyCode);
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) {
        // The search box keeps focus whatever was clicked.
        this.searchField.func_146192_a(mouseX, mouseY, mouseButton);
        this.searchField.func_146195_b(true);
        if (mouseButton != 0) return;
        if (this.doneButton.pressed(mouseX, mouseY)) {
            playPressSound();
            // Closing goes through func_147108_a(null), which runs func_146281_b and saves a dirty
            // config.
            this.field_146297_k.func_147108_a(null);
            return;
        }
        for (Button button : this.profileButtons) {
            if (button.pressed(mouseX, mouseY)) {
                playPressSound();
                DebugScreen.ENTRIES.loadProfile(DebugScreenProfile.VALUES[button.id]);
                // Profile loads are saved right away, unlike layout changes, which are deferred
                // until the screen closes.
                DebugScreen.ENTRIES.save();
                refreshStates();
                return;
            }
        }
        int barX = this.listX + this.listW - SCROLLBAR_W;
        if (mouseX >= barX && mouseX < barX + SCROLLBAR_W && mouseY >= this.viewTop && mouseY < this.viewTop + this.viewH) {
            int maxScroll = maxScroll();
            if (maxScroll == 0) return;
            int thumbH = thumbHeight();
            // The thumb's top moves linearly from viewTop at row 0 to viewTop + viewH - thumbH at
            // maxScroll.
            int thumbY = this.viewTop + (this.viewH - thumbH) * this.scrollRow / maxScroll;
            this.dragging = true;
            if (mouseY >= thumbY && mouseY < thumbY + thumbH) {
                this.dragOffset = mouseY - thumbY;
            } else {
                // Track click: centre the thumb on the mouse.
                this.dragOffset = thumbH / 2;
                dragTo(mouseY);
            }
            return;
        }
        for (int i = this.scrollRow, n = shownEnd(); i < n; i++) {
            Row row = this.rows.get(i);
            if (row.buttons == null) continue;
            for (Button button : row.buttons) {
                if (button.pressed(mouseX, mouseY)) {
                    playPressSound();
                    if (row.kind == RowKind.ENTRY) {
                        // Changing a status calls refreshStates right away so the selection moves
                        // without waiting for the tick's version check.
                        DebugScreen.ENTRIES.setStatus(row.def, CHOICES[button.id].status);
                        refreshStates();
                    } else {
                        // Button 0 decreases, button 1 increases.
                        stepLayout(row, button.id == 0 ? -1 : 1);
                    }
                    return;
                }
            }
        }
    }

    @Override
    protected void func_146273_a(int mouseX, int mouseY, int clickedMouseButton, long timeSinceLastClick) {
        // Follow the thumb while the left button is held.
        if (this.dragging && clickedMouseButton == 0) dragTo(mouseY);
    }

    @Override
    protected void func_146286_b(int mouseX, int mouseY, int state) {
        // Only releasing the left button ends a drag.
        if (state == 0) this.dragging = false;
        super.func_146286_b(mouseX, mouseY, state);
    }

    @Override
    public void func_146274_d() {
        super.func_146274_d();
        int scroll = Mouse.getEventDWheel();
        // The wheel direction is inverted, so scrolling up moves toward earlier rows, and each
        // notch moves WHEEL_ROWS rows whatever its magnitude.
        if (scroll != 0) scrollTo(this.scrollRow - Integer.signum(scroll) * WHEEL_ROWS);
    }

    @Override
    public void func_73876_c() {
        this.searchField.func_146178_a();
        // A grouping mode change rebuilds the header and rows; otherwise only refresh the
        // states when the entries changed.
        if (DebugScreen.isGroupedActive() != this.grouped) {
            layoutView();
            buildRows();
        } else if (DebugScreen.ENTRIES.version() != this.lastVersion) {
            refreshStates();
        }
    }

    @Override
    public void func_146281_b() {
        Keyboard.enableRepeatEvents(false);
        // Save the config once on close rather than on every click.
        if (this.configDirty) {
            this.configDirty = false;
            ConfigurationManager.save(AngelicaConfig.class);
        }
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    private void playPressSound() {
        this.field_146297_k.func_147118_V().func_147682_a(PositionedSoundRecord.func_147674_a(BUTTON_PRESS, 1.0F));
    }

    /**
     * Draws a filled rect, batched when available.
     */
    private void rect(int x1, int y1, int x2, int y2, int argb) {
        if (this.painter != null) this.painter.rect(x1, y1, x2, y2, argb);
        else Gui.func_73734_a(x1, y1, x2, y2, argb);
    }

    private void drawText(String text, int x, int y, int color) {
        if (this.fontAccessor != null) this.fontAccessor.angelica$drawStringBatched(text, x, y, color, true);
        else this.field_146289_q.func_78261_a(text, x, y, color);
    }

    /**
     * Starts a batch of text and rects; {@link #endLayer()} flushes it.
     */
    private void beginLayer() {
        if (this.painter == null) return;
        // The color is reset to opaque white before each batch, because batched text is tinted by
        // the current GL color.
        GLSMCurrentAttribs.glColor4f(1, 1, 1, 1); // batched text is tinted by the current color
        this.batcher.beginBatch();
        this.painter.beginRects();
    }

    private void endLayer() {
        if (this.painter == null) return;
        // endBatch runs in a finally block so the batcher is closed even if flushing the rects
        // throws.
        try {
            this.painter.endRects();
        } finally {
            this.batcher.endBatch();
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        // Contents first; the cursor and tooltip go into a second batch so they draw on top.
        List<String> tooltip;
        try {
            beginLayer();
            tooltip = drawContents(mouseX, mouseY);
        } finally {
            endLayer();
        }
        // The second batch is skipped when there is neither a tooltip nor a pending caret to draw.
        if (tooltip == null && !this.searchField.cursorPending) return;
        try {
            beginLayer();
            this.searchField.drawCursor();
            if (tooltip != null) drawTooltip(tooltip, mouseX, mouseY);
        } finally {
            endLayer();
        }
    }

    /** Draws title, header, search field, rows, scrollbar and footer; returns the hovered row's tooltip or null. */
    private List<String> drawContents(int mouseX, int mouseY) {
        // Header and footer backdrops, then the list background.
        rect(0, 0, this.field_146294_l, this.viewTop, 0x60000000);
        rect(0, this.footerTop - 4, this.field_146294_l, this.field_146295_m, 0x60000000);
        rect(this.listX, this.viewTop, this.listX + this.listW, this.viewTop + this.viewH, 0x40000000);
        drawText(this.title, this.titleX, 11, NORMAL_COLOR);
        for (int i = 0; i < this.headerLineX.length; i++) drawText(
            this.headerLines.get(i),
            this.headerLineX[i],
            HEADER_H + i * HEADER_LINE_H,
            this.headerColor);
        this.searchField.func_146194_f();
        // The placeholder starts where text after the "_" cursor would.
        if (this.search.isEmpty()) drawText(
            this.searchPlaceholder,
            this.searchField.field_146209_f + 4 + this.cursorW,
            this.searchField.field_146210_g + (ROW_H - 2 - 8) / 2,
            PLACEHOLDER_COLOR);

        List<String> tooltip = null;
        for (int i = this.scrollRow, n = shownEnd(); i < n; i++) {
            Row row = this.rows.get(i);
            int rowY = this.viewTop + (i - this.scrollRow) * ROW_H;
            if (row.kind == RowKind.HEADER) {
                drawText(row.text, this.listX + this.listW / 2 - row.textW / 2, rowY + (ROW_H - 8) / 2, NORMAL_COLOR);
                continue;
            }
            drawText(row.text, this.nameX, rowY + (ROW_H - 8) / 2, row.color);
            if (row.kind == RowKind.PANEL) {
                // Panel id, right-aligned in the button column.
                drawText(
                    row.value,
                    this.buttonsX + ROW_BUTTONS_W - row.valueW,
                    rowY + (ROW_H - 8) / 2,
                    INACTIVE_COLOR);
            } else {
                if (row.value != null) drawText(
                    row.value,
                    this.buttonsX + ROW_BUTTONS_W / 2 - row.valueW / 2,
                    rowY + (ROW_H - 8) / 2,
                    NORMAL_COLOR);
                for (Button button : row.buttons) {
                    // Each button highlights only while the mouse is over it.
                    button.draw(button.contains(mouseX, mouseY));
                }
            }
            // The hover area ends at the buttons, or spans the button column for rows without any.
            int hoverableEnd = row.buttons == null ? this.buttonsX + ROW_BUTTONS_W : this.buttonsX;
            if (row.tooltip != null
                && mouseX >= this.nameX
                && mouseX < hoverableEnd
                && mouseY >= rowY
                && mouseY < rowY + ROW_H) tooltip = row.tooltip;
        }

        if (maxScroll() > 0) {
            int thumbH = thumbHeight();
            int thumbY = this.viewTop + (this.viewH - thumbH) * this.scrollRow / maxScroll();
            int barX = this.listX + this.listW - SCROLLBAR_W;
            rect(barX, this.viewTop, barX + SCROLLBAR_W, this.viewTop + this.viewH, 0x60000000);
            // The thumb turns white while it is being dragged.
            rect(barX, thumbY, barX + SCROLLBAR_W, thumbY + thumbH, this.dragging ? 0xFFFFFFFF : OUTLINE_COLOR);
        }

        for (Button button : this.profileButtons) button.draw(button.contains(mouseX, mouseY));
        this.doneButton.draw(this.doneButton.contains(mouseX, mouseY));
        return tooltip;
    }

    /**
     * Draws a vanilla-style tooltip next to the mouse, kept on screen.
     */
    private void drawTooltip(final List<String> snapshotTooltip, final int x, final int y) {
        // Measured widths are cached by list identity, which works because row tooltips are fixed
        // list instances reused from frame to frame.
        if (snapshotTooltip != this.measuredTooltip) {
            int width = 0;
            for (int i = 0, n = snapshotTooltip.size(); i < n; i++)
                width = Math.max(width, this.field_146289_q.func_78256_a(snapshotTooltip.get(i)));
            this.measuredTooltip = snapshotTooltip;
            this.measuredTooltipW = width;
        }
        final int width = this.measuredTooltipW;
        // A single line is 8 px tall. Each further line adds HEADER_LINE_H, plus 2 px for the gap
        // below the first line. Example: 3 lines give 8 + 2 + 20 = 30.
        final int height = snapshotTooltip.size() > 1 ? 8 + 2 + (snapshotTooltip.size() - 1) * HEADER_LINE_H : 8;
        int textX = x + TOOLTIP_OFFSET;
        int textY = y - TOOLTIP_OFFSET;

        // Push to the opposite side when the tooltip would run off the screen.
        if (textX + width > this.field_146294_l) textX -= 28 + width;

        // Keep it inside the screen margins.
        textX = Math.max(4, textX);
        if (textY + height + 6 > this.field_146295_m) textY = this.field_146295_m - height - 6;
        // This is applied after the bottom clamp, so on a screen shorter than the tooltip the top
        // edge wins.
        textY = Math.max(4, textY);

        rect(textX - 3, textY - 4, textX + width + 3, textY - 3, TOOLTIP_BACKGROUND);
        rect(textX - 3, textY + height + 3, textX + width + 3, textY + height + 4, TOOLTIP_BACKGROUND);
        rect(textX - 3, textY - 3, textX + width + 3, textY + height + 3, TOOLTIP_BACKGROUND);
        rect(textX - 4, textY - 3, textX - 3, textY + height + 3, TOOLTIP_BACKGROUND);
        rect(textX + width + 3, textY - 3, textX + width + 4, textY + height + 3, TOOLTIP_BACKGROUND);
        rect(textX - 3, textY - 2, textX - 2, textY + height + 2, TOOLTIP_BORDER);
        rect(textX + width + 2, textY - 2, textX + width + 3, textY + height + 2, TOOLTIP_BORDER);
        rect(textX - 3, textY - 3, textX + width + 3, textY - 2, TOOLTIP_BORDER);
        rect(textX - 3, textY + height + 2, textX + width + 3, textY + height + 3, TOOLTIP_BORDER);

        for (int i = 0, n = snapshotTooltip.size(); i < n; i++) {
            drawText(snapshotTooltip.get(i), textX, textY, TOOLTIP_TEXT_COLOR);
            // The first line gets extra space below it.
            textY += i == 0 ? 12 : HEADER_LINE_H;
        }
    }

    /** Header text: bold and underline codes followed by the name. */
    private static String joinHeader(final String bold, final String underline, final String name) {
        return bold + underline + name;
    }

    /** Entry text with separately styled prefix and rest. */
    private static String joinEntry(final String prefixStyle, final String prefix, final String restStyle, final String rest) {
        return prefixStyle + prefix + restStyle + rest;
    }

    /** The help key of a translation key: the key with {@code .tooltip} appended. */
    private static String tooltipKey(final String translationKey) {
        return translationKey + ".tooltip";
    }

    /** A style code followed by text. */
    private static String prefixed(final String style, final String text) {
        return style + text;
    }

}
