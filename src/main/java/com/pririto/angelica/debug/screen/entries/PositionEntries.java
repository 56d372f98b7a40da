/*
 * Adds Position lines to the debug screen through a DebugScreenDisplayer, reading coordinates,
 * world and chunk data from a DebugContext on each display call. PlayerPosition and Biome are
 * entry objects, and the static methods take the same displayer and context pair. Each line is
 * built by chaining value and text calls onto the fact returned for the POSITION group and a
 * label. The chunk-dependent lines return early with no output when the context has no chunk, and
 * Biome keeps the last biome object and its label between calls.
 */
package com.pririto.angelica.debug.screen.entries;

import com.pririto.angelica.api.debug.DebugContext;
import com.pririto.angelica.api.debug.DebugFact;
import com.pririto.angelica.api.debug.DebugScreenDisplayer;
import com.pririto.angelica.api.debug.DebugScreenEntry;
import com.pririto.angelica.compat.mojang.CompatMathHelper;
import com.pririto.angelica.debug.screen.DebugGroup;
import com.pririto.angelica.helpers.LoadControllerHelper;

import cpw.mods.fml.common.ModContainer;

import java.util.Locale;

import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.util.Direction;
import net.minecraft.util.MathHelper;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.WorldProvider;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraft.world.chunk.Chunk;

/**
 * F3 "Position" category entries: player coordinates, biome, light,
 * heightmap. {@link Biome} keeps a one-slot cache so its mod-provenance
 * lookup only runs when the biome under the player changes.
 */
public final class PositionEntries {

    private PositionEntries() {}

    public static final class PlayerPosition implements DebugScreenEntry {

        private static final String SEPARATOR = " / ";
        /**
         * Filled once in the static block with lower-cased names from Direction.field_82373_c, so
         * that array must hold at least four entries; Locale.ROOT keeps the lowering independent
         * of the user's locale.
         */
        private static final String[] DIRECTION_NAMES = new String[4];

        static {
            for (int i = 0; i < DIRECTION_NAMES.length; i++) {
                DIRECTION_NAMES[i] = Direction.field_82373_c[i].toLowerCase(Locale.ROOT);
            }
        }

        /**
         * Indexed by the same heading as DIRECTION_NAMES, so the order of the two arrays must stay
         * in step: heading 1, for example, pairs the second direction name with Towards negative
         * X.
         */
        private static final String[] TOWARDS = { "Towards positive Z", "Towards negative X", "Towards negative Z",
                "Towards positive X" };

        public PlayerPosition() {}

        @Override
        public void display(DebugScreenDisplayer displayer, DebugContext context) {
            final EntityClientPlayerMP player = context.player();
            final double feetY = player.field_70121_D.field_72338_b;
            final int bx = context.blockX();
            final int by = context.blockY();
            final int bz = context.blockZ();

            // The middle value of the XYZ line keeps 5 decimals, while the outer two keep 3.
            displayer.fact(DebugGroup.POSITION, "XYZ").value(player.field_70165_t, 3).text(SEPARATOR)
                    .value(feetY, 5).text(SEPARATOR).value(player.field_70161_v, 3);
            displayer.fact(DebugGroup.POSITION, "Block").value(bx).text(' ').value(by).text(' ').value(bz);
            // The arithmetic shift rounds toward negative infinity, so block -1 falls in chunk -1
            // and block 17 in chunk 1.
            displayer.fact(DebugGroup.POSITION, "Chunk").value(bx >> 4).text(' ').value(by >> 4).text(' ')
                    .value(bz >> 4);

            // Scales the angle into quarter turns with a half-step offset, and & 3 maps any
            // resulting int, negatives included, into 0..3 so it can index both arrays; a result
            // of -1 becomes 3 and 4 becomes 0.
            final int heading = MathHelper.func_76128_c(player.field_70177_z * 4.0F / 360.0F + 0.5) & 3;
            final DebugFact facing = displayer.fact(DebugGroup.POSITION, "Facing");
            facing.value(DIRECTION_NAMES[heading]).text(" (").text(TOWARDS[heading]).text(") (");
            facing.value(MathHelper.func_76142_g(player.field_70177_z), 1).text(SEPARATOR)
                    .value(MathHelper.func_76142_g(player.field_70125_A), 1).text(')');

            final WorldProvider provider = context.world().field_73011_w;
            final String dimensionName = provider.func_80007_l();
            displayer.fact(DebugGroup.POSITION, "Dimension").value(dimensionName).text(" (")
                    .value(provider.field_76574_g).text(')');
        }
    }

    public static final class Biome implements DebugScreenEntry {

        /**
         * Last biome object seen, with its cached label; compared by reference, so the mod lookup
         * reruns only when a different object comes back, and the first call always builds the
         * label because biome starts null.
         */
        private BiomeGenBase biome;
        private String label;

        public Biome() {}

        @Override
        public void display(DebugScreenDisplayer displayer, DebugContext context) {
            final Chunk chunk = context.chunk();
            if (chunk == null) return;
            final BiomeGenBase current = context.world().func_72807_a(context.blockX(), context.blockZ());
            if (current != biome) {
                final ModContainer mod = LoadControllerHelper.getOwningMod(current.getClass());
                // A biome whose class has an owning mod gets that mod's name in brackets after its
                // own name; otherwise the name stands alone.
                label = mod == null ? current.field_76791_y : current.field_76791_y + " [" + mod.getName() + "]";
                biome = current;
            }
            displayer.fact(DebugGroup.POSITION, "Biome").value(label);
        }
    }

    /** Position inside the 16^3 subchunk section (0-15 per axis). */
    public static void sectionPosition(DebugScreenDisplayer displayer, DebugContext context) {
        // & 15 keeps the low four bits, which also wraps negatives: block -1 shows as 15 and block
        // 16 as 0.
        displayer.fact(DebugGroup.POSITION, "Section-Relative")
                .padded(context.blockX() & 15, 2)
                .text(' ').padded(context.blockY() & 15, 2)
                .text(' ').padded(context.blockZ() & 15, 2);
    }

    public static void speed(DebugScreenDisplayer displayer, DebugContext context) {
        final EntityClientPlayerMP player = context.player();
        // Speed is the length of the difference between the two coordinate triples; differences of
        // 3, 0 and 4 give 5.000.
        final double dx = player.field_70165_t - player.field_70169_q;
        final double dy = player.field_70163_u - player.field_70167_r;
        final double dz = player.field_70161_v - player.field_70166_s;
        displayer.fact(DebugGroup.POSITION, "Speed")
                .value(Math.sqrt(dx * dx + dy * dy + dz * dz), 3).text(" blocks/tick");
        displayer.fact(DebugGroup.POSITION, "Walk/Fly")
                .value(player.field_71075_bZ.func_75094_b(), 3).text(PlayerPosition.SEPARATOR)
                .value(player.field_71075_bZ.func_75093_a(), 3);
        displayer.fact(DebugGroup.POSITION, "On Ground").value(player.field_70122_E ? "true" : "false");
    }

    public static void lightLevels(DebugScreenDisplayer displayer, DebugContext context) {
        final Chunk chunk = context.chunk();
        if (chunk == null) return;
        // Local column coordinates inside the chunk, 0 to 15 even for negative block coordinates;
        // the height goes through clampHeight before any of the three chunk reads.
        final int x = context.blockX() & 15;
        final int z = context.blockZ() & 15;
        final int cy = CompatMathHelper.clampHeight(context.blockY());
        displayer.fact(DebugGroup.POSITION, "Light")
                .value(chunk.func_76629_c(x, cy, z, 0)).text(" (")
                .value(chunk.func_76614_a(EnumSkyBlock.Sky, x, cy, z)).text(" sky, ")
                .value(chunk.func_76614_a(EnumSkyBlock.Block, x, cy, z)).text(" block)");
    }

    public static void heightmap(DebugScreenDisplayer displayer, DebugContext context) {
        final Chunk chunk = context.chunk();
        if (chunk == null) return;
        // Shows func_76625_h plus 15 from the chunk, while Height is looked up in the world by
        // block X and Z rather than in the chunk.
        displayer.fact(DebugGroup.POSITION, "Top Section").value(chunk.func_76625_h() + 15);
        displayer.fact(DebugGroup.POSITION, "Height")
                .value(context.world().func_72976_f(context.blockX(), context.blockZ()));
    }
}
