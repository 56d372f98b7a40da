package com.pririto.angelica.helpers;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.ModContainer;

public final class LoadControllerHelper {

    private LoadControllerHelper() {}

    /** The loaded mod whose package (that of its @Mod class) holds {@code cls} most closely, or null. */
    public static ModContainer getOwningMod(Class<?> cls) {
        final String name = cls.getName();
        ModContainer owner = null;
        int longest = 0;
        for (ModContainer mod : Loader.instance().getModList()) {
            final String pkg = mod.getMod().getClass().getPackage().getName();
            if (pkg.length() > longest && name.startsWith(pkg + ".")) {
                owner = mod;
                longest = pkg.length();
            }
        }
        return owner;
    }
}
