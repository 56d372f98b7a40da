package com.pririto.angelica.rendering.tesr;

/** Captured vertices in the canonical layout (8 ints per vertex). */
public final class TemplateBuffer {
    final int[] data;
    final int vertexCount;
    final int drawMode;

    public TemplateBuffer(int[] data, int vertexCount, int drawMode) {
        this.data = data;
        this.vertexCount = vertexCount;
        this.drawMode = drawMode;
    }
}
