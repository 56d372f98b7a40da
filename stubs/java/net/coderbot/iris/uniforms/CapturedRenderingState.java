// Stand-in for the shader pack's captured rendering state: the block entity being drawn (pushed and popped
// around cached-mesh draws); no entity or item ids are set here, the entity colour stays white.
package net.coderbot.iris.uniforms;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import net.minecraft.block.Block;

import org.joml.Vector4f;
import org.joml.Vector4fc;

public final class CapturedRenderingState {
    public static final CapturedRenderingState INSTANCE = new CapturedRenderingState();
    private final IntArrayList blockEntityStack = new IntArrayList();
    private final Vector4f entityColor = new Vector4f(1, 1, 1, 1);
    private final int entity = -1, item = -1;
    private int blockEntity = -1;

    /** The id a block gets: its registry id shifted left 4, plus the metadata; -1 for none. */
    public void setCurrentBlockEntity(Block block, int metadata) {
        blockEntity = block == null ? -1 : Block.field_149771_c.func_148757_b(block) << 4 | (metadata & 15);
    }

    public void pushCurrentBlockEntity() {
        blockEntityStack.add(blockEntity);
    }

    public void popCurrentBlockEntity() {
        blockEntity = blockEntityStack.removeInt(blockEntityStack.size() - 1);
    }

    public int getCurrentRenderedEntity() {
        return entity;
    }

    public int getCurrentRenderedBlockEntity() {
        return blockEntity;
    }

    public int getCurrentRenderedItem() {
        return item;
    }

    public Vector4fc getCurrentEntityColor() {
        return entityColor;
    }
}
