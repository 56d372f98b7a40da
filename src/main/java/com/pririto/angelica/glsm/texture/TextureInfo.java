package com.pririto.angelica.glsm.texture;

import lombok.Getter;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL46;

/** What the state manager saw of one texture object: its target, level-0 storage and filters. */
@Getter
public final class TextureInfo {
    private final int target;
    private int width;
    private int height;
    private int internalFormat;
    private int minFilter = GL11.GL_NEAREST_MIPMAP_LINEAR;
    private int magFilter = GL11.GL_LINEAR;
    private float maxAnisotropy = 1.0f;
    /** Changes whenever anything recorded here changes. */
    private int changeStamp;
    /** Counts uploads into the texture's pixels. */
    private int uploadGeneration;
    /** Set once the texture was attached to a framebuffer, so its pixels may change without an upload. */
    private boolean writtenOutsideUploads;

    TextureInfo(int target, int stamp) {
        this.target = target;
        this.changeStamp = stamp;
    }

    void image(int level, int internalFormat, int width, int height, int stamp) {
        if (level == 0) {
            this.internalFormat = internalFormat;
            this.width = width;
            this.height = height;
        }
        upload(stamp);
    }

    void upload(int stamp) {
        uploadGeneration++;
        changeStamp = stamp;
    }

    void parameter(int pname, float value, int stamp) {
        switch (pname) {
            case GL11.GL_TEXTURE_MIN_FILTER -> minFilter = (int) value;
            case GL11.GL_TEXTURE_MAG_FILTER -> magFilter = (int) value;
            case GL46.GL_TEXTURE_MAX_ANISOTROPY -> maxAnisotropy = value;
            default -> { return; }
        }
        changeStamp = stamp;
    }

    void writtenOutside(int stamp) {
        writtenOutsideUploads = true;
        changeStamp = stamp;
    }
}
