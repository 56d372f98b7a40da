// Stand-in for the terrain renderer's chunk renderer: the block atlas (a blank placeholder sprite
// per block, mipmapped) with its edge mask, the terrain program built from the vertex format's
// generated fetch code and shader library with the edge-masked sampling defines, the shared quad
// index buffer, and the draw of each section's mesh, region by region.
package com.pririto.angelica.rendering.celeritas;

import com.pririto.angelica.glsm.GLSMBuffers;
import com.pririto.angelica.glsm.GLSMPrograms;
import com.pririto.angelica.glsm.GLSMTextures;
import com.pririto.angelica.glsm.GLSMVertexInput;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.block.Block;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryUtil;
import org.mibevia.embeddium.impl.gl.shader.GlProgram;
import org.mibevia.embeddium.impl.gl.shader.GlShader;
import org.mibevia.embeddium.impl.gl.shader.ShaderConstants;
import org.mibevia.embeddium.impl.gl.shader.ShaderType;
import org.mibevia.embeddium.impl.render.chunk.LocalSectionIndex;
import org.mibevia.embeddium.impl.render.chunk.lists.ChunkRenderList;
import org.mibevia.embeddium.impl.render.chunk.lists.SortedRenderLists;
import org.mibevia.embeddium.impl.render.chunk.region.RenderRegion;
import org.mibevia.embeddium.impl.render.chunk.terrain.sampling.AtlasEdgeMask;
import org.mibevia.embeddium.impl.render.chunk.terrain.sampling.TerrainSampling;
import org.mibevia.embeddium.impl.render.chunk.vertex.format.ChunkMeshFormats;
import org.mibevia.embeddium.impl.render.chunk.vertex.format.VertexFetchGenerator;
import org.mibevia.embeddium.impl.render.chunk.vertex.format.VertexFetchMode;
import org.mibevia.embeddium.impl.render.shader.ShaderLoader;

final class ChunkRenderer {
    static final int ATLAS_UNIT = 11, EDGE_MASK_UNIT = 12, VERTEX_DATA_UNIT = 13;
    private static final int SPRITE_SIZE = 16, ATLAS_COLUMNS = 8, MIP_LEVELS = 4;

    final VertexFetchMode mode = VertexFetchMode.select(ChunkMeshFormats.QUAD_RELATIVE.getLayout());
    /** u0, v0, u1, v1 of each block's sprite */
    private final Map<Block, float[]> sprites = new IdentityHashMap<>();
    private final int atlas, vao, indices, regionOffset;
    private final TerrainSampling.EdgeMasked sampling;
    private final GlProgram<Void> program;

    ChunkRenderer() {
        final List<Block> blocks = new ArrayList<>();
        for (Object o : Block.field_149771_c) if (o instanceof Block b && b.func_149645_b() >= 0) blocks.add(b);
        final int w = ATLAS_COLUMNS * SPRITE_SIZE, h = (blocks.size() + ATLAS_COLUMNS - 1) / ATLAS_COLUMNS * SPRITE_SIZE;
        final int[] rects = new int[blocks.size() * 4];
        for (int i = 0; i < blocks.size(); i++) {
            final int x = i % ATLAS_COLUMNS * SPRITE_SIZE, y = i / ATLAS_COLUMNS * SPRITE_SIZE;
            System.arraycopy(new int[] { x, y, SPRITE_SIZE, SPRITE_SIZE }, 0, rects, i * 4, 4);
            sprites.put(blocks.get(i), new float[] { x / (float) w, y / (float) h, (x + SPRITE_SIZE) / (float) w, (y + SPRITE_SIZE) / (float) h });
        }
        final int unit = GLSMTextures.getActiveTextureUnit();
        // Every sprite is opaque white here, one 16-pixel cell per block in an 8-wide grid; the
        // real renderer samples the game's block texture atlas, with its per-face icons.
        final ByteBuffer blank = MemoryUtil.memAlloc(w * h * 4);
        MemoryUtil.memSet(blank, 0xFF);
        GLSMTextures.glActiveTexture(GL13.GL_TEXTURE0 + ATLAS_UNIT);
        GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, atlas = GLSMTextures.glGenTextures());
        for (int level = 0; level <= MIP_LEVELS; level++) {
            GLSMTextures.glTexImage2D(GL11.GL_TEXTURE_2D, level, GL11.GL_RGBA8, w >> level, h >> level, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, blank);
        }
        MemoryUtil.memFree(blank);
        GLSMTextures.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, MIP_LEVELS);
        GLSMTextures.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST_MIPMAP_NEAREST);
        GLSMTextures.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        final AtlasEdgeMask mask = AtlasEdgeMask.create(w, h, MIP_LEVELS, rects);
        GLSMTextures.glActiveTexture(GL13.GL_TEXTURE0 + EDGE_MASK_UNIT);
        GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, mask.handle());
        mask.upload();
        GLSMTextures.glActiveTexture(GL13.GL_TEXTURE0 + unit);
        sampling = new TerrainSampling.EdgeMasked(TerrainSampling.Filter.NEAREST_EMULATED, mask);

        final ShaderConstants.Builder constants = ShaderConstants.builder();
        ChunkMeshFormats.QUAD_RELATIVE.getDefines().forEach(constants::add);
        sampling.addDefines(constants);
        final Map<String, String> imports = new HashMap<>(VertexFetchGenerator.sources(ChunkMeshFormats.QUAD_RELATIVE, 4, mode, false));
        for (String extension : VertexFetchGenerator.requiredExtensions(mode)) {
            imports.merge(VertexFetchGenerator.IMPORT_NAME, "#extension " + extension + " : require\n", (fetch, line) -> line + fetch);
        }
        final GlShader vert = ShaderLoader.loadShader(ShaderType.VERTEX, "sodium:terrain.vert", constants.build(), imports);
        final GlShader frag = ShaderLoader.loadShader(ShaderType.FRAGMENT, "sodium:terrain.frag", constants.build());
        try {
            program = GlProgram.<Void>builder("sodium:terrain").attachShader(vert).attachShader(frag).link(ctx -> null);
        } finally {
            vert.delete();
            frag.delete();
        }
        final int active = GLSMPrograms.getActiveProgram();
        GLSMPrograms.glUseProgram(program.handle());
        GLSMPrograms.glUniform1i(GLSMPrograms.glGetUniformLocation(program.handle(), "u_BlockTex"), ATLAS_UNIT);
        GLSMPrograms.glUniform1i(GLSMPrograms.glGetUniformLocation(program.handle(), "u_EdgeMask"), EDGE_MASK_UNIT);
        GLSMPrograms.glUniform1i(GLSMPrograms.glGetUniformLocation(program.handle(), VertexFetchGenerator.VERTEX_DATA_SAMPLER), VERTEX_DATA_UNIT);
        regionOffset = GLSMPrograms.glGetUniformLocation(program.handle(), "u_RegionOffset");
        GLSMPrograms.glUseProgram(active);

        // Quad q is drawn as the triangles (4q, 4q+1, 4q+2) and (4q+2, 4q+3, 4q): split along corners 0-2.
        final ByteBuffer data = MemoryUtil.memAlloc(SectionMesh.MAX_QUADS * 24);
        for (int q = 0; q < SectionMesh.MAX_QUADS * 4; q += 4) {
            data.putInt(q).putInt(q + 1).putInt(q + 2).putInt(q + 2).putInt(q + 3).putInt(q);
        }
        final int boundVao = GLSMVertexInput.getBoundVAO();
        GLSMVertexInput.glBindVertexArray(vao = GLSMVertexInput.glGenVertexArrays());
        GLSMBuffers.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, indices = GLSMBuffers.glGenBuffers());
        GLSMBuffers.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, data.flip(), GL15.GL_STATIC_DRAW);
        GLSMVertexInput.glBindVertexArray(boundVao);
        MemoryUtil.memFree(data);
    }

    float[] sprite(Block block) {
        return sprites.get(block);
    }

    /** Draws pass {@code pass} (0 solid, 1 translucent) of the sections in view, seen from (x, y, z); returns how many sections drew. */
    int drawChunkLayer(AngelicaRenderSectionManager sections, int pass, double x, double y, double z) {
        final int active = GLSMPrograms.getActiveProgram(), boundVao = GLSMVertexInput.getBoundVAO(), unit = GLSMTextures.getActiveTextureUnit();
        GLSMPrograms.glUseProgram(program.handle());
        GLSMVertexInput.glBindVertexArray(vao);
        GLSMTextures.glActiveTexture(GL13.GL_TEXTURE0 + ATLAS_UNIT);
        GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, atlas);
        GLSMTextures.glActiveTexture(GL13.GL_TEXTURE0 + EDGE_MASK_UNIT);
        GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, sampling.mask().handle());
        int drawn = 0;
        final SortedRenderLists lists = sections.getRenderLists();
        for (int r = 0; r < lists.getNumRegions(); r++) {
            final ChunkRenderList list = lists.getRegion(r);
            final RenderRegion region = list.getRegion();
            GL20.glUniform3f(regionOffset, (float) (region.getChunkX() * 16 - x), (float) (region.getChunkY() * 16 - y), (float) (region.getChunkZ() * 16 - z));
            // Each section is drawn here by its own glDrawElements call; the real renderer batches
            // the sections of a region into multi-draw commands over shared region buffers.
            for (int i = 0; i < list.getSectionsWithGeometryCount(); i++) {
                final int local = list.getSectionsWithGeometry()[i] & 0xFF;
                final SectionMesh mesh = sections.mesh(region.getChunkX() + LocalSectionIndex.unpackX(local),
                    region.getChunkY() + LocalSectionIndex.unpackY(local), region.getChunkZ() + LocalSectionIndex.unpackZ(local), local, this);
                if (mesh.draw(pass)) drawn++;
            }
        }
        GLSMTextures.glActiveTexture(GL13.GL_TEXTURE0 + unit);
        GLSMVertexInput.glBindVertexArray(boundVao);
        GLSMPrograms.glUseProgram(active);
        return drawn;
    }

    void delete() {
        program.delete();
        sampling.delete();
        GLSMTextures.glDeleteTextures(atlas);
        GLSMVertexInput.glDeleteVertexArrays(vao);
        GLSMBuffers.glDeleteBuffers(indices);
    }
}
