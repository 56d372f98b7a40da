// Example of another mod's tile renderer on the mod's tile-renderer API: its pane is built once as a mesh
// (TesrMeshProvider) in a material carrying a shader of its own (GLSL in its assets), whose one uniform, the
// time, it pushes through TesrShaderUniforms.
package com.example.debugexample;

import com.gtnewhorizon.gtnhlib.client.renderer.vertex.DefaultVertexFormat;
import com.pririto.angelica.api.tesr.TesrMaterial;
import com.pririto.angelica.api.tesr.TesrMeshProvider;
import com.pririto.angelica.api.tesr.TesrMeshSink;
import com.pririto.angelica.api.tesr.TesrShader;
import com.pririto.angelica.api.tesr.TesrShaderUniforms;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import org.lwjgl.opengl.GL20;

public class ExampleTileRenderer extends TileEntitySpecialRenderer implements TesrMeshProvider, TesrShaderUniforms {
    /** The example mod's tile entity, drawn by this renderer. */
    public static class Tile extends TileEntity {}

    private static final ResourceLocation TEXTURE = new ResourceLocation("debugexample", "textures/tile.png");
    private final TesrMaterial material = TesrMaterial.builder().noCull().shader(new TesrShader("debugexample:stripes",
        new ResourceLocation("debugexample", "shaders/stripes.vert"), new ResourceLocation("debugexample", "shaders/stripes.frag"), this))
        .build();
    /** u_Time in the baked and the instanced program. */
    private final int[] timeLocation = new int[2];

    @Override
    public Object angelica$meshKey(TileEntity te) {
        return this;
    }

    @Override
    public void angelica$build(TesrMeshSink sink, TileEntity te) {
        Tessellator t = sink.angelica$bucket(DefaultVertexFormat.POSITION_TEXTURE_NORMAL, TEXTURE, material);
        t.func_78375_b(0F, 0F, -1F);
        t.func_78374_a(0.0625, 0.0625, 0.5, 0, 1);
        t.func_78374_a(0.0625, 0.9375, 0.5, 0, 0);
        t.func_78374_a(0.9375, 0.9375, 0.5, 1, 0);
        t.func_78374_a(0.9375, 0.0625, 0.5, 1, 1);
    }

    @Override
    public void angelica$linked(int program, boolean instanced) {
        timeLocation[instanced ? 1 : 0] = GL20.glGetUniformLocation(program, "u_Time");
    }

    @Override
    public void angelica$bound(int program, boolean instanced) {
        GL20.glUniform1f(timeLocation[instanced ? 1 : 0], Minecraft.func_71410_x().field_71441_e.func_82737_E() / 40F);
    }

    @Override
    public void func_147500_a(TileEntity te, double x, double y, double z, float partialTicks) {
        // Drawn from its mesh only: the mod takes every renderer that offers a mesh key.
    }
}
