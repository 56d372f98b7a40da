package org.mibevia.embeddium.impl.gl.shader;

import java.util.ArrayList;
import java.util.List;

/** An ordered list of shader defines; one without a value is a presence flag. */
public final class ShaderConstants {
    public static final ShaderConstants EMPTY = builder().build();

    private final List<String> defines;

    private ShaderConstants(List<String> defines) {
        this.defines = defines;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The defines as {@code #define NAME [VALUE]} lines, in the order they were added. */
    public List<String> getDefineStrings() {
        return this.defines;
    }

    public static class Builder {
        private final List<String> defines = new ArrayList<>();

        public Builder add(String name) {
            return this.add(name, "");
        }

        public Builder add(String name, String value) {
            this.defines.add(value.isEmpty() ? "#define " + name : "#define " + name + " " + value);
            return this;
        }

        public ShaderConstants build() {
            return new ShaderConstants(List.copyOf(this.defines));
        }
    }
}
