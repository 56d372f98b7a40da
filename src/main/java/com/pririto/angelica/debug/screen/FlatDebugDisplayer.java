package com.pririto.angelica.debug.screen;

import com.pririto.angelica.api.debug.DebugFact;
import com.pririto.angelica.api.debug.DebugGroupHandle;
import com.pririto.angelica.api.debug.DebugScreenDisplayer;

import java.util.ArrayList;
import java.util.Arrays;

import net.minecraft.client.Minecraft;

/**
 * Folds an entry run into flat string lists, one per side: each group line becomes one string — per-call
 * {@code text(...)} pieces concatenated in order — and facts become {@code "name: value"}. Groups are
 * separated by a {@link #SPACER} line.
 */
public final class FlatDebugDisplayer implements DebugScreenDisplayer {

    /**
     * Spacer lines are null, which the F3 overlay treats as a blank line.
     */
    private static final String SPACER = null;
    private static final String SEPARATOR = ": ";

    private static final class Side {

        // Reused across rebuilds so unchanged lines keep their strings.
        StringBuilder[] builders = new StringBuilder[8];
        String[] strings = new String[8];
        int count;
        DebugGroupHandle lastGroup;

        Side() {
            for (int i = 0; i < builders.length; i++) {
                builders[i] = new StringBuilder();
            }
        }

        StringBuilder next() {
            if (count == builders.length) {
                // Doubling keeps the parallel builders and strings arrays the same length; new
                // builders are filled in so next() never returns null.
                int n = count * 2;
                builders = Arrays.copyOf(builders, n);
                for (int i = count; i < n; i++) {
                    builders[i] = new StringBuilder();
                }
                strings = Arrays.copyOf(strings, n);
            }
            StringBuilder builder = builders[count++];
            builder.setLength(0);
            return builder;
        }

        void finish() {
            for (int i = 0; i < count; i++) {
                StringBuilder builder = builders[i];
                String current = strings[i];
                // A builder left empty by open() marks a blank separator between groups.
                if (builder.length() == 0) {
                    strings[i] = SPACER;
                } else if (current == null || !current.contentEquals(builder)) {
                    strings[i] = builder.toString();
                }
            }
        }

        void addTo(ArrayList<String> target) {
            if (count == 0) {
                return;
            }
            // One extra slot for the leading spacer.
            target.ensureCapacity(target.size() + count + 1);
            // Separate these lines from whatever the target already holds.
            if (!target.isEmpty()) {
                target.add(SPACER);
            }
            for (int i = 0; i < count; i++) {
                target.add(strings[i]);
            }
        }
    }

    private final DebugRegistry registry;
    private final DebugFactImpl fact = new DebugFactImpl();
    private final Side[] sides = new Side[] { new Side(), new Side() };
    private int lastTick = Integer.MIN_VALUE;
    private long lastVersion = -1L;

    public FlatDebugDisplayer(DebugRegistry registry) {
        this.registry = registry;
    }

    void beginLines() {
        for (int s = 0; s < 2; s++) {
            sides[s].count = 0;
            sides[s].lastGroup = null;
        }
    }

    void endLines() {
        sides[0].finish();
        sides[1].finish();
    }

    /** Rebuilds the flat lines when the tick or version has changed. */
    public void rebuild(Minecraft mc, int tick, long version) {
        // Skips the rebuild when neither input changed, so the last lines stay in place.
        if (tick == lastTick && version == lastVersion) {
            return;
        }
        lastTick = tick;
        lastVersion = version;
        beginLines();
        try {
            DebugScreen.runEntries(this, mc, version, registry, false);
        } finally {
            endLines();
        }
    }

    /** Appends the current lines; the caller rebuilds first. */
    public void addTo(ArrayList<String> left, ArrayList<String> right) {
        sides[0].addTo(left);
        sides[1].addTo(right);
    }

    public int lineCount(int side) {
        return sides[side].count;
    }

    public String lineAt(int side, int i) {
        return sides[side].strings[i];
    }

    private DebugFact open(DebugGroupHandle handle) {
        DebugGroup group = DebugGroup.of(handle);
        Side side = sides[group.side()];
        // Groups are compared by identity; a group reopened after another group on the same side
        // gets a new spacer.
        if (side.lastGroup != group) {
            // A blank line between groups, but none before the first.
            if (side.count > 0) {
                side.next();
            }
            side.lastGroup = group;
        }
        return fact.into(side.next());
    }

    @Override
    public DebugFact line(DebugGroupHandle group) {
        return open(group);
    }

    @Override
    public DebugFact fact(DebugGroupHandle group, String name) {
        DebugGroup.requireName(name);
        // A fact line starts as "name: " and the caller appends the value.
        return open(group).text(name).text(SEPARATOR);
    }
}
