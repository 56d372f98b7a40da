package com.pririto.angelica.debug.screen;

import com.pririto.angelica.api.debug.DebugFact;
import com.pririto.angelica.api.debug.DebugGroupHandle;
import com.pririto.angelica.api.debug.DebugScreenDisplayer;

/** Collects a screen build into one {@link DebugGroupContents} per group. */
public final class GroupedDebugDisplayer implements DebugScreenDisplayer {

    private final DebugGroupContents[] groups;

    private final DebugFactImpl fact = new DebugFactImpl();

    public GroupedDebugDisplayer(DebugRegistry registry) {
        // One contents object per registry group, indexed by the same group index used in line and
        // fact.
        groups = new DebugGroupContents[registry.groupCount()];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = new DebugGroupContents(registry.groupAt(i));
        }
    }

    public DebugGroupContents contents(int index) {
        return groups[index];
    }

    /** Clears every group's lines; call before re-running display so stale lines from the previous frame don't persist. */
    public void reset() {
        for (int i = 0; i < groups.length; i++) {
            groups[i].reset();
        }
    }

    @Override
    public DebugFact line(DebugGroupHandle group) {
        // The single fact writer is re-pointed at each new line's text, so a DebugFact returned
        // earlier must not be used after the next line or fact call.
        return fact.into(groups[DebugGroup.of(group).index].addLine().text);
    }

    @Override
    public DebugFact fact(DebugGroupHandle group, String name) {
        // The name is checked before a line is added, so a rejected name adds nothing.
        return fact.into(groups[DebugGroup.of(group).index].addFact(DebugGroup.requireName(name)).text);
    }
}
