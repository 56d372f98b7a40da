package com.pririto.angelica.rendering.tesr;

import com.pririto.angelica.api.tesr.TesrMeshProvider;
import com.pririto.angelica.glsm.GLSMMatrices;

import net.coderbot.iris.uniforms.CapturedRenderingState;
import net.minecraft.tileentity.TileEntity;

/**
 * Routes TESRs that implement {@link TesrMeshProvider} through the cached mesh backend;
 * {@code false} when the renderer is not a provider or supplies no mesh key.
 */
@SuppressWarnings("unused")
public final class TesrProviderDispatch {

    private TesrProviderDispatch() {}

    @SuppressWarnings("deprecation")
    public static int blockMetadata(TileEntity te) {
        if (te == null) {
            return 0;
        }
        // Without a world the metadata getter cannot look anything up, so the stored field is read
        // directly and clamped so an unset negative value reports as 0.
        if (te.func_145831_w() == null) {
            return Math.max(0, te.field_145847_g);
        }
        return te.func_145832_p();
    }

    /** @return true if a backend consumed the draw, false if the vanilla path must run. */
    public static boolean tryRender(final Object renderer, final TileEntity te,
            final double x, final double y, final double z) {
        if (!(renderer instanceof TesrMeshProvider provider)) {
            return false;
        }
        final Object meshKey = provider.angelica$meshKey(te);
        if (meshKey == null) {
            return false; // not drawn; the vanilla path renders it.
        }
        // The block entity is pushed before it is set so that the finally block can restore
        // whatever was current, even when rendering throws.
        CapturedRenderingState.INSTANCE.pushCurrentBlockEntity();
        CapturedRenderingState.INSTANCE.setCurrentBlockEntity(te == null ? null : te.func_145838_q(),
                blockMetadata(te));
        // The transform below changes the matrix stack; push and pop keep it out of the caller's
        // state on both success and failure.
        GLSMMatrices.glPushMatrix();
        try {
            // Load the instance matrix the backend renders against (provider.angelica$transform).
            provider.angelica$transform(te, x, y, z);
            // The dirty flag is queried on every draw, so the backend can rebuild a cached mesh
            // under an unchanged key.
            AngelicaTesrMeshCache.INSTANCE.renderCached(meshKey, provider.angelica$meshDirty(te), provider, te);
        } finally {
            GLSMMatrices.glPopMatrix();
            CapturedRenderingState.INSTANCE.popCurrentBlockEntity();
        }
        return true;
    }
}
