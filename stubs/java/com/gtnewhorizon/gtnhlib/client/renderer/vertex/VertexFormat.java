// Stand-in for GTNHLib's VertexFormat: an interleaved vertex layout made of VertexFormatElements.
package com.gtnewhorizon.gtnhlib.client.renderer.vertex;

public class VertexFormat {
    public final VertexFormatElement[] elementsArray;
    private final int vertexSize;

    public VertexFormat(VertexFormatElement... elements) {
        this.elementsArray = elements;
        int size = 0;
        for (VertexFormatElement element : elements) size += element.getByteSize();
        this.vertexSize = size;
    }

    public int getVertexSize() {
        return vertexSize;
    }
}
