package com.pririto.angelica.rendering.tesr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gtnewhorizon.gtnhlib.client.renderer.DirectTessellator;
import com.gtnewhorizon.gtnhlib.client.renderer.vertex.DefaultVertexFormat;
import com.pririto.angelica.api.tesr.TesrMaterial;
import com.pririto.angelica.compat.mojang.RenderLayer;
import com.pririto.angelica.config.AngelicaConfig;

import net.coderbot.batchedentityrendering.impl.TransparencyType;
import net.minecraft.entity.passive.EntityPig;
import net.minecraft.entity.player.EntityPlayer;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;

class TesrRulesTest {

    /** Consecutive instances of one shared source merge into one command, but not across a split or a changed input. */
    @Test
    void sharedModelsMergeOnlyWhenContiguousAndAlike() {
        final EntityRenderCommands commands = new EntityRenderCommands();
        final RetainedTesrGroups.InstanceColumns source = new RetainedTesrGroups.InstanceColumns();
        final RenderLayer layer = new RenderLayer("solid", TransparencyType.OPAQUE);
        final TesrMaterial material = TesrMaterial.builder().stream().build();
        final EntityRenderCommands.DrawInputs inputs = new EntityRenderCommands.DrawInputs()
            .set(null, 3, material, null, false, 1F, 2F, 0, 0, true, true, false);
        final Matrix4f pose = new Matrix4f();

        source.add(pose);
        final EntityRenderCommands.Model first = commands.model(0, source, layer, inputs, 1, false, pose, null);
        source.add(pose);
        assertNull(commands.model(0, source, layer, inputs, 1, false, pose, null), "merged");
        assertEquals(2, first.end - first.start);
        // Offset values count only when offsets are on.
        final EntityRenderCommands.DrawInputs otherOffset = new EntityRenderCommands.DrawInputs();
        otherOffset.copyFrom(inputs);
        otherOffset.offsetFactor = 5F;
        source.add(pose);
        assertNull(commands.model(0, source, layer, otherOffset, 1, false, pose, null));
        otherOffset.offsetEnabled = true;
        source.add(pose);
        assertNotNull(commands.model(0, source, layer, otherOffset, 1, false, pose, null));

        commands.split();
        source.add(pose);
        assertNotNull(commands.model(0, source, layer, otherOffset, 1, false, pose, null), "no merge across a split");
        assertEquals(3, commands.size());
        assertNull(commands.validate(0, commands.size()));
        source.rebuild();
        assertSame(EntityShadowReplay.Rejection.SHARED_RANGE_CHANGED, commands.validate(0, commands.size()));
    }

    /** Shelves: the shortest that fits, a new one instead of a shelf over twice as tall, nothing once the page is full. */
    @Test
    void atlasShelvesPackLowestFit() {
        final EntityTextureAtlas.Page page = new EntityTextureAtlas.Page(null, 0);
        assertEquals(0L, page.place(2000, 100));
        assertEquals(100L, page.place(40, 40), "a new shelf: the first is over twice as tall");
        assertEquals(2000L << 32, page.place(48, 60), "fits beside the first");
        assertEquals((40L << 32) | 100, page.place(10, 30));
        assertEquals(-1L, page.place(10, EntityTextureAtlas.PAGE_SIZE));
    }

    /** Captured vertices become canonical ones: position, UV, white when no colour was given, packed normal. */
    @Test
    void templateCaptureDecodesTheFormat() {
        final DirectTessellator t = new DirectTessellator(DefaultVertexFormat.POSITION_TEXTURE_NORMAL);
        t.func_78382_b();
        assertNull(TemplateCapture.toTemplate(t));
        t.func_78375_b(0F, 0F, -1F);
        t.func_78374_a(1.5, 2.5, 3.5, 0.25, 0.75);
        final TemplateBuffer template = TemplateCapture.toTemplate(t);
        assertEquals(1, template.vertexCount);
        assertEquals(GL11.GL_QUADS, template.drawMode);
        assertEquals(2.5F, Float.intBitsToFloat(template.data[1]));
        assertEquals(0.75F, Float.intBitsToFloat(template.data[4]));
        assertEquals(-1, template.data[5]);
        assertEquals(0x810000, template.data[6], "z = -127 as a byte");
    }

    /** Players and configured classes (matched on any superclass) are never recorded. */
    @Test
    void excludedEntityClasses() {
        final String[] saved = AngelicaConfig.entityShadowReplayExcludedClasses;
        try {
            assertTrue(EntityShadowReplay.isExcluded(EntityPlayer.class));
            assertFalse(EntityShadowReplay.isExcluded(EntityPig.class));
            AngelicaConfig.entityShadowReplayExcludedClasses = new String[] { "net.minecraft.entity.EntityLivingBase" };
            EntityShadowReplay.clear();
            assertTrue(EntityShadowReplay.isExcluded(EntityPig.class));
        } finally {
            AngelicaConfig.entityShadowReplayExcludedClasses = saved;
            EntityShadowReplay.clear();
        }
    }
}
