package com.pririto.angelica.api.debug;

import java.util.Arrays;

/**
 * Retains debug lines between rebuild passes, splitting labelled lines into name and value. A line passed to
 * {@link #split(String)} that equals the one at the same position in the prior pass is not parsed again.
 */
public final class DebugFactLines {

    /** Longest prefix scanned for a {@code label: } separator. */
    private static final int MAX_LABEL = 24;
    private static final String COLON = ": ";
    private static final String DASH = " - ";

    /**
     * Parallel arrays indexed by line position, always grown together by reserve(). sources holds
     * the raw line given to split() and is null for fact() or line(). names holds the label and is
     * null for unstructured lines. values holds the value or the whole line.
     */
    private String[] sources = new String[8];
    private String[] names = new String[8];
    private String[] values = new String[8];
    /**
     * cursor counts slots written in the open pass; size counts slots kept from the last completed
     * pass.
     */
    private int cursor;
    private int size;
    private boolean open;

    /** Opens a rebuild pass. */
    public void begin() {
        cursor = 0;
        open = true;
    }

    /** Completes a rebuild pass and clears the slots left over from the previous pass. */
    public void end() {
        open = false;
        // Nulls the stale tail so old strings are not retained and a later split() at those slots
        // parses again.
        if (cursor < size) {
            Arrays.fill(sources, cursor, size, null);
            Arrays.fill(names, cursor, size, null);
            Arrays.fill(values, cursor, size, null);
        }
        size = cursor;
    }

    /**
     * Records an already-classified fact.
     *
     * @param name null for an unstructured line
     * @param value published value when {@code name} is non-null, published line otherwise
     */
    public void fact(String name, String value) {
        requireOpen();
        if (value == null) throw new IllegalArgumentException("Debug fact value is null");
        reserve();
        // A null source means a later split() at this slot never matches and so always parses.
        sources[cursor] = null;
        names[cursor] = name;
        values[cursor] = value;
        cursor++;
    }

    /**
     * Records an unstructured line.
     */
    public void line(String line) {
        fact(null, line);
    }

    /**
     * Records one line, splitting it into label and value where it has one.
     */
    public void split(String line) {
        requireOpen();
        if (line == null) throw new IllegalArgumentException("Debug fact line is null");
        reserve();
        // Same text as the previous pass at this slot means name and value are still valid, so
        // only advance.
        if (line.equals(sources[cursor])) {
            cursor++;
            return;
        }
        sources[cursor] = line;
        parse(line);
        cursor++;
    }

    /**
     * Replays the retained strings as facts and lines of {@code group}.
     */
    public void emit(DebugScreenDisplayer displayer, DebugGroupHandle group) {
        // Reads only the completed pass, so it must follow end().
        if (open) throw new IllegalStateException("DebugFactLines.emit() called before end()");
        for (int i = 0; i < size; i++) {
            String value = values[i];
            String name = names[i];
            if (name == null) {
                displayer.line(group)
                    .text(value);
            } else {
                displayer.fact(group, name)
                    .value(value);
            }
        }
    }

    /** Parses {@code line} into {@link #names} and {@link #values} at the current {@link #cursor}. */
    private void parse(String line) {
        int at = labelEnd(line, COLON);
        if (at >= 0) {
            // The colon is tried first: "Foo: a - b" gives label "Foo" and value "a - b".
            names[cursor] = name(line, at);
            values[cursor] = line.substring(at + COLON.length());
            return;
        }
        at = labelEnd(line, DASH);
        if (at >= 0) {
            names[cursor] = name(line, at);
            values[cursor] = line.substring(at + DASH.length());
            return;
        }
        names[cursor] = null;
        values[cursor] = line;
    }

    /**
     * Returns the label for {@code line[0..end)}, reusing the prior pass's instance when it is unchanged.
     */
    private String name(String line, int end) {
        String previous = names[cursor];
        // Reuses the prior label instance when the text is equal, avoiding a new substring.
        return previous != null && previous.length() == end && line.startsWith(previous) ? previous
                : line.substring(0, end);
    }

    private void requireOpen() {
        if (!open) throw new IllegalStateException("DebugFactLines is not open: call begin() first");
    }

    private void reserve() {
        if (cursor == sources.length) {
            // Doubles from the initial 8 slots, giving 16, then 32; capacity is never zero.
            int capacity = cursor * 2;
            sources = Arrays.copyOf(sources, capacity);
            names = Arrays.copyOf(names, capacity);
            values = Arrays.copyOf(values, capacity);
        }
    }

    /**
     * The index where {@code separator} begins in {@code line}, or {@code -1} when {@code line} is not a {@code label}{@code separator}value row. A label is
     * a short prefix without {@code =} or {@code (}.
     */
    static int labelEnd(String line, String separator) {
        int at = line.indexOf(separator);
        // Only the first occurrence counts. Index 0 (empty label) or past 24 characters means no
        // label; "FPS: 60" gives 3.
        if (at <= 0 || at > MAX_LABEL) return -1;
        for (int i = 0; i < at; i++) {
            char c = line.charAt(i);
            // Any '=' or '(' before the separator rejects the label, e.g. "a=b: c".
            if (c == '=' || c == '(') return -1;
        }
        return at;
    }
}
