// Stand-in for GTNHLib's DirectTessellator: a Tessellator that writes its vertices into native memory
// in a given vertex format instead of drawing them.
package com.gtnewhorizon.gtnhlib.client.renderer;

import com.gtnewhorizon.gtnhlib.client.renderer.vertex.VertexFormat;
import com.gtnewhorizon.gtnhlib.client.renderer.vertex.VertexFormatElement;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.renderer.Tessellator;

import org.lwjgl.system.MemoryUtil;

public class DirectTessellator extends Tessellator {
    private final VertexFormat format;
    private ByteBuffer buffer = ByteBuffer.allocateDirect(4096).order(ByteOrder.nativeOrder());
    private int vertexCount, drawMode, normal, brightness;
    private float u, v;

    public DirectTessellator(VertexFormat format) {
        this.format = format;
    }

    @Override
    public void func_78371_b(int mode) {
        super.func_78371_b(mode);
        drawMode = mode;
        vertexCount = 0;
        buffer.clear();
    }

    @Override
    public void func_78385_a(double u, double v) {
        this.u = (float) u;
        this.v = (float) v;
    }

    @Override
    public void func_78375_b(float x, float y, float z) {
        normal = (byte) (x * 127) & 255 | ((byte) (y * 127) & 255) << 8 | ((byte) (z * 127) & 255) << 16;
    }

    /** setBrightness */
    public void func_78380_c(int brightness) {
        this.brightness = brightness;
    }

    @Override
    public void func_78377_a(double x, double y, double z) {
        if (buffer.remaining() < format.getVertexSize()) {
            ByteBuffer grown = ByteBuffer.allocateDirect(buffer.capacity() * 2).order(ByteOrder.nativeOrder());
            buffer.flip();
            buffer = grown.put(buffer);
        }
        for (VertexFormatElement e : format.elementsArray) {
            switch (e.getUsage()) {
                case POSITION -> buffer.putFloat((float) x).putFloat((float) y).putFloat((float) z);
                case PRIMARY_UV -> buffer.putFloat(u).putFloat(v);
                case COLOR -> buffer.putInt(-1); // no colour is ever set: opaque white
                case NORMAL -> buffer.put((byte) normal).put((byte) (normal >> 8)).put((byte) (normal >> 16));
                case SECONDARY_UV -> buffer.putInt(brightness);
                default -> buffer.position(buffer.position() + e.getByteSize());
            }
        }
        vertexCount++;
    }

    public int getVertexCount() {
        return vertexCount;
    }

    public int getDrawMode() {
        return drawMode;
    }

    public VertexFormat getVertexFormat() {
        return format;
    }

    /** A native copy of the written vertices; the caller frees it. */
    public ByteBuffer allocateBufferCopy() {
        final int size = vertexCount * format.getVertexSize();
        final ByteBuffer copy = MemoryUtil.memAlloc(size);
        MemoryUtil.memCopy(MemoryUtil.memAddress0(buffer), MemoryUtil.memAddress(copy), size);
        return copy;
    }
}
