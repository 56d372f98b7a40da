/*
 * Tracks one texture unit's bound target and texture, plus a separate buffer texture binding, for
 * GL_TEXTURE_BIT. Each instance passes its unit to CowDepths, which registers it with the context
 * under that unit.
 */
package com.pririto.angelica.glsm.stacks;

import com.pririto.angelica.glsm.GLContextState;
import com.pririto.angelica.glsm.states.TextureBinding;

import org.lwjgl.opengl.GL11;

/** Texture bindings of one unit (GL_TEXTURE_BIT). */
public final class TextureBindingStack extends TextureBinding implements CowStateStack<TextureBinding> {
    private final CowDepths depths;

    public TextureBindingStack(GLContextState ctx, int unit) {
        depths = new CowDepths(ctx, this, 3, GL11.GL_TEXTURE_BIT, 0x1000, unit);
    }

    /**
     * Only one target and texture are kept per unit, and a new call replaces both.
     */
    public void setBinding(int target, int texture) {
        this.target = target;
        this.binding = texture;
    }

    public void setBufferBinding(int texture) {
        this.bufferBinding = texture;
    }

    @Override
    public CowDepths cowDepths() { return depths; }

    @Override
    public void save(double[] o) {
        o[0] = target; o[1] = binding; o[2] = bufferBinding;
    }

    @Override
    public void load(double[] i) {
        target = (int) i[0]; binding = (int) i[1]; bufferBinding = (int) i[2];
    }
}
