// Stand-in for the game's client world: a small generated world of CHUNK_RADIUS chunks around the
// origin (rolling hills, a sea, sand shores, trees, a fence line, glowstone lamps).
package net.minecraft.client.multiplayer;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.world.World;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.WorldEvent;

public class WorldClient extends World {
    public static final int CHUNK_RADIUS = 4;
    public static final int SEA_LEVEL = 62;

    /**
     * Unlike the game's client world, which receives its chunks from the server, this one
     * generates all of them itself: chunks -4 to 3 on each axis, an 8 by 8 square, then fixed
     * fences, trees and lamps.
     */
    public WorldClient() {
        field_72995_K = true;
        for (int cx = -CHUNK_RADIUS; cx < CHUNK_RADIUS; cx++) {
            for (int cz = -CHUNK_RADIUS; cz < CHUNK_RADIUS; cz++) generate(cx, cz);
        }
        chunks.values().forEach(Chunk::func_76603_b);
        for (int x = -6; x <= 6; x++) set(x, surface(x, 6) + 1, 6, Blocks.field_150422_aJ);
        for (int[] p : new int[][] { { 4, 4 }, { -12, 10 }, { 14, -9 }, { -20, -18 } }) tree(p[0], p[1]);
        for (int[] p : new int[][] { { -3, -3 }, { 8, 12 } }) set(p[0], surface(p[0], p[1]) + 1, p[1], Blocks.field_150426_aN);
        relightBlocks();
        MinecraftForge.EVENT_BUS.post(new WorldEvent.Load(this));
    }

    public static int terrainHeight(int x, int z) {
        double h = 64 + 4 * Math.sin(x * 0.11) + 3 * Math.cos(z * 0.09) + 2 * Math.sin((x + z) * 0.23);
        return (int) (h - Math.max(0, (x + z - 30) * 0.25));
    }

    private void generate(int cx, int cz) {
        Chunk chunk = new Chunk(this, cx, cz);
        chunks.put((long) cx << 32 | (cz & 0xFFFFFFFFL), chunk);
        int water = 0;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int h = terrainHeight(cx * 16 + x, cz * 16 + z);
                for (int y = 0; y <= Math.max(h, SEA_LEVEL); y++) {
                    Block b = y > h ? Blocks.field_150355_j : y < h - 3 ? Blocks.field_150348_b
                        : h <= SEA_LEVEL + 1 ? Blocks.field_150354_m : y == h ? Blocks.field_150349_c : Blocks.field_150346_d;
                    chunk.func_150807_a(x, y, z, b, 0);
                }
                if (h < SEA_LEVEL) water++;
            }
        }
        chunk.biome = water > 128 ? BiomeGenBase.field_76771_b : (cx + cz) % 3 == 0 ? BiomeGenBase.field_76767_f
            : BiomeGenBase.field_76772_c;
    }

    private int surface(int x, int z) {
        return Math.max(terrainHeight(x, z), SEA_LEVEL);
    }

    private void set(int x, int y, int z, Block b) {
        func_72938_d(x, z).func_150807_a(x & 15, y, z & 15, b, 0);
    }

    private void tree(int x, int z) {
        int base = surface(x, z) + 1;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = 3; dy <= 5; dy++) {
                    if (Math.abs(dx) + Math.abs(dz) + (dy == 5 ? 2 : 0) <= 3) set(x + dx, base + dy, z + dz, Blocks.field_150362_t);
                }
            }
        }
        for (int dy = 0; dy < 5; dy++) set(x, base + dy, z, Blocks.field_150364_r);
    }
}
