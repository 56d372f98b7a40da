package com.pririto.angelica.config;

import com.gtnewhorizon.gtnhlib.config.Config;

@Config(modid = "angelica", category = "compat")
public class CompatConfig {

    /**
     * Routes other mods' F3 lines into panels, one rule per element:
     * {@code side|prefix|group|name}. side is {@code left}, {@code right} or {@code any}; prefix is
     * the text the line starts with (format codes ignored); group is a panel id, or empty to drop
     * the line; name, if given, shows the rest of the line as a fact of that name.
     */
    public static String[] debugLineRules = {};
}
