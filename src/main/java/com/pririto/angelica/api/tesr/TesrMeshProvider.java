package com.pririto.angelica.api.tesr;

import com.pririto.angelica.glsm.GLSMMatrices;

import net.minecraft.tileentity.TileEntity;

/**
 * Implemented by a tile-entity renderer whose geometry can be built once and drawn from a cached mesh.
 */
public interface TesrMeshProvider {

    /** The cache key of the tile's mesh (tiles with equal keys share it), or null to render the usual way. */
    Object angelica$meshKey(TileEntity te);

    /** Writes the mesh, in block-corner space, into the sink's buckets. */
    void angelica$build(TesrMeshSink sink, TileEntity te);

    /** Sets up the matrix the mesh is drawn with; by default the block corner at the render offset. */
    default void angelica$transform(TileEntity te, double x, double y, double z) {
        GLSMMatrices.glTranslated(x, y, z);
    }

    /** Whether the cached mesh under the same key must be built again. */
    default boolean angelica$meshDirty(TileEntity te) {
        return false;
    }
}
