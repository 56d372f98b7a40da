package com.pririto.angelica.glsm.texture;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

/**
 * Depth texture formats: internal format, pixel format ({@link #getGlFormat()}) and component type
 * ({@link #getGlType()}), the order glTexImage2D takes them in after the size.
 */
public enum DepthBufferFormat {
    DEPTH(GL11.GL_DEPTH_COMPONENT, GL11.GL_DEPTH_COMPONENT, GL11.GL_UNSIGNED_INT),
    DEPTH16(GL14.GL_DEPTH_COMPONENT16, GL11.GL_DEPTH_COMPONENT, GL11.GL_UNSIGNED_SHORT),
    DEPTH24(GL14.GL_DEPTH_COMPONENT24, GL11.GL_DEPTH_COMPONENT, GL11.GL_UNSIGNED_INT),
    DEPTH32(GL14.GL_DEPTH_COMPONENT32, GL11.GL_DEPTH_COMPONENT, GL11.GL_UNSIGNED_INT),
    DEPTH32F(GL30.GL_DEPTH_COMPONENT32F, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT),
    DEPTH_STENCIL(GL30.GL_DEPTH_STENCIL, GL30.GL_DEPTH_STENCIL, GL30.GL_UNSIGNED_INT_24_8),
    DEPTH24_STENCIL8(GL30.GL_DEPTH24_STENCIL8, GL30.GL_DEPTH_STENCIL, GL30.GL_UNSIGNED_INT_24_8),
    DEPTH32F_STENCIL8(GL30.GL_DEPTH32F_STENCIL8, GL30.GL_DEPTH_STENCIL, GL30.GL_FLOAT_32_UNSIGNED_INT_24_8_REV);

    private final int internalFormat;
    private final int type;
    private final int format;

    DepthBufferFormat(int internalFormat, int format, int type) {
        this.internalFormat = internalFormat;
        this.type = type;
        this.format = format;
    }

    /** The format with this internal format, or {@link #DEPTH} for any other value. */
    public static DepthBufferFormat fromGlEnumOrDefault(int glEnum) {
        for (DepthBufferFormat f : values()) {
            if (f.internalFormat == glEnum) return f;
        }
        return DEPTH;
    }

    public int getGlInternalFormat() {
        return internalFormat;
    }

    /** The component type. */
    public int getGlType() {
        return type;
    }

    /** The pixel format: GL_DEPTH_COMPONENT or GL_DEPTH_STENCIL. */
    public int getGlFormat() {
        return format;
    }

    public boolean isCombinedStencil() {
        return format == GL30.GL_DEPTH_STENCIL;
    }
}
