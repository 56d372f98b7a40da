package com.pririto.angelica.glsm.stacks;

import com.pririto.angelica.glsm.GLContextState;
import com.pririto.angelica.glsm.GLStateManager;
import com.pririto.angelica.glsm.backend.BackendManager;

import org.lwjgl.opengl.GL13;

/**
 * One GL capability ({@code cap}, on texture {@code unit} or -1 for a context-wide one). A cap of
 * 0 is tracked only. A pop restores the saved value and re-sends it when it differs.
 */
public class BooleanStateStack implements CowStateStack<Boolean> {
    private final GLContextState ctx;
    private final CowDepths depths;
    public final int cap;
    private final int unit;
    private boolean enabled;

    public BooleanStateStack(GLContextState ctx, int cap, int attribGroups, int unit, boolean enabled) {
        this.ctx = ctx;
        this.cap = cap;
        this.unit = unit;
        this.enabled = enabled;
        this.depths = new CowDepths(ctx, this, 1, attribGroups, 0, unit);
    }

    public BooleanStateStack(GLContextState ctx, int cap, int attribGroups) {
        this(ctx, cap, attribGroups, -1, false);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** The value as the application sees it (no deferring handler changes it here). */
    public boolean isEffectivelyEnabled() {
        return enabled;
    }

    public void enable() {
        setState(true);
    }

    public void disable() {
        setState(false);
    }

    private void setState(boolean value) {
        ctx.capabilityWritten(cap, unit);
        if (GLStateManager.isCachingEnabled() && value == enabled) return;
        beforeModify();
        enabled = value;
        applyToBackend();
    }

    /** Tracked state only; the backend is not told. */
    public void setEnabled(boolean value) {
        if (value == enabled) return;
        beforeModify();
        enabled = value;
    }

    /** Re-sends the tracked value. */
    public void applyToBackend() {
        if (cap == 0 || BackendManager.RENDER_BACKEND == null) return;
        final int active = ctx.activeTextureUnit.getValue();
        final boolean switchUnit = unit >= 0 && unit != active;
        if (switchUnit) BackendManager.RENDER_BACKEND.activeTexture(GL13.GL_TEXTURE0 + unit);
        if (enabled) BackendManager.RENDER_BACKEND.enable(cap);
        else BackendManager.RENDER_BACKEND.disable(cap);
        if (switchUnit) BackendManager.RENDER_BACKEND.activeTexture(GL13.GL_TEXTURE0 + active);
    }

    @Override
    public CowDepths cowDepths() {
        return depths;
    }

    @Override
    public void save(double[] out) {
        out[0] = enabled ? 1 : 0;
    }

    @Override
    public void load(double[] in) {
        final boolean value = in[0] != 0;
        if (value == enabled) return;
        enabled = value;
        applyToBackend();
    }
}
