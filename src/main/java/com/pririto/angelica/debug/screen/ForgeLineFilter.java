package com.pririto.angelica.debug.screen;

import com.pririto.angelica.config.CompatConfig;

import java.util.ArrayList;

/**
 * Sorts the free-form lines Forge pushes into the left and right columns into per-group line buckets.
 */
public final class ForgeLineFilter {

    /** Receives each routed line; a null line marks a separator in that group. */
    public interface Sink {

        void add(int bucket, String line, int payloadStart, String name);
    }

    private final DebugRegistry registry;

    /** The gates: index 0 is the left column, index 1 the right. */
    private final DebugEntryDef[] gates;

    private final DebugGroup[] others;

    private DebugLineRules rules;

    private String[] rulesConfig;

    ForgeLineFilter(DebugRegistry registry) {
        this.registry = registry;
        gates = new DebugEntryDef[] {
            registry.entryById(DebugGroup.OTHER_LEFT.id),
            registry.entryById(DebugGroup.OTHER_RIGHT.id)
        };
        others = new DebugGroup[] { registry.groupById(DebugGroup.OTHER_LEFT.id), registry.groupById(DebugGroup.OTHER_RIGHT.id) };
    }

    /** Re-reads debugLineRules from CompatConfig, recompiling only when the array instance changed. */
    public void sample(ArrayList<String> left, ArrayList<String> right, Sink sink) {
        final String[] config = CompatConfig.debugLineRules;
        // Compiles on first use and whenever the config array is a different instance; an edited
        // array reused in place is not recompiled.
        if (rules == null || config != rulesConfig) {
            rules = DebugLineRules.compile(registry, config);
            rulesConfig = config;
        }
        sampleSide(0, left, sink);
        sampleSide(1, right, sink);
    }

    private void sampleSide(int side, ArrayList<String> lines, Sink sink) {
        final DebugEntryDef gate = gates[side];
        final DebugGroup other = others[side];
        // Either Other entry or group may be missing from the registry; that side is then routed
        // nowhere.
        if (gate == null || other == null) return;
        final boolean otherEnabled = gate.isEnabled();
        final int size = lines.size();
        // When a placeholder is present, skip as many null lines as it added.
        int nullBudget = 0;
        for (int i = 0; i < size; i++) {
            if (ForgeDebugPlaceholders.isPlaceholder(lines.get(i))) {
                nullBudget = ForgeDebugPlaceholders.nullsAdded(side);
                break;
            }
        }
        boolean otherEmitted = false;
        // A blank/gap after Other output arms a separator, emitted before the next line placed into `other`.
        boolean separatorPending = false;
        for (int i = 0; i < size; i++) {
            final String line = lines.get(i);
            if (line == null && nullBudget > 0) {
                nullBudget--;
                continue;
            }
            if (line == null || DebugLineRules.isBlank(line)) {
                // Leading, trailing and repeated gaps collapse: at most one separator is emitted,
                // and only when another Other line follows.
                separatorPending |= otherEmitted;
                continue;
            }
            if (ForgeDebugPlaceholders.isPlaceholder(line)) continue;
            final DebugLineRules.Rule rule = rules.match(side, line);
            // Unmatched lines go to this side's Other group; a rule with a null group drops the
            // line.
            final DebugGroup group = rule == null ? other : rule.group();
            if (group == null) continue; // explicitly dropped
            // Lines for a hidden Other panel are dropped.
            if (group == other) {
                // The separator state is left as is, so the gap is not carried across hidden Other
                // lines.
                if (!otherEnabled) continue;
                if (separatorPending) sink.add(other.index(), null, 0, null);
                separatorPending = false;
                otherEmitted = true;
            }
            if (rule == null) {
                sink.add(group.index(), line, 0, null);
            } else {
                // Only matched lines carry a name and payload offset; unmatched lines pass offset
                // 0 and a null name.
                sink.add(group.index(), line, rule.payloadStart(line), rule.name());
            }
        }
    }
}
