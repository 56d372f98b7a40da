// Stand-in for the draw queues of the mod's batchers (entity model batcher, tile-entity batch renderer):
// draws are queued with their model-view, the opaque ones drawn at a flush and the translucent ones through
// the depth peel or in queue order, each through a small program that applies the peel and coverage tests, or
// through the program of the addon shader its material carries.
package com.pririto.angelica.rendering.tesr;

import com.pririto.angelica.api.tesr.TesrMaterial;
import com.pririto.angelica.compat.mojang.RenderLayer;
import com.pririto.angelica.glsm.CoverageDiscard;
import com.pririto.angelica.glsm.DepthPeel;
import com.pririto.angelica.glsm.GLSMBlend;
import com.pririto.angelica.glsm.GLSMDepthStencilAlpha;
import com.pririto.angelica.glsm.GLSMEnable;
import com.pririto.angelica.glsm.GLSMMatrices;
import com.pririto.angelica.glsm.GLSMPrograms;
import com.pririto.angelica.glsm.GLSMQueries;
import com.pririto.angelica.glsm.GLSMTextures;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.coderbot.batchedentityrendering.impl.TransparencyType;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

abstract class BatchQueue {
    static final RenderLayer OPAQUE = new RenderLayer("opaque", TransparencyType.OPAQUE);
    static final RenderLayer TRANSLUCENT = new RenderLayer("translucent", TransparencyType.TRANSLUCENT);
    private static int program;
    /** The game's lightmap texture matrix: light values of 0..240 to the texel centres of the 16x16 lightmap. */
    private static final Matrix4f LIGHTMAP = new Matrix4f().scaling(1 / 256F).translate(8, 8, 8);

    static final class Draw {
        final Matrix4f modelView = new Matrix4f();
        int[] vertices;
        int vertexCount;
        int mode;
        int texture;
        TesrMaterial material;
    }

    private final ObjectArrayList<Draw> opaque = new ObjectArrayList<>();
    private final ObjectArrayList<Draw> translucent = new ObjectArrayList<>();
    long drawn;

    /** Queues canonical vertices (8 ints each) drawn later with {@code modelView}; {@code source} tells batches apart. */
    final void queue(Object source, Matrix4fc modelView, int[] vertices, int vertexCount, int mode, int texture, TesrMaterial material) {
        final Draw d = new Draw();
        d.modelView.set(modelView);
        d.vertices = vertices;
        d.vertexCount = vertexCount;
        d.mode = mode;
        d.texture = texture;
        d.material = material;
        final boolean blended = material.transparency() != TesrMaterial.Transparency.OPAQUE;
        (blended ? translucent : opaque).add(d);
        // Draws of one material from one source form one batch.
        TranslucentPeel.queued(blended ? TRANSLUCENT : OPAQUE, source, material);
    }

    public void drawOpaque() {
        drawAll(opaque);
        opaque.clear();
    }

    public boolean beginPeel() {
        return !translucent.isEmpty();
    }

    public void drawPeeled(boolean replay) {
        drawAll(translucent);
    }

    public void endPeel() {
        translucent.clear();
    }

    /** Draws what the peel left: the translucent draws in queue order. */
    final void drawRemaining() {
        drawAll(translucent);
        translucent.clear();
    }

    private void drawAll(ObjectArrayList<Draw> draws) {
        for (Draw d : draws) draw(d);
    }

    private void draw(Draw d) {
        final TesrMaterial m = d.material;
        final boolean blend = GLSMQueries.glGetBoolean(GL11.GL_BLEND), cull = GLSMQueries.glGetBoolean(GL11.GL_CULL_FACE);
        if (m.transparency() != TesrMaterial.Transparency.OPAQUE) {
            GLSMEnable.glEnable(GL11.GL_BLEND);
            GLSMBlend.glBlendFunc(m.transparency() == TesrMaterial.Transparency.ADDITIVE ? GL11.GL_ONE : GL11.GL_SRC_ALPHA,
                m.transparency() == TesrMaterial.Transparency.ADDITIVE ? GL11.GL_ONE : GL11.GL_ONE_MINUS_SRC_ALPHA);
        }
        if (!m.cull()) GLSMEnable.glDisable(GL11.GL_CULL_FACE);
        if (m.depthEqual()) GLSMDepthStencilAlpha.glDepthFunc(GL11.GL_EQUAL);
        final int unit = GLSMTextures.getActiveTextureUnit(), bound = GLSMTextures.getBoundTextureForServerState(0);
        GLSMTextures.glActiveTexture(GL20.GL_TEXTURE0);
        GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, d.texture);
        // An addon shader is bound through the state manager, so the peel passes leave its draw to the application pass;
        // when it cannot be bound the draw falls back to the program here.
        final TesrShaderPrograms.Entry entry = TesrShaderPrograms.entryFor(m);
        final boolean shader = entry != null && TesrShaderPrograms.bindBaked(entry, true);
        try {
            // The program here is bound past the state manager, so to it this stays a fixed-function draw that the peel passes take.
            if (DepthPeel.begin()) {
                try {
                    emit(d, shader ? GLSMPrograms.getActiveProgram() : program());
                } finally {
                    DepthPeel.end();
                }
            }
        } finally {
            if (shader) TesrShaderPrograms.release(entry);
            GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, bound);
            GLSMTextures.glActiveTexture(GL20.GL_TEXTURE0 + unit);
            if (m.depthEqual()) GLSMDepthStencilAlpha.glDepthFunc(GL11.GL_LEQUAL);
            if (!m.cull() && cull) GLSMEnable.glEnable(GL11.GL_CULL_FACE);
            if (!blend) GLSMEnable.glDisable(GL11.GL_BLEND);
        }
    }

    /** Draws with {@code p}, the program here or an addon shader's, each taking the uniforms and attributes it declares. */
    private void emit(Draw d, int p) {
        GL20.glUseProgram(p);
        final float[] m = new float[16];
        final Matrix4fc projection = GLSMMatrices.getProjectionMatrix();
        GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(p, "angelica_ModelViewMatrix"), false, d.modelView.get(m));
        GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(p, "angelica_ProjectionMatrix"), false, projection.get(m));
        GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(p, "angelica_ModelViewProjectionMatrix"), false, projection.mul(d.modelView, new Matrix4f()).get(m));
        GL20.glUniformMatrix3fv(GL20.glGetUniformLocation(p, "angelica_NormalMatrix"), false, d.modelView.normal(new Matrix3f()).get(new float[9]));
        GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(p, "angelica_LightmapTextureMatrix"), false, LIGHTMAP.get(m));
        GL20.glUniform1i(GL20.glGetUniformLocation(p, "u_PeelMode"), DepthPeel.active() ? DepthPeel.shaderMode() : -1);
        GL20.glUniform1i(GL20.glGetUniformLocation(p, "u_CoverMode"), CoverageDiscard.active() ? CoverageDiscard.mode() : 0);
        final TesrMaterial mat = d.material;
        GL11.glBegin(d.mode);
        for (int i = 0, o = 0; i < d.vertexCount; i++, o += VertexTransform.INTS_PER_VERTEX) {
            // Attribute locations as the vertex format's usages give them: colour 1, texture 2, lightmap 3, normal 4.
            final int c = d.vertices[o + 5], n = d.vertices[o + 6], light = d.vertices[o + 7];
            GL20.glVertexAttrib4f(1, (c & 255) / 255F * mat.colorRed(), (c >>> 8 & 255) / 255F * mat.colorGreen(),
                (c >>> 16 & 255) / 255F * mat.colorBlue(), (c >>> 24) / 255F * mat.colorAlpha());
            GL20.glVertexAttrib2f(2, Float.intBitsToFloat(d.vertices[o + 3]), Float.intBitsToFloat(d.vertices[o + 4]));
            GL20.glVertexAttrib2f(3, light & 0xFFFF, light >>> 16);
            GL20.glVertexAttrib3f(4, (byte) n / 127F, (byte) (n >> 8) / 127F, (byte) (n >> 16) / 127F);
            // The position, at location 0, ends the vertex.
            GL11.glVertex3f(Float.intBitsToFloat(d.vertices[o]), Float.intBitsToFloat(d.vertices[o + 1]), Float.intBitsToFloat(d.vertices[o + 2]));
        }
        GL11.glEnd();
        GL20.glUseProgram(GLSMPrograms.getActiveProgram());
        drawn++;
    }

    private static int program() {
        if (program != 0) return program;
        program = GL20.glCreateProgram();
        attach(GL20.GL_VERTEX_SHADER, """
            #version 330 compatibility
            uniform mat4 angelica_ModelViewMatrix, angelica_ProjectionMatrix;
            layout(location = 1) in vec4 a_Color;
            layout(location = 2) in vec2 a_Uv;
            out vec4 v_Color;
            out vec2 v_Uv;
            void main() {
                gl_Position = angelica_ProjectionMatrix * angelica_ModelViewMatrix * gl_Vertex;
                v_Color = a_Color;
                v_Uv = a_Uv;
            }
            """);
        attach(GL20.GL_FRAGMENT_SHADER, "#version 330 compatibility\n" + DepthPeel.GLSL + CoverageDiscard.GLSL + """
            uniform sampler2D u_Texture;
            in vec4 v_Color;
            in vec2 v_Uv;
            void main() {
                if (u_PeelMode >= 0) peelTest();
                vec4 c = texture(u_Texture, v_Uv) * v_Color;
                coverageTest(c);
                gl_FragColor = c;
            }
            """);
        GL20.glLinkProgram(program);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) != GL11.GL_TRUE) throw new IllegalStateException(GL20.glGetProgramInfoLog(program));
        GL20.glUseProgram(program);
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "u_PeelDepth"), DepthPeel.TEXTURE_UNIT);
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "u_PeelScene"), DepthPeel.SCENE_TEXTURE_UNIT);
        GL20.glUseProgram(GLSMPrograms.getActiveProgram());
        return program;
    }

    private static void attach(int type, String source) {
        final int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) != GL11.GL_TRUE) throw new IllegalStateException(GL20.glGetShaderInfoLog(shader));
        GL20.glAttachShader(program, shader);
        GL20.glDeleteShader(shader);
    }
}
