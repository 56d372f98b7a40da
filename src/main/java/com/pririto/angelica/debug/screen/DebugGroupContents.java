package com.pririto.angelica.debug.screen;

import java.util.Arrays;

/**
 * The displayed contents of one {@link DebugGroup}: its rows plus the box they are drawn in.
 *
 * <p>{@link #fullWidth} / {@link #fullHeight} are the box size the layout packs a column against.
 * Growth applies immediately; a smaller size is only taken once it has held for
 * {@link #SHRINK_HOLD_TICKS}, which keeps the box from twitching.
 *
 * @see DebugText
 * @see DebugLayout
 */
public final class DebugGroupContents {

    /** Set by {@link #measure} when the text changed. */
    public static final int TEXT = 1;
    /** Set by {@link #measure} when the size or emptiness changed. */
    public static final int SIZE = 2;

    /** Single-line text height, in GUI pixels. */
    public static final int ROW_HEIGHT = 9;
    /**
     * Ticks a size must be smaller-than-current before the box shrinks to it.
     * Grows apply immediately.
     */
    private static final int SHRINK_HOLD_TICKS = 40;
    /** Box margin, in GUI pixels. */
    public static final int MARGIN = 3;
    /** Title padding, gap between fact name and value, and gap between facts and lines, in GUI pixels. */
    static final int TITLE_PADDING = MARGIN, FACT_PADDING = 5, FACT_LINE_GAP = 2;
    /** Smallest width budget given to fact values, in GUI pixels. */
    static final int MIN_VALUE_BUDGET = 32;

    static final int TITLE_BAR_COLOR = 0x90303030, BODY_COLOR = 0x90505050;
    static final int TITLE_COLOR = 0xFFFFFFFF, NAME_COLOR = 0xFFE0E0E0, VALUE_COLOR = 0xFFD0D0D0;
    static final int LINE_COLOR = 0xFFE0E0E0;

    /** One reusable row: its text, wrap scratch and measurement. */
    public static final class Slot {

        /** The full, unwrapped row text. Fill it between {@link #begin}/{@link #measure}. */
        StringBuilder text = new StringBuilder();
        private StringBuilder previous = new StringBuilder();
        /** Wrap scratch, filled by {@link DebugText#wrap}; the row ranges index into it when wrapped. */
        final StringBuilder wrapped = new StringBuilder();

        // Parallel start/end char indices into rowText(). End exclusive — ranges, not copies.
        // Grown by doubling; slots are reused.
        int[] rowStart = new int[1];
        int[] rowEnd = new int[1];
        int rowCount;
        /** Width of the widest row, in GUI pixels. */
        int width;

        String name;
        String label;
        /** Width of the name in GUI pixels; -1 until measured. */
        int nameWidth;
        private int wrapBudget = -1;
        private boolean isWrapped;
        private boolean dirty;

        /**
         * Swaps buffers rather than copying, so the last frame's text stays in previous for
         * comparison without allocating; dirty makes the next measure do that comparison once.
         */
        void begin() {
            final StringBuilder swap = previous;
            previous = text;
            text = swap;
            text.setLength(0);
            dirty = true;
        }

        private boolean sameAsPrevious() {
            return CharSequence.compare(text, previous) == 0;
        }

        /**
         * Wraps the text to {@code budget} and measures each row. Returns whether the measurements
         * were redone. Call after filling {@link #text}. Unless {@code force}, a row is redone
         * only when its text differs from the previous frame's or the budget moved.
         */
        boolean measure(DebugText renderer, int budget, boolean force) {
            boolean textChanged = false;
            // The text is compared only once per begin, so a second measure in the same frame sees
            // no text change and redoes work only for force or a moved budget.
            if (dirty) {
                dirty = false;
                textChanged = !sameAsPrevious();
            }
            // Nothing to redo: same text, same budget, not forced; the old rows, width and wrap
            // state stay valid.
            if (!force && !textChanged && budget == wrapBudget) return false;
            wrapBudget = budget;

            rowCount = 0;
            width = 0;
            int len = text.length();
            float full = renderer.measure(text, 0, len);
            // Fits on one row: no wrap, so the single range indexes text directly and rowText()
            // must return text.
            if (full <= budget) {
                isWrapped = false;
                addRow(0, len, full);
            } else {
                isWrapped = true;
                renderer.wrap(this, budget);
            }
            return true;
        }

        /** Appends a row, growing the range arrays by doubling (slots are reused across frames). */
        void addRow(int start, int end, float rowWidth) {
            // The arrays start at length 1, so doubling from rowCount never yields 0 (1 to 2 to
            // 4).
            if (rowCount == rowStart.length) {
                int n = rowCount * 2;
                rowStart = Arrays.copyOf(rowStart, n);
                rowEnd = Arrays.copyOf(rowEnd, n);
            }
            rowStart[rowCount] = start;
            rowEnd[rowCount] = end;
            rowCount++;
            // Rounded up so a fractional width is never clipped, e.g. 40.2 becomes 41.
            int w = (int) Math.ceil(rowWidth);
            if (w > width) width = w;
        }

        /** The char source the row ranges index into: {@link #wrapped} when wrapped, else {@link #text}. */
        CharSequence rowText() {
            return isWrapped ? wrapped : text;
        }
    }

    public final DebugGroup group;

    // Slots grow to the provider's peak and are reused.
    private static final Slot[] NO_SLOTS = new Slot[0];
    private Slot[] facts = NO_SLOTS;
    private int factCount;
    private Slot[] lines = NO_SLOTS;
    private int lineCount;
    /**
     * Slot counts covered by the last measurement, so a change in the number of rows is noticed
     * as a text change.
     */
    private int measuredFactCount;
    private int measuredLineCount;
    /** Title text ("" when none). */
    private String title = "";
    /** Title text width in GUI pixels; 0 means no title bar. */
    private int titleWidth;
    /** Set when the title changes; marks the text as changed on the next measure. */
    private boolean titleDirty;

    /** Width of the widest fact name, derived each measure. */
    private int factNameWidth;
    private int fullWidth;
    private int fullHeight;
    private boolean wasEmpty = true;

    // Shrink-hold per axis: a size may come down only after SHRINK_HOLD_TICKS below current; grows
    // apply immediately.
    private int widthHeldSince;
    private int heightHeldSince;

    /** Set by {@link #releaseSizeHold}: the next measure ignores both shrink holds. */
    private boolean holdReleased;

    public DebugGroupContents(DebugGroup group) {
        this.group = group;
    }

    /**
     * Clears the rows for a new aggregation. Slots and their buffers survive, and neither the box
     * size nor the shrink holds are touched.
     */
    public void reset() {
        factCount = 0;
        lineCount = 0;
    }

    public boolean isEmpty() {
        return factCount == 0 && lineCount == 0;
    }

    public int lineCount() {
        return lineCount;
    }

    public int factCount() {
        return factCount;
    }

    public Slot fact(int i) {
        return facts[i];
    }

    public Slot line(int i) {
        return lines[i];
    }

    // ---- sizes ----

    /** Box width, in GUI pixels. Includes the title bar. */
    public int fullWidth() {
        return fullWidth;
    }

    /** Box height, in GUI pixels. Includes the title bar. */
    public int fullHeight() {
        return fullHeight;
    }

    /**
     * Drops the width and height shrink holds, so the next {@link #measure} takes the new size at
     * once. The next {@link #measure} clears the flag.
     */
    void releaseSizeHold() {
        holdReleased = true;
    }

    // ---- building ----

    /** Sets the title text and its width. A width of 0 means no title bar. */
    void setTitle(String title, int width) {
        if (this.title.equals(title) && titleWidth == width) return;
        this.title = title;
        titleWidth = width;
        titleDirty = true;
    }

    /** Grows a slot array to hold index {@code count}, seeding fresh slots. */
    private static Slot[] grow(Slot[] slots, int count) {
        // Growth only happens when count has reached the length, so seeding from count fills
        // exactly the new tail; e.g. count 0 gives 4 slots, count 4 gives 8.
        if (count < slots.length) return slots;
        int n = Math.max(4, count * 2);
        final Slot[] grown = Arrays.copyOf(slots, n);
        for (int i = count; i < n; i++) grown[i] = new Slot();
        return grown;
    }

    /**
     * Appends a fact row ("name: value"); fill {@code slot.text} with the value after this call.
     * <em>The name must stay the same string object while it is unchanged</em> — the per-slot
     * label and width cache is keyed on its identity.
     */
    Slot addFact(String name) {
        facts = grow(facts, factCount);
        final Slot slot = facts[factCount++];
        // Identity, not equals: an equal but distinct string rebuilds the label and forces a
        // re-measure of the name.
        if (slot.name != name) {
            slot.name = name;
            slot.label = name.concat(":");
            slot.nameWidth = -1;
        }
        slot.begin();
        return slot;
    }

    /** Appends a full-width row; fill {@code slot.text} after this call. */
    Slot addLine() {
        lines = grow(lines, lineCount);
        final Slot slot = lines[lineCount++];
        slot.begin();
        return slot;
    }

    /**
     * (Re)wraps every row to its width budget and recomputes both sizes.
     *
     * @param lineBudget full-width row budget, in GUI pixels
     * @return {@link #TEXT} if any text or structure changed, {@link #SIZE} if the size or
     *         emptiness changed, or'ed together; 0 for no change
     */
    int measure(DebugText renderer, int lineBudget, boolean force, int tick) {
        // A change in the number of facts or lines is a text change even when every remaining
        // slot's text matches.
        boolean textChanged = force || titleDirty
            || factCount != measuredFactCount
            || lineCount != measuredLineCount;
        titleDirty = false;
        measuredFactCount = factCount;
        measuredLineCount = lineCount;

        // Facts: widest name sets the column; values get the rest.
        int nameWidth = 0;
        for (int i = 0; i < factCount; i++) {
            final Slot slot = facts[i];
            // -1 is set by addFact for a new name; a force re-measures every name.
            if (force || slot.nameWidth < 0) {
                slot.nameWidth = renderer.width(slot.name, 0, slot.name.length());
                textChanged = true;
            }
            if (slot.nameWidth > nameWidth) nameWidth = slot.nameWidth;
        }
        // A new name column width moves every value, so the text counts as changed.
        if (nameWidth != factNameWidth) textChanged = true;
        factNameWidth = nameWidth;

        // Values never get less than MIN_VALUE_BUDGET, e.g. lineBudget 100 with names 80 wide
        // gives 15, raised to 32, so fact rows may then be wider than lineBudget.
        final int valueBudget = Math.max(
            lineBudget - nameWidth - FACT_PADDING,
            MIN_VALUE_BUDGET);
        int rows = 0;
        int width = 0;
        for (int i = 0; i < factCount; i++) {
            final Slot slot = facts[i];
            textChanged |= slot.measure(renderer, valueBudget, force);
            rows += slot.rowCount;
            final int w = nameWidth + FACT_PADDING + slot.width;
            if (w > width) width = w;
        }
        for (int i = 0; i < lineCount; i++) {
            final Slot slot = lines[i];
            textChanged |= slot.measure(renderer, lineBudget, force);
            rows += slot.rowCount;
            if (slot.width > width) width = slot.width;
        }
        // The title needs its text plus left padding; with no title it does not affect the width.
        if (titleWidth > 0 && titleWidth + TITLE_PADDING > width) width = titleWidth + TITLE_PADDING;

        // E.g. 3 rows with a title and both facts and lines: 3*9 + 9 + 2 = 38.
        int height = (rows * ROW_HEIGHT);
        if (titleWidth > 0) height += ROW_HEIGHT;
        if (factCount > 0 && lineCount > 0) height += FACT_LINE_GAP;

        final boolean empty = isEmpty();
        // A forced measure or a released hold bypasses the shrink hold this frame.
        final boolean free = force || holdReleased;
        holdReleased = false;
        // A smaller width is held at the current one until 40 ticks have passed since the width
        // last grew, matched or was freed; an empty box shrinks at once.
        if (!free && !empty && width < fullWidth && tick - widthHeldSince < SHRINK_HOLD_TICKS) {
            width = fullWidth;
        } else {
            // Restarting the hold whenever the width is not held means a shrink waits the full
            // hold after the last time it stopped shrinking.
            widthHeldSince = tick;
        }
        if (!free && !empty && height < fullHeight && tick - heightHeldSince < SHRINK_HOLD_TICKS) {
            height = fullHeight;
        } else {
            heightHeldSince = tick;
        }

        int flags = textChanged ? TEXT : 0;
        // SIZE is also raised when emptiness flips with an unchanged size, so the layout notices a
        // group appearing or vanishing.
        if (width != fullWidth || height != fullHeight || empty != wasEmpty) flags |= SIZE;
        fullWidth = width;
        fullHeight = height;
        wasEmpty = empty;
        return flags;
    }

    // ---- drawing ----

    /**
     * Emits this box's backgrounds: the title bar when there is a title, the body, and the accent
     * bar at the screen edge when the group has an accent.
     *
     * @param side 0 for the left screen edge, otherwise the right one
     */
    void emitRects(DebugText renderer, int left, int top, int side, int screenWidth) {
        int y = top;
        if (titleWidth > 0) {
            // Both rects extend one pixel past the box on every side; the title bar ends at top +
            // ROW_HEIGHT - 1 where the body starts at y - 1, so they abut without overlapping.
            renderer.rect(left - 1, top - 1, left + fullWidth + 1, top + ROW_HEIGHT - 1, TITLE_BAR_COLOR);
            y += ROW_HEIGHT;
        }
        renderer.rect(left - 1, y - 1, left + fullWidth + 1, top + fullHeight + 1, BODY_COLOR);
        // Accent bar: one pixel wide, on the screen edge, across the whole box height.
        if (group.hasAccent()) {
            final int x = side == 0 ? 0 : screenWidth - 1;
            // Alpha is forced to opaque whatever the top byte of accentColor holds.
            renderer.rect(x, top - 1, x + 1, top + fullHeight + 1, 0xFF000000 | group.accentColor);
        }
    }

    /** Draws the title, then the facts with right-aligned names, then the full-width rows. */
    void drawText(DebugText renderer, int left, int top) {
        int y = top;
        if (titleWidth > 0) {
            renderer.draw(title, 0, title.length(), left + TITLE_PADDING, top, TITLE_COLOR);
            y += ROW_HEIGHT;
        }
        final int valueX = left + factNameWidth + FACT_PADDING;
        for (int i = 0; i < factCount; i++) {
            final Slot slot = facts[i];
            renderer.draw(slot.label, 0, slot.label.length(),
                left + (factNameWidth - slot.nameWidth), y, NAME_COLOR);
            y = drawRows(renderer, slot, valueX, y, VALUE_COLOR);
        }
        if (factCount > 0 && lineCount > 0) y += FACT_LINE_GAP;
        for (int i = 0; i < lineCount; i++) {
            y = drawRows(renderer, lines[i], left, y, LINE_COLOR);
        }
    }

    /** Renders a slot's text rows at {@code x} from {@code y}, returning the y past its last row. */
    private static int drawRows(DebugText renderer, Slot slot, int x, int y, int color) {
        final CharSequence text = slot.rowText();
        for (int row = 0; row < slot.rowCount; row++) {
            final int start = slot.rowStart[row];
            final int end = slot.rowEnd[row];
            // An empty row is not drawn but still takes a row of height, matching the height
            // measure counted.
            if (end > start) {
                renderer.draw(text, start, end, x, y, color);
            }
            y += ROW_HEIGHT;
        }
        return y;
    }
}
