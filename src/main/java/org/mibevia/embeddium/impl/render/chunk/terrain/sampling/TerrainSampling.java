/*
 * Turns a choice of terrain texture sampling into shader preprocessor defines by writing them into
 * a ShaderConstants builder. Native adds nothing. Padded and EdgeMasked both add a filter define
 * and the atlas size, then their own parameters; EdgeMasked reads its values from an AtlasEdgeMask
 * it holds. Call delete once the sampling is no longer used.
 */
package org.mibevia.embeddium.impl.render.chunk.terrain.sampling;

import org.mibevia.embeddium.impl.gl.shader.ShaderConstants;

public sealed interface TerrainSampling permits TerrainSampling.Native, TerrainSampling.Padded, TerrainSampling.EdgeMasked {
    TerrainSampling NATIVE = new Native();

    enum Filter {
        NEAREST_EMULATED,
        RGSS
    }

    void addDefines(ShaderConstants.Builder constants);

    default void delete() {
    }

    record Native() implements TerrainSampling {
        @Override
        public void addDefines(ShaderConstants.Builder constants) {
        }
    }

    record Padded(Filter filter, int atlasWidth, int atlasHeight, int padding) implements TerrainSampling {
        public Padded {
            if (atlasWidth <= 0 || atlasHeight <= 0 || padding <= 0) {
                throw new IllegalArgumentException("Atlas size and padding must be positive");
            }
        }

        @Override
        public void addDefines(ShaderConstants.Builder constants) {
            addFilterDefines(constants, this.filter, this.atlasWidth, this.atlasHeight);
            // Appending ".0" makes the padding a float literal, so a padding of 4 becomes "4.0".
            constants.add("CELERITAS_ATLAS_PADDING", this.padding + ".0");
        }
    }

    record EdgeMasked(Filter filter, AtlasEdgeMask mask) implements TerrainSampling {
        @Override
        public void addDefines(ShaderConstants.Builder constants) {
            addFilterDefines(constants, this.filter, this.mask.atlasWidth(), this.mask.atlasHeight());
            constants.add("CELERITAS_ATLAS_EDGE_MASK");
            constants.add("CELERITAS_ATLAS_MAX_MIP", this.mask.mipLevels() + ".0");
            constants.add("CELERITAS_ATLAS_CELL_SIZE", this.mask.cellSize() + ".0");
            // The cell counts stay integers, so 16 by 8 cells give "ivec2(16, 8)".
            constants.add("CELERITAS_ATLAS_EDGE_MASK_CELLS", "ivec2(" + this.mask.cellsX() + ", " + this.mask.cellsY() + ")");
        }

        @Override
        public void delete() {
            // Only this variant overrides delete: it releases the mask it holds.
            this.mask.delete();
        }
    }

    private static void addFilterDefines(ShaderConstants.Builder constants, Filter filter, int atlasWidth, int atlasHeight) {
        // Any filter other than RGSS, null included, selects the emulated-nearest define.
        constants.add(filter == Filter.RGSS ? "CELERITAS_TEX_FILTER_RGSS" : "CELERITAS_TEX_FILTER_NEAREST_EMULATED");
        // A 1024 by 512 atlas gives "vec2(1024.0, 512.0)".
        constants.add("CELERITAS_ATLAS_SIZE", "vec2(" + atlasWidth + ".0, " + atlasHeight + ".0)");
    }
}
