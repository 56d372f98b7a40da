package com.pririto.angelica.rendering;

import com.gtnewhorizon.gtnhlib.client.renderer.vertex.DefaultVertexFormat;
import com.pririto.angelica.api.tesr.TesrMaterial;
import com.pririto.angelica.api.tesr.TesrMeshProvider;
import com.pririto.angelica.api.tesr.TesrMeshSink;
import com.pririto.angelica.common.TileTesrTranslucentTest;
import com.pririto.angelica.glsm.GLSMBlend;
import com.pririto.angelica.glsm.GLSMCurrentAttribs;
import com.pririto.angelica.glsm.GLSMDepthStencilAlpha;
import com.pririto.angelica.glsm.GLSMEnable;
import com.pririto.angelica.glsm.GLSMMatrices;
import com.pririto.angelica.utils.WorkaroundUtils;

import net.minecraft.client.model.ModelBase;
import net.minecraft.client.model.ModelRenderer;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.tileentity.TileEntity;

import org.lwjgl.opengl.GL11;

public final class TesrTranslucentTestRenderers {

    /** Pane half-size just inside the block face. */
    private static final double HALF = 0.4375D;

    private TesrTranslucentTestRenderers() {}

    /** A {@code 2*half} square quad facing {@code -Z} (position + texture + normal). */
    private static void pane(Tessellator t, double half) {
        rect(t, -half, -half, half, half);
    }

    /** The axis-aligned quad spanning {@code (x0,y0)}..{@code (x1,y1)} on the pane plane. */
    private static void rect(Tessellator t, double x0, double y0, double x1, double y1) {
        // Offset by 0.5 so the pane sits in the middle of the block, coordinates being relative to the block corner.
        t.func_78375_b(0F, 0F, -1F);
        // Corners run (x0,y0), (x0,y1), (x1,y1), (x1,y0), with v flipped so texture v = 0 lies at
        // the top edge y1.
        t.func_78374_a(x0 + 0.5D, y0 + 0.5D, 0.5D, 0D, 1D);
        t.func_78374_a(x0 + 0.5D, y1 + 0.5D, 0.5D, 0D, 0D);
        t.func_78374_a(x1 + 0.5D, y1 + 0.5D, 0.5D, 1D, 0D);
        t.func_78374_a(x1 + 0.5D, y0 + 0.5D, 0.5D, 1D, 1D);
    }

    private static void drawPane(double half) {
        Tessellator t = Tessellator.field_78398_a;
        t.func_78382_b();
        pane(t, half);
        t.func_78381_a();
    }

    private static void apply(TesrMaterial material) {
        // ADDITIVE uses ONE, ONE so the colour only adds light; every other transparency falls
        // back to standard alpha blending.
        if (material.transparency() == TesrMaterial.Transparency.ADDITIVE) {
            GLSMBlend.glBlendFunc(
                GL11.GL_ONE,
                GL11.GL_ONE
            );
        } else {
            GLSMBlend.glBlendFunc(
                GL11.GL_SRC_ALPHA,
                GL11.GL_ONE_MINUS_SRC_ALPHA
            );
        }
        GLSMCurrentAttribs.glColor4f(
            material.colorRed(),
            material.colorGreen(),
            material.colorBlue(),
            material.colorAlpha()
        );
    }

    /** Shared bind / transform / state scaffolding for the standalone immediate-mode renderers. */
    private abstract static class PaneRenderer extends TileEntitySpecialRenderer {

        /**
         * Pairs with end(): the matrix push here is popped there, so every renderer must call
         * both.
         */
        void begin(double x, double y, double z) {
            this.func_147499_a(WorkaroundUtils.GL_TEXTURE_2D_WORKAROUND);
            GLSMMatrices.glPushMatrix();
            GLSMMatrices.glTranslated(x, y, z);
            // Culling is disabled so the single-sided pane is visible from both sides.
            GLSMEnable.glDisable(GL11.GL_CULL_FACE);
            GLSMEnable.glEnable(GL11.GL_BLEND);
        }

        static void end() {
            // end() resets colour and blend function to defaults so state set by apply() does not
            // leak into later rendering.
            GLSMCurrentAttribs.glColor4f(1F, 1F, 1F, 1F);
            GLSMBlend.glBlendFunc(
                GL11.GL_SRC_ALPHA,
                GL11.GL_ONE_MINUS_SRC_ALPHA
            );
            GLSMEnable.glDisable(GL11.GL_BLEND);
            GLSMEnable.glEnable(GL11.GL_CULL_FACE);
            GLSMMatrices.glPopMatrix();
        }
    }

    /**
     * Builds its pane through {@link TesrMeshSink} and also draws it in immediate mode through
     * {@code func_147500_a}. {@code variant} {@code 1} picks the additive purple pane, any other value the translucent
     * red one; each has its own mesh key.
     */
    public static final class Provider extends PaneRenderer implements TesrMeshProvider {

        /**
         * Index 0 is translucent red and index 1 additive purple; KEYS is indexed the same way, so
         * the two arrays must keep the same order and length.
         */
        private static final TesrMaterial[] MATERIALS = { TesrMaterial.builder().color(1F, 0F, 0F, 0.5F).translucent().noCull().build(), TesrMaterial.builder().color(0.5F, 0F, 0.5F, 1F).additive().noCull().build() };
        /**
         * Each variant gets its own identity key so the two materials build separate meshes.
         */
        private static final Object[] KEYS = { new Object(), new Object() };

        private static int kind(TileEntity te) {
            // Any variant other than 1 maps to 0, keeping the index within MATERIALS and KEYS.
            return ((TileTesrTranslucentTest) te).variant() == 1 ? 1 : 0;
        }

        @Override
        public Object angelica$meshKey(TileEntity te) {
            return KEYS[kind(te)];
        }

        @Override
        public void angelica$build(TesrMeshSink sink, TileEntity te) {
            TesrTranslucentTestRenderers.pane(
                sink.angelica$bucket(
                    DefaultVertexFormat.POSITION_TEXTURE_NORMAL,
                    WorkaroundUtils.GL_TEXTURE_2D_WORKAROUND,
                    MATERIALS[kind(te)]
                ), HALF
            );
        }

        @Override
        public void func_147500_a(TileEntity te, double x, double y, double z, float partialTicks) {
            this.begin(x, y, z);
            apply(MATERIALS[kind(te)]);
            drawPane(HALF);
            end();
        }
    }

    /**
     * An immediate-mode {@link ModelBase} renderer without a mesh provider.
     * {@code variant} picks the pane layout: {@code 0} a translucent model pane, {@code 1} a translucent
     * {@link Tessellator} pane, anything else three stacked model panes mixing translucent and additive blending.
     */
    public static final class Model extends PaneRenderer {

        private static final TesrMaterial TRANSLUCENT_GREEN = TesrMaterial.builder().color(0F, 1F, 0F, 0.5F).translucent().build();
        private static final TesrMaterial TRANSLUCENT_YELLOW = TesrMaterial.builder().color(1F, 1F, 0F, 0.5F).translucent().build();
        private static final TesrMaterial TRANSLUCENT_MAGENTA = TesrMaterial.builder().color(1F, 0F, 1F, 0.5F).translucent().build();
        private static final TesrMaterial ADDITIVE_CYAN = TesrMaterial.builder().color(0F, 0.6F, 0.6F, 1F).additive().build();
        private final ModelBase model = new ModelBase() {

        };

        private final ModelRenderer base = new ModelRenderer(model, 0, 0);
        private final ModelRenderer pane = paneAt(0F);

        private final ModelRenderer paneFar = paneAt(0.16F);

        private final ModelRenderer paneNear = paneAt(-0.16F);

        public Model() {
            // The base is a 2x2x1 box whose top face sits at y = 8 sixteenths, the top edge of the
            // block when drawn from the centre.
            base.func_78789_a(-1F, 7F, -1F, 2, 1, 2);
        }

        private ModelRenderer paneAt(float z) {
            ModelRenderer renderer = new ModelRenderer(model, 0, 0);
            renderer.func_78789_a(
                -7F,
                -7F,
                z,
                14,
                14,
                0
            );
            return renderer;
        }

        @Override
        public void func_147500_a(TileEntity te, double x, double y, double z, float partialTicks) {
            // Model boxes are given in sixteenths of a block; for example the 14-unit pane spans
            // 14/16 = 0.875, matching 2 * HALF.
            final float scale = 1F / 16F;
            this.func_147499_a(WorkaroundUtils.GL_TEXTURE_2D_WORKAROUND);
            GLSMMatrices.glPushMatrix();
            GLSMMatrices.glTranslated(x + 0.5D, y + 0.5D, z + 0.5D);
            GLSMCurrentAttribs.glColor4f(1F, 1F, 1F, 1F);
            base.func_78785_a(scale);
            GLSMEnable.glEnable(GL11.GL_BLEND);
            // Culling is left enabled here and end() re-enables it anyway; only blending is
            // switched on before the variant is drawn.
            switch (((TileTesrTranslucentTest) te).variant()) {
                case 0 -> {
                    apply(TRANSLUCENT_GREEN);
                    pane.func_78785_a(scale);
                }
                case 1 -> {
                    apply(TRANSLUCENT_YELLOW);
                    // The pane helpers add 0.5 to each coordinate for block-corner space, but this
                    // matrix is already translated to the block centre; stepping back by 0.5 keeps
                    // the Tessellator pane centred like the model panes.
                    GLSMMatrices.glTranslated(-0.5D, -0.5D, -0.5D);
                    drawPane(HALF);
                }
                default -> {
                    // Panes are drawn far to near (z +0.16, 0, -0.16 in sixteenths) so each
                    // translucent layer blends over the one behind it.
                    apply(TRANSLUCENT_MAGENTA);
                    paneFar.func_78785_a(scale);
                    apply(ADDITIVE_CYAN);
                    pane.func_78785_a(scale);
                    apply(TRANSLUCENT_GREEN);
                    paneNear.func_78785_a(scale);
                }
            }
            end();
        }
    }

    /**
     * A depth-tested decal: a writer pane covering the whole square is drawn first, then a dark decal over its inner
     * square with an {@code EQUAL} depth test, so the decal only shows where it lands exactly on the writer's depth.
     */
    public static final class Decal extends PaneRenderer implements TesrMeshProvider {

        /** Drawn first; the decal is tested against its depth. */
        private static final TesrMaterial WRITER = TesrMaterial.builder().color(1F, 1F, 1F, 0.5F).translucent().noCull().build();

        /** Black at 0.8 alpha, drawn only where the depth equals the writer's. */
        private static final TesrMaterial DECAL = TesrMaterial.builder().color(0F, 0F, 0F, 0.8F).translucent().depthEqual().noCull()
            .build();

        private static final Object KEY = new Object();

        /** Half-size of the inner square the decal covers. */
        private static final double INNER = 0.21875D;

        /** Shared by angelica$build and func_147500_a. */
        private static void writer(Tessellator t) {
            // A frame around the inner square, then the inner square itself.
            rect(t, -HALF, INNER, HALF, HALF);
            rect(t, -HALF, -HALF, HALF, -INNER);
            rect(t, -HALF, -INNER, -INNER, INNER);
            rect(t, INNER, -INNER, HALF, INNER);
            // The inner square is drawn with the same corners as the decal pane, so the two
            // produce matching depths for the EQUAL test.
            pane(t, INNER);
        }

        @Override
        public Object angelica$meshKey(TileEntity te) {
            return KEY;
        }

        @Override
        public void angelica$build(TesrMeshSink sink, TileEntity te) {
            writer(
                sink.angelica$bucket(
                    DefaultVertexFormat.POSITION_TEXTURE_NORMAL,
                    WorkaroundUtils.GL_TEXTURE_2D_WORKAROUND,
                    WRITER
                )
            );
            pane(
                sink.angelica$bucket(
                    DefaultVertexFormat.POSITION_TEXTURE_NORMAL,
                    WorkaroundUtils.GL_TEXTURE_2D_WORKAROUND,
                    DECAL
                ), INNER
            );
        }

        @Override
        public void func_147500_a(TileEntity te, double x, double y, double z, float partialTicks) {
            this.begin(x, y, z);
            apply(WRITER);
            // The writer is flushed before the depth test switches to EQUAL.
            Tessellator t = Tessellator.field_78398_a;
            t.func_78382_b();
            writer(t);
            t.func_78381_a();
            // The writer must be flushed above, with its depth written under LEQUAL, before
            // switching to EQUAL; the decal then passes only where its depth matches exactly,
            // which holds because both use the same plane at z 0.5.
            GLSMDepthStencilAlpha.glDepthFunc(
                GL11.GL_EQUAL
            );
            apply(DECAL);
            drawPane(INNER);
            // Restores LEQUAL before end(), since end() does not touch the depth function and
            // later renderers would otherwise inherit EQUAL.
            GLSMDepthStencilAlpha.glDepthFunc(
                GL11.GL_LEQUAL
            );
            end();
        }
    }

    /** A translucent pane drawn with depth writes off, so it cannot occlude what follows. */
    public static final class Glow extends PaneRenderer {

        private static final TesrMaterial TRANSLUCENT_ORANGE = TesrMaterial.builder().color(1F, 0.5F, 0F, 0.6F).translucent().build();

        @Override
        public void func_147500_a(TileEntity te, double x, double y, double z, float partialTicks) {
            this.begin(x, y, z);
            apply(TRANSLUCENT_ORANGE);
            // Depth writes are turned off only around this draw and restored before end(), so the
            // pane still depth-tests but leaves the depth buffer unchanged.
            GLSMDepthStencilAlpha.glDepthMask(false);
            drawPane(HALF);
            GLSMDepthStencilAlpha.glDepthMask(true);
            end();
        }
    }
}
