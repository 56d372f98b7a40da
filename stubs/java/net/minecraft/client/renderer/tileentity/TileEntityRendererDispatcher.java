// Stand-in for the game's TileEntityRendererDispatcher: the special renderer per tile entity class.
package net.minecraft.client.renderer.tileentity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.tileentity.TileEntity;

public class TileEntityRendererDispatcher {
    /** instance */
    public static final TileEntityRendererDispatcher field_147556_a = new TileEntityRendererDispatcher();
    /** staticPlayerX/Y/Z: the camera position */
    public static double field_147554_b, field_147555_c, field_147552_d;
    /** mapSpecialRenderers */
    public final Map<Class<?>, TileEntitySpecialRenderer> field_147559_m = new HashMap<>();

    /** getSpecialRenderer */
    public TileEntitySpecialRenderer func_147547_b(TileEntity te) {
        return te == null ? null : field_147559_m.get(te.getClass());
    }

    /** renderTileEntity: draws it camera-relative when it has a special renderer */
    public void func_147544_a(TileEntity te, float partialTicks) {
        TileEntitySpecialRenderer r = func_147547_b(te);
        if (r == null) return;
        // tile light hook: the mod's per-tick cache answers the light lookup
        int light = com.pririto.angelica.rendering.tesr.TesrLightCache.getLightBrightnessForSkyBlocks(te.field_145850_b,
            te.field_145851_c, te.field_145848_d, te.field_145849_e, 0);
        OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, light % 65536, light / 65536F);
        double x = te.field_145851_c - field_147554_b, y = te.field_145848_d - field_147555_c, z = te.field_145849_e - field_147552_d;
        com.pririto.angelica.rendering.tesr.TranslucentPeel.beforeBlockEntity();
        // mesh-provider hook: the mod's cached-mesh backend takes renderers that offer a mesh
        if (!com.pririto.angelica.rendering.tesr.TesrProviderDispatch.tryRender(r, te, x, y, z)) r.func_147500_a(te, x, y, z, partialTicks);
    }
}
