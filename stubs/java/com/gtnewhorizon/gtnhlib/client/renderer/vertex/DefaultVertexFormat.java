// Stand-in for GTNHLib's DefaultVertexFormat: the tessellator's vertex formats, indexed by its vertex flags
// (bit 0 texture, bit 1 color, bit 2 normal, bit 3 brightness); position always leads.
package com.gtnewhorizon.gtnhlib.client.renderer.vertex;

import com.gtnewhorizon.gtnhlib.client.renderer.vertex.VertexFormatElement.Type;
import com.gtnewhorizon.gtnhlib.client.renderer.vertex.VertexFormatElement.Usage;

import java.util.ArrayList;
import java.util.List;

public final class DefaultVertexFormat {
    public static final VertexFormat[] ALL_FORMATS = new VertexFormat[16];

    static {
        for (int flags = 0; flags < ALL_FORMATS.length; flags++) {
            final List<VertexFormatElement> elements = new ArrayList<>();
            elements.add(new VertexFormatElement(Type.FLOAT, Usage.POSITION, 3));
            if ((flags & 1) != 0) elements.add(new VertexFormatElement(Type.FLOAT, Usage.PRIMARY_UV, 2));
            if ((flags & 2) != 0) elements.add(new VertexFormatElement(Type.UBYTE, Usage.COLOR, 4));
            if ((flags & 4) != 0) {
                elements.add(new VertexFormatElement(Type.BYTE, Usage.NORMAL, 3));
                elements.add(new VertexFormatElement(Type.BYTE, Usage.PADDING, 1));
            }
            if ((flags & 8) != 0) elements.add(new VertexFormatElement(Type.SHORT, Usage.SECONDARY_UV, 2));
            ALL_FORMATS[flags] = new VertexFormat(elements.toArray(new VertexFormatElement[0]));
        }
    }

    public static final VertexFormat POSITION_TEXTURE_NORMAL = ALL_FORMATS[5];

    private DefaultVertexFormat() {}
}
