package com.pririto.angelica.debug.screen;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Compiled {@code CompatConfig.debugLineRules}: each rule {@code side|prefix|group|name} sends the
 * lines of one F3 column that start with {@code prefix} (format codes ignored) to a panel, or drops
 * them when the group is empty. With a name, the rest of the line after the prefix becomes that
 * fact's value. The first matching rule wins.
 */
final class DebugLineRules {

    private static final Logger LOGGER = LogManager.getLogger("Angelica");
    private static final char FORMAT = '\u00A7';

    /** @param side 0 left, 1 right, -1 both; @param group null to drop; @param name null for a plain line. */
    record Rule(int side, String prefix, DebugGroup group, String name) {

        /** Where the value starts: after the prefix and following spaces, or 0 for a plain line. */
        int payloadStart(String line) {
            if (name == null) return 0;
            int i = prefixEnd(line, prefix);
            while (i < line.length() && line.charAt(i) == ' ') i++;
            return i;
        }
    }

    private final Rule[] rules;

    private DebugLineRules(Rule[] rules) {
        this.rules = rules;
    }

    static DebugLineRules compile(DebugRegistry registry, String[] config) {
        final ArrayList<Rule> out = new ArrayList<>();
        if (config != null) {
            for (String raw : config) {
                final String[] parts = raw == null ? new String[0] : raw.split("\\|", -1);
                final int side = parts.length < 3 ? -2 : switch (parts[0].trim()) {
                    case "left" -> 0;
                    case "right" -> 1;
                    case "any" -> -1;
                    default -> -2;
                };
                final String groupId = side == -2 ? "" : parts[2].trim();
                final DebugGroup group = groupId.isEmpty() ? null : registry.groupById(groupId);
                if (side == -2 || parts.length > 4 || parts[1].isEmpty() || (group == null && !groupId.isEmpty())) {
                    LOGGER.warn("Ignoring debug line rule '{}': expected side|prefix|group|name with a known group", raw);
                    continue;
                }
                final String name = parts.length == 4 && !parts[3].trim().isEmpty() ? parts[3].trim() : null;
                out.add(new Rule(side, parts[1], group, name));
            }
        }
        return new DebugLineRules(out.toArray(new Rule[0]));
    }

    /** The first rule for this side whose prefix starts the line, or null. */
    Rule match(int side, String line) {
        for (Rule rule : rules) {
            if ((rule.side < 0 || rule.side == side) && prefixEnd(line, rule.prefix) >= 0) return rule;
        }
        return null;
    }

    /** True for a line of only spaces and format codes. */
    static boolean isBlank(String line) {
        for (int i = 0, n = line.length(); i < n; i++) {
            final char c = line.charAt(i);
            if (c == FORMAT && i + 1 < n) {
                i++;
            } else if (!Character.isWhitespace(c)) {
                return false;
            }
        }
        return true;
    }

    /** The index in {@code line} just past {@code prefix}, skipping format codes in the line, or -1. */
    private static int prefixEnd(String line, String prefix) {
        int i = 0;
        final int n = line.length();
        for (int p = 0; p < prefix.length(); p++) {
            while (i + 1 < n && line.charAt(i) == FORMAT) i += 2;
            if (i >= n || line.charAt(i) != prefix.charAt(p)) return -1;
            i++;
        }
        return i;
    }
}
