package com.pririto.angelica.debug.screen.renderers;

/**
 * F3+G chunk borders: vertical lines on the viewer's column and its neighbours across the whole build height,
 * a 2-block cell grid on the column faces, horizontal rings at section boundaries and an always-on-top outline
 * of the viewer's current section. Rebuilt when the viewer crosses into another section.
 */
final class ChunkBordersRenderer implements DebugWorldRenderer {

    private static final int YELLOW = 0xFFFFFF00;
    private static final int CELL_BORDER = 0xFF009B9B;
    private static final int MAJOR = 0xFF3F3FFF;
    private static final int NEIGHBOR = 0x7FFF0000;
    private static final double MIN_Y = 0;
    private static final double MAX_Y = 256;

    @Override
    public Granularity viewerGranularity() {
        return Granularity.SECTION;
    }

    @Override
    public int minIntervalMillis() {
        return 0;
    }

    @Override
    public int fallbackIntervalMillis() {
        // No fallback timer: the content only changes when the viewer crosses a section.
        return -1;
    }

    @Override
    public void rebuild(ScanState scan, DebugMeshData mesh) {
        // x0 and z0 are the column's minimum corner; x1 and z1 add one column width, so with x0 =
        // 32 the column spans 32 to 48.
        double x0 = DebugRenderSlots.anchor(scan.viewerX());
        double z0 = DebugRenderSlots.anchor(scan.viewerZ());
        // y0 is the bottom of the viewer's section, so the highlighted box spans y0 to y0 + 16.
        double y0 = DebugRenderSlots.anchor(scan.viewerY());
        double x1 = x0 + 16;
        double z1 = z0 + 16;

        // Vertical corner lines of the neighbouring columns, full build height.
        for (int a = -16; a <= 32; a += 16) {
            for (int b = -16; b <= 32; b += 16) {
                mesh.line(DebugMeshData.LineWidth.THICK, x0 + a, MIN_Y, z0 + b, x0 + a, MAX_Y, z0 + b, NEIGHBOR);
            }
        }
        // Vertical lines every 2 blocks along the four faces of the current column; every 4th block uses the
        // cell-border colour. The corners themselves are drawn separately.
        for (int i = 2; i < 16; i += 2) {
            // With i stepping by 2, i = 4, 8 and 12 take the cell-border colour and 2, 6, 10 and
            // 14 are yellow.
            int color = i % 4 == 0 ? CELL_BORDER : YELLOW;
            mesh.line(DebugMeshData.LineWidth.THIN, x0 + i, MIN_Y, z0, x0 + i, MAX_Y, z0, color);
            mesh.line(DebugMeshData.LineWidth.THIN, x0 + i, MIN_Y, z1, x0 + i, MAX_Y, z1, color);
            mesh.line(DebugMeshData.LineWidth.THIN, x0, MIN_Y, z0 + i, x0, MAX_Y, z0 + i, color);
            mesh.line(DebugMeshData.LineWidth.THIN, x1, MIN_Y, z0 + i, x1, MAX_Y, z0 + i, color);
        }
        // Horizontal ring every 2 blocks; every 8th block uses the cell-border colour.
        for (int y = 0; y <= 256; y += 2) {
            mesh.ring(DebugMeshData.LineWidth.THIN, x0, y, z0, x1, z1, y % 8 == 0 ? CELL_BORDER : YELLOW);
        }
        // The four corners of the current column, full build height.
        for (int a = 0; a <= 16; a += 16) {
            for (int b = 0; b <= 16; b += 16) {
                mesh.line(DebugMeshData.LineWidth.THICK, x0 + a, MIN_Y, z0 + b, x0 + a, MAX_Y, z0 + b, MAJOR);
            }
        }
        // Outline of the viewer's current section, drawn on top of everything.
        mesh.alwaysOnTop(true);
        mesh.lineBox(DebugMeshData.LineWidth.THIN, x0, y0, z0, x1, y0 + 16, z1, MAJOR);
        mesh.alwaysOnTop(false);

        // Section boundaries as horizontal rings every 16 blocks.
        for (int y = 0; y <= 256; y += 16) {
            mesh.ring(DebugMeshData.LineWidth.THICK, x0, y, z0, x1, z1, MAJOR);
        }
    }
}
