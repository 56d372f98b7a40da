// Stand-in for a loaded shader pack: its name and the options the user changed in it.
package net.coderbot.iris.shaderpack;

import java.util.HashMap;
import java.util.Map;

public final class ShaderPack {
    public final String name;
    public final Map<String, String> changedOptions = new HashMap<>();

    public ShaderPack(String name) {
        this.name = name;
    }

    public String getProfileInfo() {
        return "Profile: Custom (+" + changedOptions.size() + " options changed by user)";
    }
}
