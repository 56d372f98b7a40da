/*
 * Checks how F3 lines from other mods are placed by configured line rules. Each rule string names
 * a side, a text prefix, a target group and an optional row name, and DebugLineRules compiles the
 * rules against a DebugRegistry, dropping malformed ones. The first test runs ForgeLineFilter over
 * left and right line lists and collects each placed line through a callback. The second test
 * calls the compiled rules directly.
 */
package com.pririto.angelica.debug.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.pririto.angelica.api.debug.DebugEntryCategory;
import com.pririto.angelica.api.debug.DebugEntrySpec;
import com.pririto.angelica.api.debug.DebugGroupSpec;
import com.pririto.angelica.config.CompatConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DebugLineRulesTest {

    /** Another mod's F3 line lands in the panel a configured rule names; unplaced lines go to Other. */
    @Test
    void forgeLineSortedByConfiguredRule() {
        final DebugRegistry registry = new DebugRegistry();
        final DebugGroup rendering = registry.registerGroup(new DebugGroupSpec("angelica:rendering"));
        // The two Other groups are registered with one text entry each so unmatched lines have a
        // place to go; the right-hand one is put on side 1.
        registry.registerGroup(new DebugGroupSpec(DebugGroup.OTHER_LEFT.id).order(800));
        final DebugGroup otherRight = registry.registerGroup(new DebugGroupSpec(DebugGroup.OTHER_RIGHT.id).side(1));
        registry.registerEntry(new DebugEntrySpec(DebugGroup.OTHER_LEFT.id, DebugEntryCategory.SCREEN_TEXT));
        registry.registerEntry(new DebugEntrySpec(DebugGroup.OTHER_RIGHT.id, DebugEntryCategory.SCREEN_TEXT));
        registry.freeze();
        final DebugScreenEntryList entries = new DebugScreenEntryList(registry);
        entries.load();
        entries.setOverlayVisible(true);
        // The filter reads this static setting; the second rule has an empty group and name, which
        // drops [Spam] lines on either side.
        CompatConfig.debugLineRules = new String[] {"left|Example: |angelica:rendering|Example", "any|[Spam]||"};

        final ArrayList<String> left = new ArrayList<>(), right = new ArrayList<>();
        // The expected list has only two entries, so the lines added here and the [Spam] line
        // produce no callback.
        ForgeDebugPlaceholders.add(left, right, true, false, List.of("Forge 10.13"));
        // The leading colour code does not stop the Example: prefix from matching, and because the
        // payload starts after the prefix, only §f42 is reported.
        left.add("\u00a7eExample: \u00a7f42");
        left.add("[Spam] ignore me");
        right.add("Right mod line");
        final List<String> got = new ArrayList<>();
        // payloadStart is an index into line, so substring gives the text after the matched
        // prefix; a line placed without a named rule reports a null name.
        new ForgeLineFilter(registry).sample(left, right,
            (group, line, payloadStart, name) -> got.add(group + " " + name + " " + line.substring(payloadStart)));
        // Group indices are assigned by the registry, so they are read from the returned groups
        // rather than written as numbers.
        assertEquals(List.of(rendering.index() + " Example \u00a7f42", otherRight.index() + " null Right mod line"), got);
    }

    @Test
    void parsesAndMatchesRules() {
        final DebugRegistry registry = new DebugRegistry();
        final DebugGroup mine = registry.registerGroup(new DebugGroupSpec("test:mine"));
        // The three rules marked invalid are dropped without an exception, leaving three usable
        // rules.
        final DebugLineRules rules = DebugLineRules.compile(registry, new String[] {
            "left|Tasks: |test:mine|Tasks",   // fact
            "bad rule",                        // too few parts
            "up|x|test:mine|",                 // unknown side
            "left|x|test:nope|",               // unknown group
            "any|[Spam]||",                    // dropped everywhere
            "right|Mine|test:mine",            // plain line, right column only
        });

        // Side 0 is the left column and 1 the right: the left-only Tasks rule answers on 0 and
        // gives null on 1.
        final DebugLineRules.Rule fact = rules.match(0, "\u00a7eTasks: \u00a7f12");
        assertSame(mine, fact.group());
        assertEquals("Tasks", fact.name());
        // A second match returns the very same name instance, which is taken from the rule rather
        // than from the line.
        assertSame(fact.name(), rules.match(0, "Tasks: 3").name());
        // payloadStart skips both the colour code and the prefix: in §eTasks: §f12 the prefix ends
        // at index 9, which leaves §f12.
        assertEquals("\u00a7f12", "\u00a7eTasks: \u00a7f12".substring(fact.payloadStart("\u00a7eTasks: \u00a7f12")));
        assertNull(rules.match(1, "Tasks: 3"));

        // A rule with an empty group still matches but carries no group, which means the line is
        // dropped.
        final DebugLineRules.Rule drop = rules.match(1, "[Spam] hello");
        assertNull(drop.group());
        // A rule without a name field keeps the whole line as payload, starting at 0, and has no
        // name; because it is right-only, it gives null on the left.
        final DebugLineRules.Rule plain = rules.match(1, "Mine line");
        assertNull(plain.name());
        assertEquals(0, plain.payloadStart("Mine line"));
        assertNull(rules.match(0, "Mine line"));
        // The left rule for x named an unknown group and was discarded, so x has no match.
        assertNull(rules.match(0, "x"));

        // A line is blank when only spaces and formatting codes remain; one visible letter makes
        // it non-blank.
        assertTrue(DebugLineRules.isBlank(" \u00a7r \u00a7a"));
        assertFalse(DebugLineRules.isBlank(" a"));
    }
}
