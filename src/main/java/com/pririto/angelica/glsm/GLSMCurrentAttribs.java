/*
 * Keeps the current vertex attributes on the context for the fixed-function emulation. Each setter
 * first records the write in the exit capture, then stops if caching is on and the value is
 * unchanged. Otherwise it passes the owning state to GLStateManager.mod, stores the value, bumps a
 * generation counter and sets a dirty flag for the draw path. Texture unit 1 coordinates are
 * diverted into a separate lightmap pair. Shader and overlay colours are stored unconditionally,
 * with no generation or dirty flag.
 */
package com.pririto.angelica.glsm;

import com.pririto.angelica.glsm.states.Color4;

import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL13;

/** Current vertex attributes: colour, normal, texture coordinates, lightmap, shader and overlay colours. */
public final class GLSMCurrentAttribs {
    private GLSMCurrentAttribs() {}

    public static Color4 getColor() {
        return GLStateManager.ctx().color;
    }

    public static void glColor4f(float red, float green, float blue, float alpha) {
        final GLContextState ctx = GLStateManager.ctx();
        // The capture write comes before the cache check, so even a redundant call is recorded.
        ctx.exitCapture.write(ExitStateCapture.COLOR);
        final Color4 c = ctx.color;
        if (GLStateManager.isCachingEnabled() && c.getRed() == red && c.getGreen() == green
                && c.getBlue() == blue && c.getAlpha() == alpha) return;
        GLStateManager.mod(ctx.color);
        c.setRed(red);
        c.setGreen(green);
        c.setBlue(blue);
        c.setAlpha(alpha);
        ctx.colorGeneration++;
        ctx.dirtyColorAttrib = true;
    }

    public static void glNormal3f(float x, float y, float z) {
        final GLContextState ctx = GLStateManager.ctx();
        ctx.exitCapture.write(ExitStateCapture.NORMAL);
        final Vector3f n = ctx.ffp.currentNormal;
        if (GLStateManager.isCachingEnabled() && n.x == x && n.y == y && n.z == z) return;
        GLStateManager.mod(ctx.ffp.normalStack);
        n.set(x, y, z);
        ctx.ffp.normalGeneration++;
        ctx.dirtyNormalAttrib = true;
    }

    public static void glTexCoord4f(float s, float t, float r, float q) {
        final GLContextState ctx = GLStateManager.ctx();
        ctx.exitCapture.write(ExitStateCapture.TEXCOORD);
        setTexCoord(ctx, 0, s, t, r, q);
    }

    /**
     * Shared by glTexCoord4f and setLightmapTextureCoords; unit indexes currentTexCoords, so
     * GL_TEXTURE2 gives index 2.
     */
    private static void setTexCoord(GLContextState ctx, int unit, float s, float t, float r, float q) {
        final Vector4f tc = ctx.ffp.currentTexCoords[unit];
        if (GLStateManager.isCachingEnabled() && tc.x == s && tc.y == t && tc.z == r && tc.w == q) return;
        GLStateManager.mod(ctx.ffp.texCoordStack);
        tc.set(s, t, r, q);
        ctx.ffp.texCoordGeneration++;
        ctx.dirtyTexCoordAttrib = true;
    }

    /** Texture coordinates of unit {@code target} (GL_TEXTUREi); those of GL_TEXTURE1 are the lightmap's. */
    public static void setLightmapTextureCoords(int target, float x, float y) {
        final GLContextState ctx = GLStateManager.ctx();
        // GL_TEXTURE1 is kept apart as lightmap brightness; any other unit gets its texture
        // coordinate slot set with r=0 and q=1.
        if (target != GL13.GL_TEXTURE1) {
            if (target == GL13.GL_TEXTURE0) ctx.exitCapture.write(ExitStateCapture.TEXCOORD);
            else GLStateManager.rejectExitCapture();
            setTexCoord(ctx, target - GL13.GL_TEXTURE0, x, y, 0, 1);
            return;
        }
        ctx.exitCapture.write(ExitStateCapture.LIGHTMAP);
        // Unlike the other setters, this path makes no mod call and bumps no generation; only the
        // dirty flag marks the change.
        if (ctx.lastBrightnessX == x && ctx.lastBrightnessY == y && GLStateManager.isCachingEnabled()) return;
        ctx.lastBrightnessX = x;
        ctx.lastBrightnessY = y;
        ctx.dirtyLightmapAttrib = true;
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        final GLContextState ctx = GLStateManager.ctx();
        ctx.exitCapture.write(ExitStateCapture.SHADER_COLOR);
        // There is no cache check or dirty flag, so the four values are always overwritten.
        ctx.shaderColorR = red;
        ctx.shaderColorG = green;
        ctx.shaderColorB = blue;
        ctx.shaderColorA = alpha;
    }

    public static void setOverlayColor(float red, float green, float blue, float alpha) {
        final GLContextState ctx = GLStateManager.ctx();
        ctx.exitCapture.write(ExitStateCapture.OVERLAY_COLOR);
        ctx.overlayR = red;
        ctx.overlayG = green;
        ctx.overlayB = blue;
        ctx.overlayA = alpha;
    }
}
