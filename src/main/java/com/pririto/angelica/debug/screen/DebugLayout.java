package com.pririto.angelica.debug.screen;

/**
 * Assigns debug groups to the left and right columns.
 *
 * <p>Fill {@link #height} and call {@link #assign} (or {@link #assignSingleColumn}); the results
 * are in {@link #side} and {@link #top}. The priority group goes first, then groups on their home
 * column, then on the other column, then whatever is left where room remains.
 */
public final class DebugLayout {

    /** Top margin, in GUI pixels. */
    public static final int MARGIN_TOP = 2;
    /** Vertical gap between a side's stacked groups, in GUI pixels. */
    public static final int GROUP_SPACING = 9;

    /** Per-column filled height, indexed by HUD side; set to the column top at the start of each {@link #assign}. */
    public final int[] columnHeight = new int[2];
    /** Each group's pixel height this frame; groups with height 0 are not placed. */
    public final int[] height;
    /** The column each group ended up in this frame; {@code -1} if none. */
    public final int[] side;
    /** Each group's pixel y on its side this frame (valid for placed groups). */
    public final int[] top;

    /** Each group's preferred HUD side (0 = left, 1 = right). */
    private final int[] homeSide;
    /** Index of the priority group; -1 if it is not registered. */
    private final int priority;
    /** Per-column height budgets, indexed by HUD side; set at the start of each {@link #assign}. */
    private final int[] maxHeight = new int[2];

    /** Sizes the arrays to {@code registry}'s groups and resolves the priority group. */
    public DebugLayout(DebugRegistry registry) {
        final int count = registry.groupCount();
        this.height = new int[count];
        this.side = new int[count];
        this.top = new int[count];
        this.homeSide = new int[count];
        for (int g = 0; g < count; g++) {
            this.homeSide[g] = registry.groupAt(g).side;
        }
        // Looked up by id once; if absent, priority is -1 and no group is placed ahead of the
        // others.
        final DebugGroup priorityGroup = registry.groupById(DebugGroup.PRIORITY_LEFT_ID);
        this.priority = priorityGroup == null ? -1 : priorityGroup.index;
    }

    /**
     * Stacks one group below its column bottom, advancing it.
     */
    private void place(int group, int column) {
        top[group] = columnHeight[column];
        side[group] = column;
        // The spacing is added after every group, so a column's height ends GROUP_SPACING past its
        // last group.
        columnHeight[column] += height[group] + GROUP_SPACING;
    }

    /** Has the column reached its height budget? */
    private boolean isFull(int column) {
        return columnHeight[column] >= maxHeight[column];
    }

    /** Would {@code group} fit within {@link #maxHeight} on {@code column}? */
    private boolean fits(int group, int column) {
        // Only the group's own height is checked; the spacing that follows it is not, so a group
        // may exactly fill the budget.
        return columnHeight[column] + height[group] <= maxHeight[column];
    }

    /**
     * Packs every non-empty group into a column under height budgets measured from {@code top}.
     * <ol>
     *   <li>the priority group, on its home column, placed first;</li>
     *   <li>groups on their home column where they fit;</li>
     *   <li>the remaining groups on the other column where they fit;</li>
     *   <li>what is left on its home column if that is not full, else on the other column if
     *       that is not full — placed even when it does not fit whole.</li>
     * </ol>
     *
     * @param top            fixed top of every column, in GUI pixels
     * @param leftMaxHeight  height budget for the left column, in GUI pixels
     * @param rightMaxHeight height budget for the right column, in GUI pixels
     */
    public void assign(int top, int leftMaxHeight, int rightMaxHeight) {
        this.columnHeight[0] = top;
        this.columnHeight[1] = top;
        this.maxHeight[0] = leftMaxHeight;
        this.maxHeight[1] = rightMaxHeight;
        // Cleared each call so a group placed last frame but empty or unplaceable now reports -1.
        for (int g = 0; g < height.length; g++) this.side[g] = -1;

        // Priority group first, on its home side.
        if (priority >= 0 && height[priority] > 0) {
            // The priority group is placed without a fits check and may overrun the budget.
            place(priority, homeSide[priority]);
        }
        // Home columns where the group fits.
        for (int g = 0; g < height.length; g++) {
            if (height[g] > 0 && side[g] < 0) {
                final int column = homeSide[g];
                if (fits(g, column)) place(g, column);
            }
        }
        // Then the other column where the group fits.
        for (int g = 0; g < height.length; g++) {
            if (height[g] > 0 && side[g] < 0) {
                final int column = 1 - homeSide[g];
                if (fits(g, column)) place(g, column);
            }
        }
        // What is left goes to the home column if not full, else the other one if not full,
        // even if it only shows partially.
        for (int g = 0; g < height.length; g++) {
            if (height[g] > 0 && side[g] < 0) {
                final int column = homeSide[g];
                // Placed even when it overflows the budget; once both columns are full, remaining
                // groups keep side -1.
                if (!isFull(column)) place(g, column);
                else if (!isFull(1 - column)) place(g, 1 - column);
            }
        }
    }

    /**
     * Stacks every group in a single column, ignoring home sides; the priority group still goes
     * first. Groups are placed while the column is not full.
     */
    public void assignSingleColumn(int column, int columnTop, int columnMaxHeight) {
        // Only this column is reset; the other column's height and budget keep their last values.
        this.columnHeight[column] = columnTop;
        this.maxHeight[column] = columnMaxHeight;
        for (int g = 0; g < this.height.length; g++) this.side[g] = -1;
        if (priority >= 0 && height[priority] > 0) {
            place(priority, column);
        }
        for (int g = 0; g < this.height.length; g++) {
            // Once the column is full, every later group stays at -1, though the group that
            // crossed the budget is kept whole.
            if (height[g] > 0 && side[g] < 0 && !isFull(column)) place(g, column);
        }
    }
}
