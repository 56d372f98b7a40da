/*
 * Draws, for each section with geometry within RANGE sections of the viewer on every axis, a red
 * line for every pair of faces its visibility data does not connect, plus a tinted box if any pair
 * is missing. Section data comes from the renderer's sorted render lists, not from the world, so
 * only the viewer position is read through the scan and no region is watched; rebuilds happen on
 * the fixed interval. Drawing stops outright once MAX_LINES lines have been emitted.
 */
package com.pririto.angelica.debug.screen.renderers;

import com.pririto.angelica.rendering.celeritas.AngelicaRenderSectionManager;
import com.pririto.angelica.rendering.celeritas.CeleritasWorldRenderer;

import org.mibevia.embeddium.impl.render.chunk.LocalSectionIndex;
import org.mibevia.embeddium.impl.render.chunk.RenderSection;
import org.mibevia.embeddium.impl.render.chunk.lists.ChunkRenderList;
import org.mibevia.embeddium.impl.render.chunk.lists.SortedRenderLists;
import org.mibevia.embeddium.impl.render.chunk.occlusion.GraphDirection;
import org.mibevia.embeddium.impl.render.chunk.occlusion.GraphDirectionSet;
import org.mibevia.embeddium.impl.render.chunk.occlusion.VisibilityEncoding;
import org.mibevia.embeddium.impl.render.chunk.region.RenderRegion;

/**
 * The missing face-to-face connections in the visibility data of each nearby rendered section,
 * drawn as red lines between the centres of the unconnected faces, with a tinted box over the
 * section.
 */
final class SectionVisibilityRenderer implements DebugWorldRenderer {

    // Sections within this many of the camera's section on each axis.
    private static final int RANGE = 3;
    /** The most lines drawn per rebuild. */
    private static final int MAX_LINES = 8192;
    private static final int COLOR = 0xFFFF0000;
    /** The fill over a section with a missing connection. */
    private static final int FILL = 0x33E5E500;
    /** How far the fill is inset from the section's bounds. */
    private static final double INSET = 0.5;

    @Override
    public int fallbackIntervalMillis() {
        // Nothing is registered with the scan's watch here, so this fixed interval alone keeps the
        // drawing current.
        return 250;
    }

    @Override
    public void rebuild(ScanState scan, DebugMeshData mesh) {
        // With no renderer or section manager yet, the rebuild returns and leaves the mesh empty.
        final CeleritasWorldRenderer worldRenderer = CeleritasWorldRenderer.getInstanceOrNull();
        if (worldRenderer == null) return;
        final AngelicaRenderSectionManager sectionManager = worldRenderer.getRenderSectionManager();
        if (sectionManager == null) return;
        final SortedRenderLists lists = sectionManager.getRenderLists();

        // The viewer's section.
        final int centerX = scan.viewerX() >> 4;
        // An arithmetic shift floors negative coordinates too, so block -1 lands in section -1,
        // not 0.
        final int centerY = scan.viewerY() >> 4;
        final int centerZ = scan.viewerZ() >> 4;

        int lines = 0;
        for (int i = 0, regions = lists.getNumRegions(); i < regions; i++) {
            final ChunkRenderList list = lists.getRegion(i);
            final RenderRegion region = list.getRegion();
            final byte[] sections = list.getSectionsWithGeometry();
            for (int k = 0, count = list.getSectionsWithGeometryCount(); k < count; k++) {
                // Masking turns the signed byte into a 0..255 index; a stored byte of -128 becomes
                // 128.
                final int localSectionIndex = sections[k] & 0xFF;
                final int chunkX = region.getChunkX() + LocalSectionIndex.unpackX(localSectionIndex);
                final int chunkY = region.getChunkY() + LocalSectionIndex.unpackY(localSectionIndex);
                final int chunkZ = region.getChunkZ() + LocalSectionIndex.unpackZ(localSectionIndex);
                // The test is per axis, so with RANGE 3 this keeps a 7x7x7 cube of sections around
                // the viewer's.
                if (Math.abs(chunkX - centerX) > RANGE || Math.abs(chunkY - centerY) > RANGE || Math.abs(chunkZ - centerZ) > RANGE) continue;

                final RenderSection section = region.getSection(localSectionIndex);
                if (section == null) continue;
                final long visibilityData = section.getVisibilityData();
                // Section 2 on an axis spans blocks 32 to 48, giving a centre of 40.
                final double minX = chunkX << 4, minY = chunkY << 4, minZ = chunkZ << 4;
                final double cx = minX + 8, cy = minY + 8, cz = minZ + 8;

                boolean unconnected = false;
                for (int direction1 = 0; direction1 < 6; direction1++) {
                    // The set of directions reachable when entering through direction1.
                    final int reachable = VisibilityEncoding.getConnections(visibilityData, GraphDirectionSet.of(direction1));
                    // Starting at direction1 + 1 tests each unordered pair once, only from the
                    // lower direction, giving at most 15 lines per section.
                    for (int direction2 = direction1 + 1; direction2 < 6; direction2++) {
                        if (GraphDirectionSet.contains(reachable, direction2)) continue;

                        // Returning, rather than breaking, ends the whole rebuild, so the current
                        // section gets no fill box and later sections are skipped.
                        if (lines == MAX_LINES) return;
                        lines++;
                        unconnected = true;
                        // One line per missing connection, between the centres of the two faces.
                        mesh.line(
                            DebugMeshData.LineWidth.THIN,
                            cx + GraphDirection.x(direction1) * 8, cy + GraphDirection.y(direction1) * 8, cz + GraphDirection.z(direction1) * 8,
                            cx + GraphDirection.x(direction2) * 8, cy + GraphDirection.y(direction2) * 8, cz + GraphDirection.z(direction2) * 8,
                            COLOR);
                    }
                }

                // One fill per section with any missing pair, inset so it sits inside the
                // section's bounds.
                if (unconnected) mesh.fillBox(minX + INSET, minY + INSET, minZ + INSET, minX + 16 - INSET, minY + 16 - INSET, minZ + 16 - INSET, FILL);
            }
        }
    }
}
