/*
 * Caches vertex templates per key from a TesrMeshProvider and replays them into TesrBatchRenderer
 * on each call. renderCached looks up or rebuilds a key's buckets, then queues every bucket with
 * the current model-view matrix and a texture id resolved at that moment. build lets the provider
 * open any number of DirectTessellators through a callback, records each with its texture and
 * material, and only after the provider returns turns each into a TemplateBuffer.
 */
package com.pririto.angelica.rendering.tesr;

import com.gtnewhorizon.gtnhlib.client.renderer.DirectTessellator;
import com.pririto.angelica.api.tesr.TesrMaterial;
import com.pririto.angelica.api.tesr.TesrMeshProvider;
import com.pririto.angelica.glsm.GLSMMatrices;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.ITextureObject;
import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;

/**
 * Meshes of {@link TesrMeshProvider} renderers, built once per key (again when the provider marks it dirty) and
 * handed to the tile-entity batch renderer with the current model-view on every draw.
 */
public final class AngelicaTesrMeshCache {
    public static final AngelicaTesrMeshCache INSTANCE = new AngelicaTesrMeshCache();

    /**
     * One drawable piece of a mesh: the captured vertices plus the texture and material the
     * provider opened its tessellator with.
     */
    private record Bucket(TemplateBuffer template, ResourceLocation texture, TesrMaterial material) {}

    /**
     * Keys are compared by identity, so two equal but distinct key objects get separate meshes.
     */
    private final Reference2ObjectOpenHashMap<Object, Bucket[]> meshes = new Reference2ObjectOpenHashMap<>();

    private AngelicaTesrMeshCache() {}

    public void renderCached(Object key, boolean dirty, TesrMeshProvider provider, TileEntity te) {
        Bucket[] mesh = meshes.get(key);
        // A missing or dirty key is rebuilt and stored in place of the old entry; otherwise the
        // cached buckets are reused unchanged.
        if (mesh == null || dirty) meshes.put(key, mesh = build(provider, te));
        for (Bucket b : mesh) {
            // The texture id is looked up on every queue rather than stored, so a bucket keeps
            // only its ResourceLocation.
            TesrBatchRenderer.INSTANCE.queue(provider, GLSMMatrices.getModelViewMatrix(), b.template.data, b.template.vertexCount,
                b.template.drawMode, textureId(b.texture), b.material);
        }
    }

    private Bucket[] build(TesrMeshProvider provider, TileEntity te) {
        final ObjectArrayList<Object[]> opened = new ObjectArrayList<>();
        // Each open request makes a fresh tessellator in the requested format, calls func_78382_b
        // on it, and records it with its texture and material before the provider writes into it.
        provider.angelica$build((format, texture, material) -> {
            final DirectTessellator t = new DirectTessellator(format);
            t.func_78382_b();
            opened.add(new Object[] { t, texture, material });
            return t;
        }, te);
        final ObjectArrayList<Bucket> buckets = new ObjectArrayList<>();
        // Conversion waits until the provider has returned, so every tessellator is finished; one
        // whose TemplateCapture result is null adds no bucket.
        for (Object[] o : opened) {
            final TemplateBuffer template = TemplateCapture.toTemplate((DirectTessellator) o[0]);
            if (template != null) buckets.add(new Bucket(template, (ResourceLocation) o[1], (TesrMaterial) o[2]));
        }
        return buckets.toArray(new Bucket[0]);
    }

    private static int textureId(ResourceLocation location) {
        final TextureManager textures = Minecraft.func_71410_x().func_110434_K();
        ITextureObject texture = textures.func_110581_b(location);
        // A location the manager has no object for is registered with a new SimpleTexture and
        // looked up again, so a texture object is available before its id is read.
        if (texture == null) {
            textures.func_110579_a(location, new SimpleTexture(location));
            texture = textures.func_110581_b(location);
        }
        return texture.func_110552_b();
    }
}
