// Stand-in for GTNHLib's VertexFormatElement: one attribute of an interleaved vertex format.
package com.gtnewhorizon.gtnhlib.client.renderer.vertex;

import org.lwjgl.opengl.GL11;

public class VertexFormatElement {
    /**
     * Only four component types are defined here; GTNHLib's Type also covers unsigned short and
     * the 32-bit integer types.
     */
    public enum Type {
        FLOAT(4, GL11.GL_FLOAT), UBYTE(1, GL11.GL_UNSIGNED_BYTE), BYTE(1, GL11.GL_BYTE), SHORT(2, GL11.GL_SHORT);

        public final int size;
        public final int glType;

        Type(int size, int glType) {
            this.size = size;
            this.glType = glType;
        }
    }

    /** What an element carries, with the generic attribute location shaders bind it to. */
    public enum Usage {
        POSITION(0, false), COLOR(1, true), PRIMARY_UV(2, false), SECONDARY_UV(3, false), NORMAL(4, true), PADDING(-1, false);

        private final int attributeLocation;
        private final boolean normalized;

        Usage(int attributeLocation, boolean normalized) {
            this.attributeLocation = attributeLocation;
            this.normalized = normalized;
        }

        public int getAttributeLocation() {
            return attributeLocation;
        }

        public boolean isNormalized() {
            return normalized;
        }
    }

    private final Type type;
    private final Usage usage;
    private final int count;

    public VertexFormatElement(Type type, Usage usage, int count) {
        this.type = type;
        this.usage = usage;
        this.count = count;
    }

    public Type getType() {
        return type;
    }

    public Usage getUsage() {
        return usage;
    }

    public int getCount() {
        return count;
    }

    public int getByteSize() {
        return type.size * count;
    }
}
