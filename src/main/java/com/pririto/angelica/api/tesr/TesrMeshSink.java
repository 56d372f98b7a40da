package com.pririto.angelica.api.tesr;

import com.gtnewhorizon.gtnhlib.client.renderer.vertex.VertexFormat;

import net.minecraft.client.renderer.Tessellator;
import net.minecraft.util.ResourceLocation;

/** Receives a mesh being built, one bucket per format, texture and material. */
public interface TesrMeshSink {

    /** A tessellator already drawing quads; the sink finishes it. */
    Tessellator angelica$bucket(VertexFormat format, ResourceLocation texture, TesrMaterial material);
}
