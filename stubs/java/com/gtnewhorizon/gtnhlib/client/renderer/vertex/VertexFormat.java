// Stand-in for GTNHLib's VertexFormat: an interleaved vertex layout made of VertexFormatElements.
package com.gtnewhorizon.gtnhlib.client.renderer.vertex;

import com.pririto.angelica.glsm.GLSMVertexInput;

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

    /**
     * Points each element's generic attribute (its usage's location) at the bound array buffer from {@code offset}
     * and enables it, through the mod's GL state manager, where the library's GL calls end up once redirected.
     */
    public void setupBufferState(long offset) {
        for (VertexFormatElement element : elementsArray) {
            final int location = element.getUsage().getAttributeLocation();
            if (location >= 0) {
                GLSMVertexInput.glVertexAttribPointer(location, element.getCount(), element.getType().glType,
                    element.getUsage().isNormalized(), vertexSize, offset);
                GLSMVertexInput.glEnableVertexAttribArray(location);
            }
            offset += element.getByteSize();
        }
    }
}
