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
 * The F3 options screen: per-entry visibility, the grouped layout's text size and panel list, and
 * the profile buttons in the footer.
 *
 * <p>Built-in entries are grouped by {@link DebugEntryCategory}; a category with no visible entry
 * is omitted. Third-party entries follow the built-ins of their category, sorted by id. On the
 * grouped layout a Layout category (text size) and a Panels category are added at the end.
 *
 * <p>When the font renderer supports it, everything is drawn with the batched renderer (see
 * {@link DebugText}).
 */
public class DebugOptionsScreen extends GuiScreen {

    /** Height of one list row. */
    private static final int ROW_H = 20;
    private static final int TOOLTIP_WRAP_W = 200;

    /** Width of one {@link DebugScreenEntryStatus} button. */
    private static final int ROW_BUTTON_W = 60;

    private static final int ROW_BUTTON_H = 16;
    private static final int ROW_BUTTON_GAP = 2;

    /** Width of each nudge button in the text-size row's button pair. */
    private static final int ARROW_W = 20;

    private static final int LIST_MAX_W = 350;
    private static final int SCROLLBAR_W = 6;
    private static final int SCROLLBAR_MIN_THUMB = 10;

    private static final int HEADER_H = 28;
    /** Height of one warning line under the title/search row. */
    private static final int HEADER_LINE_H = 10;

    private static final int FOOTER_W = 120;
    private static final int FOOTER_H = 20;
    private static final int FOOTER_GAP = 4;
    /** Rows moved per mouse wheel notch. */
    private static final int WHEEL_ROWS = 3;
    private static final int TOOLTIP_OFFSET = 12;

    /** Vanilla's button-press sound. */
    private static final ResourceLocation BUTTON_PRESS = new ResourceLocation("gui.button.press");

    private static final Comparator<DebugEntryDef> BY_ID = Comparator.comparing(d -> d.id);
    private static final Comparator<DebugGroup> GROUPS_BY_ID = Comparator.comparing(g -> g.id);

    private static final int NORMAL_COLOR = 0xFFFFFF;
    private static final int WARNING_COLOR = 0xFF5555;
    private static final int INACTIVE_COLOR = 0x909090;
    private static final int NOTICE_COLOR = 0xFFFF55;
    private static final int DISABLED_COLOR = 0x505050;
    private static final int BUTTON_COLOR = 0x90505050;
    private static final int BUTTON_LIT_COLOR = 0x90303030;
    private static final int OUTLINE_COLOR = 0xFFA0A0A0;
    private static final int PLACEHOLDER_COLOR = 0x707070;
    private static final int FIELD_BOX_COLOR = 0xFF000000;
    private static final int FIELD_TEXT_COLOR = 0xE0E0E0;
    private static final int FIELD_CURSOR_COLOR = 0xFFD0D0D0;
    private static final int FIELD_SELECTION_COLOR = 0xFF0000FF;
    private static final int TOOLTIP_BACKGROUND = 0xF0100010;
    private static final int TOOLTIP_BORDER = 0x505000FF;
    private static final int TOOLTIP_TEXT_COLOR = 0xFFFFFFFF;

    /** What a built row draws and what its press does. */
    private enum RowKind {
        /** A category label. */
        HEADER,
        /** An entry's label and its {@link DebugScreenEntryStatus} buttons. */
        ENTRY,
        /** The text-size row: its nudge buttons step the config, never the entry table. */
        SCALE,
        /** A grouped-layout panel: its caption and its id, without buttons. */
        PANEL
    }

    /** The {@link DebugScreenEntryStatus} buttons, in display order. */
    private record Choice(DebugScreenEntryStatus status, String labelKey, int activeColor) {}
    /**
     * The array index is each button's id, so this order sets the buttons' left-to-right
     * positions, and scrollTo and refreshStates look choices up by that id.
     */
    private static final Choice[] CHOICES = {
        new Choice(DebugScreenEntryStatus.NEVER, "options.off", NORMAL_COLOR),
        new Choice(DebugScreenEntryStatus.IN_OVERLAY, "angelica.debug.options.status.overlay", NOTICE_COLOR),
        new Choice(DebugScreenEntryStatus.ALWAYS_ON, "angelica.debug.options.status.always", 0xDF5050)
    };
    private static final int ROW_BUTTONS_W = ROW_BUTTON_W * CHOICES.length
        + ROW_BUTTON_GAP * (CHOICES.length - 1);

    /**
     * One button, drawn with plain rects: a translucent box, an outline on the selected button,
     * and the label centred in a color keyed to the state.
     */
    private final class Button {

        final int id;
        final int w, h;
        final String label;
        final int labelW;
        int x, y;
        boolean enabled = true;
        boolean selected;
        boolean pressable = true;
        int activeColor;

        Button(int id, int w, int h, String label) {
            this.id = id;
            this.w = w;
            this.h = h;
            this.label = label;
            // The label is measured once, since it never changes after construction.
            this.labelW = field_146289_q.func_78256_a(label);
        }

        /** Sets the selection state; written by {@link #refreshStates}. */
        void setSelected(boolean selected, boolean pressable, int activeColor) {
            this.selected = selected;
            this.pressable = pressable;
            this.activeColor = activeColor;
        }

        boolean contains(int mx, int my) {
            // Right and bottom edges are exclusive, matching the rects drawn in draw.
            return mx >= x && my >= y && mx < x + w && my < y + h;
        }

        boolean pressed(int mx, int my) {
            // Disabled buttons and the already-active choice ignore presses.
            return enabled && pressable && contains(mx, my);
        }

        void draw(boolean hovered) {
            rect(
                x,
                y,
                x + w,
                y + h,
                selected || (hovered && enabled) ? BUTTON_LIT_COLOR : BUTTON_COLOR);
            if (selected) {
                rect(x, y, x + w, y + 1, OUTLINE_COLOR);
                rect(x, y + h - 1, x + w, y + h, OUTLINE_COLOR);
                rect(x, y + 1, x + 1, y + h - 1, OUTLINE_COLOR);
                rect(x + w - 1, y + 1, x + w, y + h - 1, OUTLINE_COLOR);
            }
            drawText(
                label,
                x + (w - labelW) / 2,
                y + (h - 8) / 2,
                !enabled ? DISABLED_COLOR
                    : selected ? activeColor
                    : INACTIVE_COLOR);
        }
    }

    /**
     * The search box, drawn by hand so its box, selection and text go through the screen's
     * batched drawing. The caret is drawn separately, after the first layer.
     */
    private final class SearchField extends GuiTextField {

        private int blink;
        private String measuredText;
        private int measuredScroll = -1;
        private int measuredCursor = -1;
        private int measuredSelection = -1;
        private String shown;
        private int cursor;
        private int selection;
        private boolean cursorShown;
        private int prefixW, selectionW;
        private boolean cursorPending, cursorInsert;
        private int pendingX, pendingY;

        SearchField(int x, int y, int w, int h) {
            super(DebugOptionsScreen.this.field_146289_q, x, y, w, h);
        }

        /** Advances the caret blink; called every tick. */
        @Override
        public void func_146178_a() {
            blink++;
        }

        @Override
        public void func_146195_b(boolean focused) {
            if (focused && !func_146206_l()) blink = 0; // a fresh focus starts with the caret visible
            super.func_146195_b(focused);
        }

        /** Caches the visible slice, caret and selection positions and their widths. */
        private void measure(String t) {
            measuredText = t;
            measuredScroll = field_146225_q;
            measuredCursor = func_146198_h();
            measuredSelection = func_146186_n();
            // The visible slice starts at the scroll offset and is fitted to the box's inner
            // width.
            shown = field_146289_q.func_78269_a(t.substring(field_146225_q), func_146200_o());
            cursor = measuredCursor - field_146225_q;
            // The selection end can lie past the visible slice, so it is clamped to the slice
            // length to keep the substring below in range.
            selection = Math.min(measuredSelection - field_146225_q, shown.length());
            // The caret is placed only when it falls inside the visible slice; otherwise prefixW
            // is the whole slice's width.
            cursorShown = cursor >= 0 && cursor <= shown.length();
            prefixW = field_146289_q.func_78256_a(cursorShown ? shown.substring(0, cursor) : shown);
            selectionW = field_146289_q.func_78256_a(shown.substring(0, selection));
        }

        /**
         * Draws the box, selection and text, re-measuring only when the text, scroll, caret or
         * selection changed. The caret itself is drawn later by {@link #drawCursor()}.
         */
        @Override
        public void func_146194_f() {
            // Cleared first, so a hidden field leaves no caret from an earlier frame for
            // drawCursor.
            cursorPending = false;
            if (!func_146176_q()) return;
            rect(
                field_146209_f - 1,
                field_146210_g - 1,
                field_146209_f + field_146218_h + 1,
                field_146210_g + field_146219_i + 1,
                OUTLINE_COLOR);
            rect(
                field_146209_f,
                field_146210_g,
                field_146209_f + field_146218_h,
                field_146210_g + field_146219_i,
                FIELD_BOX_COLOR);
            String t = func_146179_b();
            // The text is compared by reference, so an equal string in a new instance only costs
            // one extra measure; the scroll, caret and selection checks catch moves that leave the
            // text unchanged.
            if (t != measuredText || field_146225_q != measuredScroll
                || func_146198_h() != measuredCursor || func_146186_n() != measuredSelection) {
                measure(t);
            }
            int tx = field_146209_f + 4;
            int ty = field_146210_g + (field_146219_i - 8) / 2;
            int end = shown.isEmpty() ? tx : tx + prefixW + 1;
            boolean insert = measuredCursor < t.length() || t.length() >= func_146208_g();
            // A caret left of the slice pins to the box's left edge, one right of it to the right
            // edge. Inside the slice, a caret before the end, or any caret once the text is at its
            // length limit, draws as a thin bar; a caret at the end of shorter text draws as an
            // underscore.
            int cursorX = !cursorShown ? (cursor > 0 ? tx + field_146218_h : tx)
                : insert ? end - 1 : end;
            if (selection != cursor) {
                int right = field_146209_f + field_146218_h;
                int sel = tx + selectionW - 1;
                rect(
                    Math.min(Math.min(cursorX, sel), right),
                    ty - 1,
                    Math.min(Math.max(cursorX, sel), right),
                    ty + 1 + field_146289_q.field_78288_b,
                    FIELD_SELECTION_COLOR);
            }
            if (!shown.isEmpty()) drawText(shown, tx, ty, FIELD_TEXT_COLOR);
            // With blink counting ticks, the caret shows for 6 ticks and hides for 6. Refocusing
            // resets blink to 0, so the caret starts visible.
            cursorPending = func_146206_l() && blink / 6 % 2 == 0 && cursorShown;
            cursorInsert = insert;
            pendingX = cursorX;
            pendingY = ty;
        }

        /** Draws the caret last, above the tooltip. */
        void drawCursor() {
            // The caret draws once per frame; the flag is consumed here.
            if (!cursorPending) return;
            cursorPending = false;
            if (cursorInsert) {
                rect(
                    pendingX,
                    pendingY - 1,
                    pendingX + 1,
                    pendingY + 1 + field_146289_q.field_78288_b,
                    FIELD_CURSOR_COLOR);
            } else drawText("_", pendingX, pendingY, FIELD_TEXT_COLOR);
        }
    }

    /** A built row: the centered category label, or an entry's fitted text, button targets and
     *  tooltip. */
    private static final class Row {

        final RowKind kind;
        final DebugEntryDef def;
        /** The fitted name without formatting - kept so the failure decoration can be applied. */
        final String plain;
        /** The formatted text as built, before any failure decoration. */
        final String normalText;
        final List<String> normalTooltip;
        /** The status buttons, or a {@link RowKind#SCALE} row's nudges; the center label is
         *  {@link #value}. Null when the row has no buttons (headers and panels). */
        final Button[] buttons;
        String text;
        int textW;
        List<String> tooltip;
        /** A SCALE row's center value, or a panel's id. */
        String value;
        int valueW;
        int color = NORMAL_COLOR;
        boolean failed;

        Row(RowKind kind, DebugEntryDef def, String plain, String normalText, List<String> normalTooltip,
            Button[] buttons) {
            this.kind = kind;
            this.def = def;
            this.plain = plain;
            this.normalText = normalText;
            this.normalTooltip = normalTooltip;
            this.buttons = buttons;
            this.text = normalText;
            this.tooltip = normalTooltip;
        }
    }

    private final ArrayList<Row> rows = new ArrayList<>();
    /** Scratch for third-party entries, kept apart so they stay together after the builtins. */
    private final ArrayList<DebugEntryDef> thirdParty = new ArrayList<>();
    private final ArrayList<DebugGroup> panels = new ArrayList<>();

    private final Button[] profileButtons = new Button[DebugScreenProfile.VALUES.length];
    private Button doneButton;

    // Batched text/rects (see DebugText), resolved in init; tooltip widths are measured once per
    // tooltip, and the warning lines' centering is precomputed.
    private BatchingFontRenderer batcher;
    private DebugText.Batched painter;
    private int[] headerLineX;
    private List<String> measuredTooltip;
    private int measuredTooltipW;

    private String search = "";
    private int scrollRow;   // first visible row index
    private int visibleRows; // rows shown at once
    private boolean dragging;
    private int dragOffset;

    private boolean grouped; // whether the grouped layout is active
    private long lastVersion;
    /** True after the text-size control changed the config; saved when the screen closes. */
    private boolean configDirty;
    /** The text-size nudges' ceiling, computed in {@link #func_73866_w_ init}. */
    private int scaleMax;
    private SearchField searchField;

    // Laid out in init.
    private String title, searchPlaceholder;
    private int cursorW;
    private List<String> failedTooltip;
    private List<String> headerLines;
    private int headerColor;
    private int titleX;

    // Laid out in init; the vertical part is redone by layoutView when the detected layout changes.
    private int listX, listW;
    private int nameX, nameMaxW, buttonsX;
    private int viewTop, viewH;
    private int footerTop;

    /** Opens the options screen, unless there are no debug entries. */
    public static void open(Minecraft mc) {
        if (DebugScreen.ENTRIES == null) return;
        mc.func_147108_a(new DebugOptionsScreen());
    }

    @Override
    public void func_73866_w_() {
        // Without entries there is nothing to toggle - leave instead of building an empty screen.
        if (DebugScreen.ENTRIES == null) {
            // Closing from init also covers a screen reopened after the entries went away.
            field_146297_k.func_147108_a(null);
            return;
        }
        Keyboard.enableRepeatEvents(true); // hold-to-repeat in the focused search box
        dragging = false;
        // The batched path needs the font renderer accessor; otherwise draw unbatched.
        if (field_146289_q instanceof FontRendererAccessor accessor) {
            fonts = accessor;
            batcher = accessor.angelica$getBatcher();
            painter = new DebugText.Batched(field_146289_q, batcher);
        } else {
            fonts = null;
            batcher = null;
            painter = null;
        }
        measuredTooltip = null;

        // The list column is capped at LIST_MAX_W; the search box sits right of the title.
        title = translate("angelica.debug.options.title");
        searchPlaceholder = translate("angelica.debug.options.search");
        failedTooltip = wrap(translate("angelica.debug.options.failed.tooltip"));

        // The text-size budget. Even scales are skipped under unicode.
        boolean even = DebugGuiScale.evenForUnicode(field_146297_k);
        int gameScale = new ScaledResolution(
            field_146297_k,
            field_146297_k.field_71443_c,
            field_146297_k.field_71440_d).func_78325_e();
        scaleMax = DebugGuiScale.offeredMax(
            DebugGuiScale.maxScale(field_146297_k.field_71443_c, field_146297_k.field_71440_d, even),
            gameScale);

        listW = Math.min(LIST_MAX_W, field_146294_l - 20);
        listX = (field_146294_l - listW) / 2;
        nameX = listX + 4;
        // The buttons end a scrollbar width plus 4 pixels inside the list's right edge. At the
        // full 350-wide list, buttonsX = listX + 156 and nameMaxW = 148.
        buttonsX = listX + listW - SCROLLBAR_W - 4 - ROW_BUTTONS_W;
        nameMaxW = buttonsX - 4 - nameX;

        // Title and search box in the top bar.
        int titleW = field_146289_q.func_78256_a(title);
        titleX = (field_146294_l - titleW) / 2;
        int searchX = titleX + titleW + 8;
        searchField = new SearchField(
            searchX,
            6,
            Math.max(40, Math.min(120, field_146294_l - searchX - 8)),
            18);
        // The search text is capped at 32 characters.
        searchField.func_146203_f(32);
        searchField.func_146180_a(search);
        searchField.func_146195_b(true); // typing goes straight to the search

        cursorW = field_146289_q.func_78256_a("_");
        // The placeholder is drawn after a caret's width, so it is trimmed to the rest of the box.
        searchPlaceholder = field_146289_q.func_78269_a(
            searchPlaceholder,
            searchField.func_146200_o() - cursorW);

        initFooter();
        layoutView();
        buildRows();
    }

    /** Lays the profile row centered at the foot, plus Done on its right. Positions only -
     *  {@link #refreshStates} writes the selection state. */
    private void initFooter() {
        int count = profileButtons.length + 1;
        // Buttons are at most FOOTER_W wide and shrink to fit the width less a 4-pixel margin on
        // each side and the gaps between buttons.
        int w = Math.min(FOOTER_W, (field_146294_l - 8 - (count - 1) * FOOTER_GAP) / count);
        int totalW = count * w + (count - 1) * FOOTER_GAP;
        int startX = (field_146294_l - totalW) / 2;
        footerTop = field_146295_m - 6 - FOOTER_H;

        for (int i = 0; i < profileButtons.length; i++) {
            Button b = new Button(i, w, FOOTER_H, translate(DebugScreenProfile.VALUES[i].translationKey));
            b.x = startX + i * (w + FOOTER_GAP);
            b.y = footerTop;
            profileButtons[i] = b;
        }
        // Done takes the id after the last profile, so it never matches a profile index.
        doneButton = new Button(profileButtons.length, w, FOOTER_H, translate("gui.done"));
        doneButton.x = startX + profileButtons.length * (w + FOOTER_GAP);
        doneButton.y = footerTop;
    }

    /**
     * Lays out the part of the screen that depends on the detected layout - the header message
     * (whose height may change) and the visible row count. Also called from {@link #func_73876_c}
     * when the layout changes while the screen is open.
     */
    private void layoutView() {
        grouped = DebugScreen.isGroupedActive();
        boolean overlapping = grouped;
        String message = translate(
            overlapping ? "angelica.debug.options.warning" : "angelica.debug.options.flat_notice");
        headerLines = field_146289_q.func_78271_c(message, Math.min(field_146294_l - 20, 400));
        headerLineX = new int[headerLines.size()];
        for (int i = 0; i < headerLineX.length; i++) {
            headerLineX[i] = field_146294_l / 2 - field_146289_q.func_78256_a(headerLines.get(i)) / 2;
        }
        headerColor = overlapping ? WARNING_COLOR : NOTICE_COLOR;

        // Example: one warning line gives 28 + 10 + 2 = 40.
        viewTop = HEADER_H + headerLines.size() * HEADER_LINE_H + 2;
        // At least one row is always visible, so scrolling and the page keys keep working on very
        // short screens.
        visibleRows = Math.max(1, (footerTop - 6 - viewTop) / ROW_H);
        // The view is a whole number of rows, so no row is ever cut off.
        viewH = visibleRows * ROW_H;
    }

    private List<String> wrap(String text) {
        return field_146289_q.func_78271_c(text, TOOLTIP_WRAP_W);
    }

    private static boolean isBuiltin(String namespace) {
        return "minecraft".equals(namespace) || "forge".equals(namespace) || "angelica".equals(namespace);
    }

    /** A category label, bold and underlined. */
    private Row headerRow(String label) {
        // Headers carry no entry, plain name, tooltip or buttons.
        Row row = new Row(RowKind.HEADER, null, null,
            "" + EnumChatFormatting.BOLD + EnumChatFormatting.UNDERLINE + label, null, null);
        row.textW = field_146289_q.func_78256_a(row.text);
        return row;
    }

    /** Builds the displayed rows: the filtered entries grouped by category, third-party last,
     *  then the screen layout category, then Panels. */
    private void buildRows() {
        rows.clear();
        String query = search.toLowerCase(Locale.ROOT);

        DebugRegistry registry = DebugRegistry.MAIN;
        for (DebugEntryCategory category : DebugEntryCategory.values()) {
            int headerIndex = rows.size();
            thirdParty.clear();
            for (int i = 0, n = registry.entryCount(); i < n; i++) {
                DebugEntryDef def = registry.entryAt(i);
                // Entries of other categories are listed on both layouts. The flat test below
                // applies only to screen-text entries.
                if (def.category != category) continue;
                // Off the grouped layout, only flat screen-text entries are listed.
                if (grouped || category != DebugEntryCategory.SCREEN_TEXT || def.flat) {
                    // The 3D crosshair entry is only listed with the modernized F3 screen.
                    if (def == DebugScreenEntries.THREE_DIMENSIONAL_CROSSHAIR && !com.pririto.angelica.config.AngelicaConfig.modernizeF3Screen) {
                        continue;
                    }
                    boolean builtin = isBuiltin(def.namespace);
                    // Built-ins match the query on their path, third-party entries on their full
                    // id. Both also match on their translated name, lowercased like the query.
                    if (query.isEmpty() || (builtin ? def.path : def.id).contains(query)
                        || def.name != null && translate(def.name).toLowerCase(Locale.ROOT).contains(query)) {
                        // Built-ins keep registry order. Third-party entries are held back so they
                        // can be sorted by id and appended after them.
                        if (builtin) rows.add(entryRow(def, false));
                        else thirdParty.add(def);
                    }
                }
            }
            // Sorting happens per category, so third-party entries never move into another
            // category's block.
            thirdParty.sort(BY_ID);
            for (int i = 0, n = thirdParty.size(); i < n; i++) {
                rows.add(entryRow(thirdParty.get(i), true));
            }
            // The header is inserted only once the category has added a row, so an empty or
            // filtered-out category shows no label. The insert shifts that category's rows down
            // one.
            if (rows.size() > headerIndex) rows.add(headerIndex, headerRow(translate(category.translationKey)));
        }

        if (grouped) {
            // A layout category like the built-ins' above, so when filtered empty it is omitted
            // just as they are.
            int headerIndex = rows.size();
            addLayoutRow(
                RowKind.SCALE,
                translate("angelica.debug.options.text_size"),
                wrap(translate("angelica.debug.options.text_size.tooltip")),
                "<",
                ">",
                query);
            if (rows.size() > headerIndex) rows.add(headerIndex, headerRow(translate("angelica.debug.options.category.layout")));
            addPanelRows(registry, query);
        }
        thirdParty.clear();
        refreshStates();
        // This re-clamps the scroll after the row count changed and places the freshly built
        // buttons, which start at 0,0.
        scrollTo(scrollRow);
    }

    /** Adds one two-button layout row unless the search filters it out. */
    private void addLayoutRow(RowKind kind, String full, List<String> tooltip, String back, String forward,
        String query) {
        // The layout row matches the query on its label only.
        if (!query.isEmpty() && !full.toLowerCase(Locale.ROOT).contains(query)) return;
        String text = field_146289_q.func_78269_a(full, nameMaxW);
        // Without a caller's tooltip, a row cut by the fitter carries its full text on the tooltip.
        List<String> shownTooltip = tooltip != null ? tooltip : text.equals(full) ? null : wrap(full);
        Button[] buttons = { new Button(0, ARROW_W, ROW_BUTTON_H, back), new Button(1, ARROW_W, ROW_BUTTON_H, forward) };
        Row row = new Row(kind, null, full, text, shownTooltip, buttons);
        refreshLayoutValue(row);
        rows.add(row);
    }

    /** Adds the panel rows plus their heading under Panels, unless the search filters them out. */
    private void addPanelRows(DebugRegistry registry, String query) {
        // The scratch list is filled, sorted by id, and cleared again below, so it holds nothing
        // between builds.
        for (int i = 0, n = registry.groupCount(); i < n; i++) {
            panels.add(registry.groupAt(i));
        }
        panels.sort(GROUPS_BY_ID);
        int first = rows.size();
        for (int i = 0, n = panels.size(); i < n; i++) {
            DebugGroup panel = panels.get(i);
            // Panels with a title are captioned from its lang key, the rest by their id.
            String title = panel.hasTitle() ? translate(panel.titleKey) : panel.id;
            if (!query.isEmpty() && !(panel.id.contains(query) || title.toLowerCase(Locale.ROOT).contains(query)))
                continue;
            List<String> tooltip = wrap(StatCollector.func_74837_a("angelica.debug.options.panels.tooltip",
                new Object[] { panel.id }));
            Row row = new Row(RowKind.PANEL, null, title, field_146289_q.func_78269_a(title, nameMaxW), tooltip, null);
            // The id, trimmed to the button column's width, stands where buttons would be.
            row.value = field_146289_q.func_78269_a(panel.id, ROW_BUTTONS_W);
            row.valueW = field_146289_q.func_78256_a(row.value);
            rows.add(row);
        }
        panels.clear();
        if (rows.size() > first) rows.add(first, headerRow(translate("angelica.debug.options.category.panels")));
    }

    private Row entryRow(DebugEntryDef def, boolean thirdParty) {
        // Named entries show their translated name; unnamed built-ins their path, unnamed
        // third-party entries their full id.
        String full = def.name != null ? translate(def.name) : thirdParty ? def.id : def.path;
        String text = field_146289_q.func_78269_a(full, nameMaxW);
        String normalText;
        if (thirdParty && def.name == null) {
            // Unnamed third-party rows show the namespace part of the id in gray.
            int split = Math.min(text.length(), def.namespace.length() + 1);
            normalText = EnumChatFormatting.GRAY + text.substring(0, split)
                + EnumChatFormatting.WHITE + text.substring(split);
        } else normalText = text;
        // A named entry whose lang file has a '<name>.tooltip' key shows that help above its id
        // (in dark gray). Otherwise the tooltip is the id, except for unnamed entries that fit.
        String helpKey = def.name != null ? def.name + ".tooltip" : null;
        List<String> tooltip;
        if (helpKey != null && net.minecraft.util.StatCollector.func_94522_b(helpKey)) {
            List<String> parts = new ArrayList<>(wrap(translate(helpKey)));
            parts.addAll(wrap(EnumChatFormatting.DARK_GRAY + def.id));
            tooltip = parts;
        } else tooltip = def.name == null && text.equals(full) ? null : wrap(def.id);

        // The third choice is only offered on the grouped layout, or for renderer entries.
        boolean extended = def.supportsAlways && (grouped || def.category == DebugEntryCategory.RENDERER);
        // Button ids run 0..length-1 and match CHOICES indexes, so a two-button row simply has no
        // ALWAYS_ON button.
        Button[] buttons = new Button[extended ? CHOICES.length : CHOICES.length - 1];
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = new Button(i, ROW_BUTTON_W, ROW_BUTTON_H, translate(CHOICES[i].labelKey));
        }

        return new Row(RowKind.ENTRY, def, text, normalText, tooltip, buttons);
    }

    // ---- refresh / layout ----

    /** Re-reads the entry states and failures into the rows, and the active profile into the footer. */
    private void refreshStates() {
        DebugScreenEntryList e = DebugScreen.ENTRIES;
        // The version is recorded so the tick handler can tell when entries changed from outside.
        lastVersion = e.version();

        for (int i = 0, n = rows.size(); i < n; i++) {
            Row row = rows.get(i);
            if (row.kind != RowKind.ENTRY) continue;

            boolean failed = row.def.isFailed();
            // Text, tooltip and color are swapped only when the failure state flips. New rows
            // start unfailed with their normal text.
            if (failed != row.failed) {
                row.failed = failed;
                if (failed) {
                    row.text = EnumChatFormatting.STRIKETHROUGH + row.plain;
                    row.tooltip = failedTooltip;
                    row.color = WARNING_COLOR;
                } else {
                    row.text = row.normalText;
                    row.tooltip = row.normalTooltip;
                    row.color = NORMAL_COLOR;
                }
            }

            // A row without the third choice shows an ALWAYS_ON entry as IN_OVERLAY.
            DebugScreenEntryStatus current = e.effectiveStatus(row.def);
            DebugScreenEntryStatus stored = e.getStatus(row.def);
            // Rows built without the third choice have no button for ALWAYS_ON, so the middle
            // button stands for it.
            DebugScreenEntryStatus shown = current == DebugScreenEntryStatus.ALWAYS_ON
                && row.buttons.length < CHOICES.length ? DebugScreenEntryStatus.IN_OVERLAY : current;
            for (Button b : row.buttons) {
                Choice choice = CHOICES[b.id];
                // A failed entry cannot be changed.
                b.enabled = !failed;
                // Only the button that is both shown and stored is unpressable, because pressing
                // it would change nothing. An ALWAYS_ON entry on a two-button row lights
                // IN_OVERLAY but leaves it pressable, so a press stores IN_OVERLAY.
                b.setSelected(choice.status == shown, choice.status != shown || choice.status != stored,
                    choice.activeColor);
            }
        }

        for (int i = 0; i < profileButtons.length; i++) {
            boolean active = e.isUsingProfile(DebugScreenProfile.VALUES[i]);
            // The active profile's button is lit and cannot be pressed again.
            profileButtons[i].setSelected(active, !active, NORMAL_COLOR);
        }
    }

    /** Writes the SCALE row's center value: 'Auto', 'Match', or the explicit n. */
    private void refreshLayoutValue(Row row) {
        switch (row.kind) {
            case SCALE -> {
                // A value above the ceiling reads as the ceiling.
                int scale = Math.min(com.pririto.angelica.config.AngelicaConfig.debugGuiScale, scaleMax);
                // -1 or less reads Match, 0 reads Auto, and anything else reads as its number.
                row.value = scale <= -1 ? translate("angelica.debug.options.text_size.match")
                    : scale == 0 ? translate("angelica.debug.options.text_size.auto") : Integer.toString(scale);
            }
            default -> {}
        }
        if (row.value != null) row.valueW = field_146289_q.func_78256_a(row.value);
    }

    /**
     * Nudges the text size one step through {@code -1..max}, wrapping at both ends, refreshes the
     * row's value, and marks the config dirty so it is saved on close.
     */
    private void stepLayout(Row row, int step) {
        switch (row.kind) {
            case SCALE -> {
                // A stored value below -1 counts as -1 and one above the ceiling as the ceiling.
                // Stepping then wraps at both ends. Example with scaleMax 4: 4 + 1 becomes -1, and
                // -1 - 1 becomes 4.
                int n = Math.max(-1, Math.min(com.pririto.angelica.config.AngelicaConfig.debugGuiScale, scaleMax)) + step;
                if (n > scaleMax) n = -1;
                else if (n < -1) n = scaleMax;
                com.pririto.angelica.config.AngelicaConfig.debugGuiScale = n;
            }
            default -> {}
        }
        configDirty = true;
        refreshLayoutValue(row);
    }

    private int maxScroll() {
        return Math.max(0, rows.size() - visibleRows);
    }

    private int shownEnd() {
        return Math.min(rows.size(), scrollRow + visibleRows);
    }

    /** Clamps the scroll into range and positions the buttons of the shown rows. */
    private void scrollTo(int row) {
        scrollRow = Math.max(0, Math.min(row, maxScroll()));
        for (int i = scrollRow, end = shownEnd(); i < end; i++) {
            Row shown = rows.get(i);
            if (shown.buttons == null) continue;
            // Buttons are centered in the row: (20 - 16) / 2 = 2 pixels from its top.
            int y = viewTop + (i - scrollRow) * ROW_H + (ROW_H - ROW_BUTTON_H) / 2;
            if (shown.kind == RowKind.ENTRY) {
                for (Button b : shown.buttons) {
                    b.x = buttonsX + b.id * (ROW_BUTTON_W + ROW_BUTTON_GAP);
                    b.y = y;
                }
            } else {
                Button[] bs = shown.buttons;
                bs[0].x = buttonsX;
                bs[0].y = y;
                // The forward nudge sits flush with the right end of the button column, so the
                // value is centered between the two.
                bs[1].x = buttonsX + ROW_BUTTONS_W - ARROW_W;
                bs[1].y = y;
            }
        }
    }

    private int thumbHeight() {
        // Called only when maxScroll() > 0, so rows is never empty here.
        return Math.max(SCROLLBAR_MIN_THUMB, viewH * visibleRows / rows.size());
    }

    /** Maps a pointer y to a scroll position, keeping the grab point under the mouse. */
    private void dragTo(int mouseY) {
        int max = maxScroll();
        // With nothing to scroll there is no thumb, and travel would divide by zero below.
        if (max == 0) return;
        int travel = viewH - thumbHeight();
        if (travel <= 0) return;
        // Adding half the travel rounds to the nearest row. Example: travel 100, max 10, pointer
        // 55 pixels down the track gives (550 + 50) / 100 = 6.
        scrollTo(((mouseY - dragOffset - viewTop) * max + travel / 2) / travel);
    }

    private static String translate(String key) {
        return StatCollector.func_74838_a(key);
    }

    // ---- input ----

    @Override
    protected void func_73869_a(char typedChar, int keyCode) {
        int scroll = switch (keyCode) {
            case Keyboard.KEY_UP -> -1;
            case Keyboard.KEY_DOWN -> 1;
            // Page keys move one row less than a page so one row stays in view, and always at
            // least one row.
            case Keyboard.KEY_PRIOR -> -Math.max(1, visibleRows - 1);
            case Keyboard.KEY_NEXT -> Math.max(1, visibleRows - 1);
            default -> 0;
        };
        if (scroll != 0) {
            scrollTo(scrollRow + scroll);
        } else if (searchField.func_146201_a(typedChar, keyCode)) {
            String text = searchField.func_146179_b();
            if (!text.equals(search)) {
                search = text;
                scrollRow = 0;
                buildRows();
            }
        } else {
            super.func_73869_a(typedChar, keyCode); // Esc closes
        }
    }

    @Override
    protected void func_73864_a(int mx, int my, int button) {
        // Every click refocuses the search box, even one that lands outside it, so typing always
        // filters.
        searchField.func_146192_a(mx, my, button);
        searchField.func_146195_b(true);

        // Only the left button presses buttons or drags the scrollbar.
        if (button != 0) return;

        if (doneButton.pressed(mx, my)) {
            playPressSound();
            field_146297_k.func_147108_a(null);
            return;
        }
        for (Button b : profileButtons) {
            if (!b.pressed(mx, my)) continue;
            playPressSound();
            // A chosen profile is saved right away, while the text size waits for the screen to
            // close.
            DebugScreen.ENTRIES.loadProfile(DebugScreenProfile.VALUES[b.id]);
            DebugScreen.ENTRIES.save();
            refreshStates();
            return;
        }

        int trackX = listX + listW - SCROLLBAR_W;
        if (mx >= trackX && mx < trackX + SCROLLBAR_W && my >= viewTop && my < viewTop + viewH) {
            int max = maxScroll();
            if (max == 0) return;
            int thumbH = thumbHeight();
            // The thumb moves linearly from viewTop at row 0 to the track's end at max.
            int thumbY = viewTop + (viewH - thumbH) * scrollRow / max;
            dragging = true;
            // A grab on the thumb keeps its offset under the pointer. A click elsewhere on the
            // track centers the thumb on the pointer and jumps there.
            if (my >= thumbY && my < thumbY + thumbH) dragOffset = my - thumbY;
            else {
                dragOffset = thumbH / 2;
                dragTo(my);
            }
            return;
        }

        for (int i = scrollRow, end = shownEnd(); i < end; i++) {
            Row row = rows.get(i);
            if (row.buttons == null) continue;
            for (Button b : row.buttons) {
                if (!b.pressed(mx, my)) continue;
                playPressSound();
                if (row.kind == RowKind.ENTRY) {
                    DebugScreen.ENTRIES.setStatus(row.def, CHOICES[b.id].status);
                    refreshStates();
                } else stepLayout(row, b.id == 0 ? -1 : 1);
                return;
            }
        }
    }

    @Override
    protected void func_146273_a(int mx, int my, int button, long timeSinceLastClick) {
        if (dragging && button == 0) dragTo(my);
    }

    @Override
    protected void func_146286_b(int mx, int my, int state) {
        // Only releasing the left button ends a drag.
        if (state == 0) dragging = false;
        super.func_146286_b(mx, my, state);
    }

    @Override
    public void func_146274_d() {
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        // A positive wheel delta scrolls toward the top, by three rows per notch whatever the
        // delta's size.
        if (wheel != 0) scrollTo(scrollRow - Integer.signum(wheel) * WHEEL_ROWS);
    }

    // ---- per-tick and exit ----

    @Override
    public void func_73876_c() {
        searchField.func_146178_a();
        // A layout switch changes the header height and which entries are listed, so both are
        // rebuilt. Otherwise a version change only re-reads states.
        if (DebugScreen.isGroupedActive() != grouped) {
            layoutView(); // the header message and the visible rows change with the layout
            buildRows();
        } else if (DebugScreen.ENTRIES.version() != lastVersion) {
            refreshStates(); // status or failure changed outside this screen
        }
    }

    @Override
    public void func_146281_b() {
        // This undoes the repeat events enabled in init.
        Keyboard.enableRepeatEvents(false);
        // The flag is cleared before saving, so a second close does not save again.
        if (configDirty) {
            configDirty = false;
            ConfigurationManager.save(AngelicaConfig.class);
        }
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    // ---- rendering ----

    /** Plays vanilla's button click. */
    private void playPressSound() {
        field_146297_k.func_147118_V().func_147682_a(PositionedSoundRecord.func_147674_a(BUTTON_PRESS, 1.0F));
    }

    private void rect(int left, int top, int right, int bottom, int color) {
        if (painter != null) painter.rect(left, top, right, bottom, color);
        else Gui.func_73734_a(left, top, right, bottom, color); // no batched painter
    }

    /** Batched text drawing, or null when the font renderer lacks the accessor. */
    private FontRendererAccessor fonts;

    /** One shadowed text string, batched when possible. */
    private void drawText(String text, int x, int y, int color) {
        // The final true draws the text with a shadow, like the unbatched call.
        if (fonts != null) fonts.angelica$drawStringBatched(text, x, y, color, true);
        else field_146289_q.func_78261_a(text, x, y, color);
    }

    /** Starts a batched layer of text and rects. */
    private void beginLayer() {
        if (painter == null) return;
        // The color is reset to white so the batch does not inherit a tint from earlier drawing.
        GLSMCurrentAttribs.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
        batcher.beginBatch();
        painter.beginRects();
    }

    /** Flushes the layer started by {@link #beginLayer}. */
    private void endLayer() {
        if (painter == null) return;
        // endBatch runs even if the rect flush throws, so the font batch is never left open.
        try {
            painter.endRects();
        } finally {
            batcher.endBatch();
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        // The first layer is flushed before the caret and tooltip, so they draw above it.
        List<String> tooltip;
        // The layer is closed in finally, so an exception while drawing does not leave a batch
        // open for the next frame.
        try {
            beginLayer();
            tooltip = drawContents(mouseX, mouseY);
        } finally {
            endLayer();
        }

        // Frames with neither caret nor tooltip skip the second layer.
        if (tooltip != null || searchField.cursorPending) {
            try {
                beginLayer();
                searchField.drawCursor(); // above search field
                if (tooltip != null) drawTooltip(tooltip, mouseX, mouseY); // and above both
            } finally {
                endLayer();
            }
        }
    }

    /** The frame's first layer: the scrims, the list, every label with its row buttons, the
     *  scroll bar and the footer. Returns the hovered row's tooltip for {@link #func_73863_a} to
     *  overlay. */
    private List<String> drawContents(int mouseX, int mouseY) {
        // Dark bands above and below the list; the top band grows with the header's line count.
        rect(0, 0, field_146294_l, viewTop, 0x60000000);
        rect(0, footerTop - 4, field_146294_l, field_146295_m, 0x60000000);
        // The list column on its own band.
        rect(listX, viewTop, listX + listW, viewTop + viewH, 0x40000000);

        drawText(title, titleX, 11, 0xFFFFFF);
        for (int i = 0; i < headerLineX.length; i++) {
            drawText(headerLines.get(i), headerLineX[i], HEADER_H + i * HEADER_LINE_H, headerColor);
        }

        searchField.func_146194_f(); // box + highlight + text; caret deferred
        if (search.isEmpty()) {
            drawText(searchPlaceholder, searchField.field_146209_f + 4 + cursorW, searchField.field_146210_g + 5, PLACEHOLDER_COLOR);
        }

        List<String> tooltip = null;
        for (int i = scrollRow, end = shownEnd(); i < end; i++) {
            Row row = rows.get(i);
            int y = viewTop + (i - scrollRow) * ROW_H;
            if (row.kind == RowKind.HEADER) {
                drawText(row.text, listX + listW / 2 - row.textW / 2, y + (ROW_H - 8) / 2, NORMAL_COLOR);
                continue; // headers carry no buttons or tooltip
            }

            drawText(row.text, nameX, y + (ROW_H - 8) / 2, row.color);
            if (row.kind == RowKind.PANEL) {
                // The panel id, right-aligned in the button column.
                drawText(row.value, buttonsX + ROW_BUTTONS_W - row.valueW,
                    y + (ROW_H - 8) / 2, INACTIVE_COLOR);
            } else {
                // A SCALE row's value sits centered between its nudge buttons.
                if (row.value != null) {
                    drawText(row.value, buttonsX + ROW_BUTTONS_W / 2 - row.valueW / 2,
                        y + (ROW_H - 8) / 2, NORMAL_COLOR);
                }
                for (Button b : row.buttons) {
                    b.draw(b.contains(mouseX, mouseY));
                }
            }

            // On rows with buttons the tooltip area stops at the button column. On panel rows it
            // also covers the id column, where no buttons are drawn.
            int hoverRight = row.buttons == null ? buttonsX + ROW_BUTTONS_W : buttonsX;
            if (row.tooltip != null && mouseX >= nameX && mouseX < hoverRight && mouseY >= y && mouseY < y + ROW_H) {
                tooltip = row.tooltip;
            }
        }
        if (maxScroll() > 0) {
            int thumbH = thumbHeight();
            int thumbY = viewTop + (viewH - thumbH) * scrollRow / maxScroll();
            int trackX = listX + listW - SCROLLBAR_W;
            rect(trackX, viewTop, trackX + SCROLLBAR_W, viewTop + viewH, 0x60000000);
            rect(trackX, thumbY, trackX + SCROLLBAR_W, thumbY + thumbH, dragging ? 0xFFFFFFFF : 0xFFA0A0A0);
        }

        for (Button b : profileButtons) {
            b.draw(b.contains(mouseX, mouseY));
        }
        doneButton.draw(doneButton.contains(mouseX, mouseY));
        return tooltip;
    }

    /**
     * A tooltip box in vanilla's style - the dark frame and the purple outline - drawn as
     * rects.
     */
    private void drawTooltip(List<String> lines, int mouseX, int mouseY) {
        // The check is by reference. Row tooltips are kept list instances, so hovering one row
        // keeps the cached width.
        if (lines != measuredTooltip) { // measured once per tooltip, not per frame
            int w = 0;
            for (int i = 0, n = lines.size(); i < n; i++) {
                w = Math.max(w, field_146289_q.func_78256_a(lines.get(i)));
            }
            measuredTooltip = lines;
            measuredTooltipW = w;
        }
        int w = measuredTooltipW;
        // After the first line a 2-pixel gap is added. Example: three lines give 10 + 2 * 10 = 30,
        // with the last line starting at y + 22.
        int h = lines.size() > 1 ? 10 + (lines.size() - 1) * 10 : 8;

        int x = mouseX + TOOLTIP_OFFSET;
        int y = mouseY - TOOLTIP_OFFSET;
        // A tooltip that would cross the right edge flips to the pointer's left. Both axes are
        // then kept at least 4 pixels from the top-left.
        if (x + w > field_146294_l) x -= 28 + w;
        x = Math.max(4, x);
        // The box is kept 6 pixels above the screen's bottom edge.
        if (y + h + 6 > field_146295_m) y = field_146295_m - h - 6;
        y = Math.max(4, y);

        rect(x - 3, y - 4, x + w + 3, y - 3, TOOLTIP_BACKGROUND);         // top frame
        rect(x - 3, y + h + 3, x + w + 3, y + h + 4, TOOLTIP_BACKGROUND); // bottom frame
        rect(x - 3, y - 3, x + w + 3, y + h + 3, TOOLTIP_BACKGROUND);     // body
        rect(x - 4, y - 3, x - 3, y + h + 3, TOOLTIP_BACKGROUND);         // left frame
        rect(x + w + 3, y - 3, x + w + 4, y + h + 3, TOOLTIP_BACKGROUND); // right frame
        rect(x - 3, y - 2, x - 2, y + h + 2, TOOLTIP_BORDER);
        rect(x + w + 2, y - 2, x + w + 3, y + h + 2, TOOLTIP_BORDER);
        rect(x - 3, y - 3, x + w + 3, y - 2, TOOLTIP_BORDER);
        rect(x - 3, y + h + 2, x + w + 3, y + h + 3, TOOLTIP_BORDER);

        for (int i = 0, n = lines.size(); i < n; i++) {
            drawText(lines.get(i), x, y, TOOLTIP_TEXT_COLOR);
            // The first line is followed by an extra 2 pixels, matching the height computed above.
            y += i == 0 ? 12 : 10;
        }
    }
}
