/*
 * Shadows the modelview, projection and per-unit texture matrix stacks of the current context.
 * glMatrixMode picks the stack that current() resolves for each later operation. Each operation
 * first reports to the exit capture, then edits that stack and bumps the matching generation
 * counter through changed(). The fixed-function sync compares those counters to decide whether to
 * reload matrices into the driver, so the driver picks up an edit only once some counter has
 * moved.
 */
package com.pririto.angelica.glsm;

import com.pririto.angelica.glsm.stacks.MatrixStack;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL11;

/** The modelview, projection and texture matrix stacks. */
public final class GLSMMatrices {
    private GLSMMatrices() {}

    /** GL-style depth: 1 with nothing pushed. */
    public static int getMatrixStackDepth(Matrix4fStack stack) {
        // Requires the project's MatrixStack; any other Matrix4fStack fails the cast.
        return ((MatrixStack) stack).depth();
    }

    public static Matrix4fc getModelViewMatrix() {
        return GLStateManager.ctx().modelViewMatrix;
    }

    public static Matrix4fc getProjectionMatrix() {
        return GLStateManager.ctx().projectionMatrix;
    }

    public static void glMatrixMode(int mode) {
        final GLContextState ctx = GLStateManager.ctx();
        ctx.exitCapture.write(ExitStateCapture.MATRIX_MODE);
        if (ctx.matrixMode.getMode() != mode) GLStateManager.mod(ctx.matrixMode).setValue(mode);
    }

    private static MatrixStack current(GLContextState ctx) {
        // Any mode other than projection or texture, including unknown values, falls back to
        // modelview. The texture stack depends on the active texture unit.
        return switch (ctx.matrixMode.getMode()) {
            case GL11.GL_PROJECTION -> ctx.projectionMatrix;
            case GL11.GL_TEXTURE -> ctx.textures.getTextureUnitMatrix(ctx.activeTextureUnit.getValue());
            default -> ctx.modelViewMatrix;
        };
    }

    /**
     * The linear flag is false only for translation, which leaves the upper-left 3x3 part alone,
     * so mvLinearGeneration moves only when that part may change.
     */
    private static void changed(GLContextState ctx, int mode, boolean linear) {
        switch (mode) {
            case GL11.GL_PROJECTION -> ctx.projGeneration++;
            case GL11.GL_TEXTURE -> ctx.texMatrixGeneration++;
            default -> {
                ctx.mvGeneration++;
                if (linear) ctx.mvLinearGeneration++;
            }
        }
    }

    public static void glPushMatrix() {
        final GLContextState ctx = GLStateManager.ctx();
        // This is reported to the exit capture before the overflow check, so a refused push is
        // still recorded.
        ctx.exitCapture.pushMatrix();
        final MatrixStack stack = current(ctx);
        // Depth counts 1 with nothing pushed. Modelview refuses at 34 (after 33 pushes) and the
        // other stacks refuse at 4 (after 3 pushes).
        if (stack.depth() >= (stack == ctx.modelViewMatrix ? 34 : 4)) {
            GLStateManager.warnOnce("matrix-overflow", "glPushMatrix: matrix stack overflow; ignoring");
            return;
        }
        // Pushing keeps the top matrix as it was, so no generation moves.
        stack.pushMatrix();
    }

    public static void glPopMatrix() {
        final GLContextState ctx = GLStateManager.ctx();
        ctx.exitCapture.popMatrix();
        final MatrixStack stack = current(ctx);
        // Depth 1 means only the base matrix remains.
        if (stack.depth() == 1) {
            GLStateManager.warnOnce("matrix-underflow", "glPopMatrix: matrix stack underflow; ignoring");
            return;
        }
        stack.popMatrix();
        changed(ctx, ctx.matrixMode.getMode(), true);
    }

    public static void glLoadIdentity() {
        final GLContextState ctx = GLStateManager.ctx();
        // The capture flag is true for calls that overwrite the whole matrix and false for those
        // that multiply onto it.
        ctx.exitCapture.matrixChange(true);
        current(ctx).identity();
        changed(ctx, ctx.matrixMode.getMode(), true);
    }

    public static void glOrtho(double left, double right, double bottom, double top, double zNear, double zFar) {
        final GLContextState ctx = GLStateManager.ctx();
        ctx.exitCapture.matrixChange(false);
        current(ctx).ortho((float) left, (float) right, (float) bottom, (float) top, (float) zNear, (float) zFar);
        changed(ctx, ctx.matrixMode.getMode(), true);
    }

    public static void glFrustum(double left, double right, double bottom, double top, double zNear, double zFar) {
        final GLContextState ctx = GLStateManager.ctx();
        ctx.exitCapture.matrixChange(false);
        current(ctx).frustum((float) left, (float) right, (float) bottom, (float) top, (float) zNear, (float) zFar);
        changed(ctx, ctx.matrixMode.getMode(), true);
    }

    /** Rotates by {@code angle} degrees about the axis, which GL normalises. */
    public static void glRotatef(float angle, float x, float y, float z) {
        final GLContextState ctx = GLStateManager.ctx();
        ctx.exitCapture.matrixChange(false);
        final float length = (float) Math.sqrt(x * x + y * y + z * z);
        // The axis is normalised here: (0, 3, 4) has length 5 and becomes (0, 0.6, 0.8), and an
        // angle of 90 becomes about 1.5708 radians. A zero axis gives NaN components.
        current(ctx).rotate((float) Math.toRadians(angle), x / length, y / length, z / length);
        changed(ctx, ctx.matrixMode.getMode(), true);
    }

    public static void glTranslatef(float x, float y, float z) {
        // The floats widen to double and narrow back to float unchanged.
        glTranslated(x, y, z);
    }

    public static void glTranslated(double x, double y, double z) {
        final GLContextState ctx = GLStateManager.ctx();
        ctx.exitCapture.matrixChange(false);
        current(ctx).translate((float) x, (float) y, (float) z);
        changed(ctx, ctx.matrixMode.getMode(), false);
    }

    public static void glScalef(float x, float y, float z) {
        final GLContextState ctx = GLStateManager.ctx();
        ctx.exitCapture.matrixChange(false);
        current(ctx).scale(x, y, z);
        changed(ctx, ctx.matrixMode.getMode(), true);
    }

    public static void setModelViewMatrix(Matrix4fc matrix) {
        final GLContextState ctx = GLStateManager.ctx();
        // Writes the modelview top whatever the current matrix mode is.
        ctx.exitCapture.matrixChange(GL11.GL_MODELVIEW, 0, true);
        ctx.modelViewMatrix.set(matrix);
        changed(ctx, GL11.GL_MODELVIEW, true);
    }

    public static void setTextureMatrix(int unit, Matrix4f matrix) {
        final GLContextState ctx = GLStateManager.ctx();
        ctx.exitCapture.matrixChange(GL11.GL_TEXTURE, unit, true);
        // Addresses the given unit rather than the active one, and bumps the texture generation
        // directly instead of going through changed().
        ctx.textures.getTextureUnitMatrix(unit).set(matrix);
        ctx.texMatrixGeneration++;
    }
}
