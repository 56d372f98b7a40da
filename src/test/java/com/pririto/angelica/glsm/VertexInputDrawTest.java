package com.pririto.angelica.glsm;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;

import static org.junit.jupiter.api.Assertions.*;

/** Vertex input and draw path: client arrays and buffer pointers as the application sets them. */
class VertexInputDrawTest {
    private static int pixel(int x, int y) {
        final ByteBuffer out = BufferUtils.createByteBuffer(4);
        GLSMFramebuffer.glReadPixels(x, y, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, out);
        return out.getInt(0);
    }

    @Test
    void clientMemoryVertexArrayIsDrawn() {
        try (GLSMTestSupport t = new GLSMTestSupport()) {
            GLSMBlend.glClearColor(0, 0, 1, 1);
            GLSMFramebuffer.glClear(GL11.GL_COLOR_BUFFER_BIT);
            final FloatBuffer triangle = BufferUtils.createFloatBuffer(6).put(new float[] {-0.5F, -0.5F, 0.5F, -0.5F, 0, 0.5F}).flip();
            GLSMVertexInput.glVertexPointer(2, 0, triangle);
            GLSMVertexInput.glEnableClientState(GL11.GL_VERTEX_ARRAY);
            final long draws = GLSMDraws.drawCalls;
            GLSMDraws.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            assertEquals(draws + 1, GLSMDraws.drawCalls);
            assertEquals(0xFFFFFFFF, pixel(32, 28)); // inside: the current colour, white
            assertEquals(0xFFFF0000, pixel(2, 60)); // outside: the clear colour, blue
            // The upload left the application's array buffer binding alone.
            assertEquals(0, GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING));
        }
    }

    @Test
    void clientAttribPopRestoresPointersAndRepointsOnlyChangedOnes() {
        try (GLSMTestSupport t = new GLSMTestSupport()) {
            final int a = GLSMBuffers.glGenBuffers(), b = GLSMBuffers.glGenBuffers();
            GLSMBuffers.glBindBuffer(GL15.GL_ARRAY_BUFFER, a);
            GLSMBuffers.glBufferData(GL15.GL_ARRAY_BUFFER, 64, GL15.GL_STATIC_DRAW);
            GLSMBuffers.glBindBuffer(GL15.GL_ARRAY_BUFFER, b);
            GLSMBuffers.glBufferData(GL15.GL_ARRAY_BUFFER, 64, GL15.GL_STATIC_DRAW);
            GLSMBuffers.glBindBuffer(GL15.GL_ARRAY_BUFFER, a);
            GLSMVertexInput.glVertexPointer(3, GL11.GL_FLOAT, 0, 0L);
            GLSMVertexInput.glEnableClientState(GL11.GL_VERTEX_ARRAY);
            GLSMAttribStack.glPushClientAttrib(GL11.GL_CLIENT_VERTEX_ARRAY_BIT);
            GLSMBuffers.glBindBuffer(GL15.GL_ARRAY_BUFFER, b);
            GLSMVertexInput.glVertexPointer(3, GL11.GL_FLOAT, 0, 16L);
            GLSMVertexInput.glVertexPointer(1, GL11.GL_FLOAT, 0, 32L); // size 1 is no vertex array: ignored
            assertEquals(16L, GLStateManager.ctx().vaos.conventional(0).offset);
            GLSMVertexInput.glDisableClientState(GL11.GL_VERTEX_ARRAY);
            t.calls.clear();
            GLSMAttribStack.glPopClientAttrib();
            assertEquals(1, t.calls.stream().filter("vertexAttribPointer"::equals).count());
            assertEquals(a, GL20.glGetVertexAttribi(0, GL15.GL_VERTEX_ATTRIB_ARRAY_BUFFER_BINDING));
            assertEquals(1, GL20.glGetVertexAttribi(0, GL20.GL_VERTEX_ATTRIB_ARRAY_ENABLED));
            assertEquals(a, GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING));
            assertEquals(a, GLSMBuffers.getBoundVBO());
        }
    }
}
