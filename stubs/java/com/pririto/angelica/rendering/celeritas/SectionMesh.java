// Stand-in for the terrain renderer's built section mesh: the section's visible block faces, the
// solid ones and then the translucent ones (liquids), encoded in the quad-relative chunk vertex
// format into native memory and uploaded to one GL buffer (with a buffer-texture view when the
// vertices are pulled through a sampler).
package com.pririto.angelica.rendering.celeritas;

import com.pririto.angelica.glsm.GLSMBuffers;
import com.pririto.angelica.glsm.GLSMTextures;
import net.minecraft.block.Block;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL43;
import org.lwjgl.system.MemoryUtil;
import org.mibevia.embeddium.impl.render.chunk.terrain.material.Material;
import org.mibevia.embeddium.impl.render.chunk.vertex.format.ChunkMeshFormats;
import org.mibevia.embeddium.impl.render.chunk.vertex.format.ChunkVertexEncoder;
import org.mibevia.embeddium.impl.render.chunk.vertex.format.VertexFetchGenerator;
import org.mibevia.embeddium.impl.render.chunk.vertex.format.VertexFetchMode;
import org.mibevia.embeddium.impl.render.chunk.compile.sorting.ChunkPrimitiveType;

final class SectionMesh {
    /** Every face of every block of a section. */
    static final int MAX_QUADS = 4096 * 6;
    private static final int QUAD_BYTES = ChunkMeshFormats.QUAD_RELATIVE.getLayout().bytesPerPrimitive(ChunkPrimitiveType.QUADS);
    private static final float[] SHADE = { 0.5F, 1.0F, 0.8F, 0.8F, 0.6F, 0.6F };

    private final int buffer, texture;
    /** Quads of the solid pass, then of the translucent pass. */
    private final int[] quads = new int[2];

    SectionMesh(World world, int sx, int sy, int sz, int sectionIndex, ChunkRenderer renderer) {
        final ChunkVertexEncoder encoder = ChunkMeshFormats.QUAD_RELATIVE.createEncoder();
        final ChunkVertexEncoder.Vertex[] quad = new ChunkVertexEncoder.Vertex[4];
        for (int i = 0; i < 4; i++) quad[i] = new ChunkVertexEncoder.Vertex();
        final long start = MemoryUtil.nmemAlloc((long) MAX_QUADS * QUAD_BYTES);
        long ptr = start;
        for (int pass = 0; pass < 2; pass++) {
            final Material material = new Material(pass);
            for (int y = sy * 16; y < sy * 16 + 16; y++) {
                for (int z = sz * 16; z < sz * 16 + 16; z++) {
                    for (int x = sx * 16; x < sx * 16 + 16; x++) {
                        final Block b = world.func_147439_a(x, y, z);
                        // Every block is meshed here as its render box with one sprite on all six
                        // faces, whatever its render type; the real mesher runs the game's block
                        // renderers, so crosses, stairs and other shapes come out as those
                        // renderers draw them.
                        if (b.func_149645_b() < 0 || (b.func_149688_o().func_76224_d() ? 1 : 0) != pass) continue;
                        final double[] box = b.renderBox();
                        final boolean fullCube = box[0] == 0 && box[2] == 0 && box[3] == 1 && box[5] == 1;
                        final float[] sprite = renderer.sprite(b);
                        for (ForgeDirection d : ForgeDirection.VALID_DIRECTIONS) {
                            final Block n = world.func_147439_a(x + d.offsetX, y + d.offsetY, z + d.offsetZ);
                            if (fullCube && (n.func_149662_c() || n == b && b.func_149688_o().func_76224_d())) continue;
                            final float s = SHADE[d.ordinal()];
                            // Lighting is flat here: each face takes its neighbour's packed light
                            // and a fixed shade factor for its direction, with no smooth lighting
                            // or ambient occlusion as in the real mesher.
                            final int c = b.color, light = world.func_72802_i(x + d.offsetX, y + d.offsetY, z + d.offsetZ, 0);
                            // ABGR: red in the lowest byte
                            final int abgr = (b.func_149688_o().func_76224_d() ? 166 : 255) << 24 | (int) ((c & 255) * s) << 16
                                | (int) ((c >> 8 & 255) * s) << 8 | (int) ((c >> 16 & 255) * s);
                            face(quad, d, x - sx * 16 + box[0], y - sy * 16 + box[1], z - sz * 16 + box[2],
                                x - sx * 16 + box[3], y - sy * 16 + box[4], z - sz * 16 + box[5]);
                            for (int i = 0; i < 4; i++) {
                                quad[i].color = abgr;
                                quad[i].light = light;
                                quad[i].u = sprite[i == 0 || i == 1 ? 0 : 2];
                                quad[i].v = sprite[i == 0 || i == 3 ? 1 : 3];
                            }
                            ptr = encoder.writePrimitive(ptr, material, quad, sectionIndex);
                            quads[pass]++;
                        }
                    }
                }
            }
        }
        buffer = GLSMBuffers.glGenBuffers();
        final int bound = GLSMBuffers.getBoundVBO();
        GLSMBuffers.glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer);
        GLSMBuffers.glBufferData(GL15.GL_ARRAY_BUFFER, MemoryUtil.memByteBuffer(start, (int) (ptr - start)), GL15.GL_STATIC_DRAW);
        GLSMBuffers.glBindBuffer(GL15.GL_ARRAY_BUFFER, bound);
        MemoryUtil.nmemFree(start);
        texture = renderer.mode == VertexFetchMode.PULLED ? GLSMTextures.glGenTextures() : 0;
        if (texture != 0) {
            GLSMTextures.glBindTexture(GL31.GL_TEXTURE_BUFFER, texture);
            GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_R32UI, buffer);
        }
    }

    /** One face of the box, counter-clockwise seen from outside. */
    private static void face(ChunkVertexEncoder.Vertex[] quad, ForgeDirection d, double x0, double y0, double z0, double x1, double y1, double z1) {
        final double[] v = switch (d) {
            case DOWN -> new double[] { x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1 };
            case UP -> new double[] { x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0 };
            case NORTH -> new double[] { x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0 };
            case SOUTH -> new double[] { x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1 };
            case WEST -> new double[] { x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0 };
            default -> new double[] { x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1 };
        };
        for (int i = 0; i < 4; i++) {
            quad[i].x = (float) v[i * 3];
            quad[i].y = (float) v[i * 3 + 1];
            quad[i].z = (float) v[i * 3 + 2];
        }
    }

    /** Draws the quads of {@code pass}, as two triangles each over the shared index buffer; false when it has none. */
    boolean draw(int pass) {
        if (quads[pass] == 0) return false;
        if (texture != 0) {
            GLSMTextures.glActiveTexture(GL13.GL_TEXTURE0 + ChunkRenderer.VERTEX_DATA_UNIT);
            GLSMTextures.glBindTexture(GL31.GL_TEXTURE_BUFFER, texture);
        } else {
            GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, VertexFetchGenerator.VERTEX_DATA_STORAGE_BINDING, buffer);
        }
        GL11.glDrawElements(GL11.GL_TRIANGLES, quads[pass] * 6, GL11.GL_UNSIGNED_INT, pass == 0 ? 0L : quads[0] * 24L);
        return true;
    }

    void delete() {
        if (texture != 0) GLSMTextures.glDeleteTextures(texture);
        GLSMBuffers.glDeleteBuffers(buffer);
    }
}
