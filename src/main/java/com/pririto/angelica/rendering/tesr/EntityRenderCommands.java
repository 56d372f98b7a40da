/*
 * Records entity draw commands into one ordered list and later replays chosen index ranges of it
 * through ModelPartBatcher. Each command kind comes from its own pool, and clear hands every
 * object back while keeping pooled storage, which release then also drops. A Model that reads from
 * shared instance columns is extended instead of recorded again when the next row continues its
 * run with identical inputs, and split sets a boundary that stops this. Glint commands attach to
 * Models already in the list, and validate reports the first command in a range that cannot be
 * replayed yet.
 */
package com.pririto.angelica.rendering.tesr;

import com.pririto.angelica.api.tesr.TesrMaterial;
import com.pririto.angelica.compat.mojang.RenderLayer;
import com.pririto.angelica.glsm.ffp.CubeParams;
import com.pririto.angelica.glsm.profiling.Tracy;
import com.pririto.angelica.rendering.DeferredEntityOverlay;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Objects;

import net.coderbot.iris.layer.PassOverride;
import net.coderbot.iris.uniforms.CapturedRenderingState;
import net.minecraft.util.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4fc;

/**
 * Pooled list of recorded entity shadow draw commands. Commands hold their draw inputs and are
 * replayed later through the shared model part batcher.
 */
final class EntityRenderCommands {
    /**
     * Recorded commands in call order; the start and end indexes taken by validate, replay and
     * modelGlint refer to positions in this list.
     */
    private final ObjectArrayList<Command> commands = new ObjectArrayList<>();
    private final Pool<Model> models = new Pool<>(Model::new, Model::clear);
    private final Pool<ModelGlint> modelGlints = new Pool<>(ModelGlint::new, Glint::clear);
    private final Pool<ItemGlint> itemGlints = new Pool<>(ItemGlint::new, ItemGlint::clear);
    private final Pool<Stream> streams = new Pool<>(Stream::new, Draw::clear);
    private final Pool<Overlay> overlays = new Pool<>(Overlay::new, Overlay::clear);
    /**
     * Supplies the replayed range that addGlint gives to each Model that receives a glint.
     */
    private final Pool<RetainedTesrGroups.InstanceRange> ranges =
        new Pool<>(RetainedTesrGroups.InstanceRange::new, RetainedTesrGroups.InstanceRange::clear);
    /**
     * Scratch matrix that itemGlint fills with a shared row's pose so it can compare poses without
     * allocating.
     */
    private final Matrix4f glintPose = new Matrix4f();
    /**
     * Index below which model() never merges, set by split and reset to 0 by clear.
     */
    private int mergeStart;

    int size() {
        return commands.size();
    }

    /**
     * Makes the current end a merge boundary, so the next model() always starts a new command, and
     * returns that index.
     */
    int split() {
        mergeStart = size();
        return mergeStart;
    }

    /**
     * Returns null when the row was merged into the previous command. Merging needs that command
     * to lie after both recordStart and mergeStart, to read the same unchanged columns, to end
     * right before the newest row, and to match in inputs, layer, entity, cube flag and texture
     * matrix with no glint yet. Example: the previous Model covers rows 3 to 4 and source.size has
     * grown to 5; end 4 equals size minus 1, so end becomes 5.
     */
    Model model(int recordStart, RetainedTesrGroups.InstanceColumns source, RenderLayer layer, DrawInputs inputs, int entityId,
        boolean cubesInsideTexture, Matrix4fc modelView, Matrix4fc texMatrix) {
        if (source != null && size() > recordStart && size() > mergeStart && commands.get(size() - 1) instanceof Model previous
            && previous.source == source && previous.sourceVersion == source.version && previous.end == source.size - 1
            && previous.shadowLayer == layer && previous.inputs.matches(inputs)
            && previous.entityId == entityId && previous.cubesInsideTexture == cubesInsideTexture && previous.glint == null
            && (texMatrix == null ? !previous.hasTextureMatrix : previous.hasTextureMatrix && previous.textureMatrix.equals(texMatrix))) {
            previous.end = source.size;
            return null;
        }
        var model = models.acquire();
        commands.add(model);
        model.inputs.copyFrom(inputs);
        model.entityId = entityId;
        model.cubesInsideTexture = cubesInsideTexture;
        model.hasTextureMatrix = texMatrix != null;
        if (texMatrix != null) model.textureMatrix.set(texMatrix);
        model.source = source;
        model.shadowLayer = layer;
        // Without shared columns the model keeps its own copy of the pose; with them it covers
        // only the newest row and remembers the columns' version so later changes can be detected.
        if (source == null) model.modelView.set(modelView);
        else {
            model.sourceVersion = source.version;
            model.start = source.size - 1;
            model.end = source.size;
        }
        return model;
    }

    /**
     * Returns null and records nothing unless every command in the range is a Model able to take a
     * glint.
     */
    ModelGlint modelGlint(int start, int end, DrawInputs inputs) {
        for (int i = start; i < end; i++) {
            if (!(commands.get(i) instanceof Model model) || model.cannotAddGlint()) return null;
        }
        var glint = modelGlints.acquire();
        commands.add(glint);
        glint.inputs.copyFrom(inputs);
        // The first Model is the glint's base; the loop chains each Model to the next through
        // nextGlintBase, so replay can walk the whole run from the base.
        glint.base = (Model) commands.get(start);
        Model previous = null;
        for (int i = start; i < end; i++) {
            Model next = (Model) commands.get(i);
            addGlint(next, glint, true);
            if (previous != null) previous.nextGlintBase = next;
            previous = next;
        }
        return glint;
    }

    /**
     * Attaches only to the last command, and only if it is a cube-free Model able to take a glint
     * whose shared range is unchanged and whose pose equals modelView; for shared columns that
     * pose is the one stored for its last row.
     */
    ItemGlint itemGlint(Matrix4fc modelView, DrawInputs inputs) {
        if (!(commands.get(size() - 1) instanceof Model base) || base.cannotAddGlint() || base.drawsCubes()
            || base.sharedRangeChanged()
            || !(base.source != null ? base.source.pose(base.end - 1, glintPose) : base.modelView).equals(modelView)) return null;
        var glint = itemGlints.acquire();
        commands.add(glint);
        glint.inputs.copyFrom(inputs);
        glint.base = base;
        addGlint(base, glint, false);
        return glint;
    }

    /**
     * Marks the base as glinted, which also blocks further merging into it, and gives it a fresh
     * range; reuseUpload is true for model glints and false for item glints.
     */
    private void addGlint(Model base, Glint glint, boolean reuseUpload) {
        base.glint = glint;
        base.replayed = ranges.acquire();
        base.replayed.reuseUpload = reuseUpload;
    }

    /**
     * The vertices are copied into the command, so the caller's array can be reused right after
     * this returns.
     */
    void stream(Matrix4fc modelView, int[] vertices, int vertexCount, int entityId, DrawInputs inputs) {
        var stream = streams.acquire();
        commands.add(stream);
        stream.inputs.copyFrom(inputs);
        stream.modelView.set(modelView);
        stream.entityId = entityId;
        stream.capture(vertices, vertexCount);
    }

    void overlay(DeferredEntityOverlay.DeferredEntry source) {
        var overlay = overlays.acquire();
        commands.add(overlay);
        overlay.captured.copyFrom(source);
    }

    /**
     * Checks commands in order and returns the first rejection; null means every command passed,
     * including an empty range.
     */
    EntityShadowReplay.Rejection validate(int start, int end) {
        for (int i = start; i < end; i++) {
            var reason = commands.get(i).validate();
            if (reason != null) return reason;
        }
        return null;
    }

    /**
     * Profiling counters, advanced by replay only when Tracy is enabled; clear leaves them
     * untouched.
     */
    long sharedParts;
    long sharedRanges;
    long streamEntries;

    /**
     * Replays strictly in recorded order; a shared Model adds its row count end minus start to
     * sharedParts.
     */
    void replay(int start, int end) {
        for (int i = start; i < end; i++) {
            var command = commands.get(i);
            command.replay();
            if (Tracy.ENABLED) {
                if (command instanceof Model model && model.source != null) {
                    sharedParts += model.end - model.start;
                    sharedRanges++;
                } else if (command instanceof Stream) {
                    streamEntries++;
                }
            }
        }
    }

    /**
     * Empties the list and returns every pooled object, so earlier indexes and returned commands
     * must not be used afterwards.
     */
    void clear() {
        commands.clear();
        models.clear();
        modelGlints.clear();
        itemGlints.clear();
        streams.clear();
        overlays.clear();
        ranges.clear();
        mergeStart = 0;
    }

    void release() {
        clear();
        models.release();
        modelGlints.release();
        itemGlints.release();
        streams.release();
        overlays.release();
        ranges.release();
    }

    /**
     * By default a command is always ready; subclasses override validate to report a rejection.
     */
    abstract static class Command {
        EntityShadowReplay.Rejection validate() {
            return null;
        }

        abstract void replay();
    }

    /**
     * The state a draw depends on; model() compares it through matches to decide whether two rows
     * may share one command.
     */
    static final class DrawInputs {
        ResourceLocation texture;
        TesrMaterial material;
        PassOverride pass;
        int textureId;
        int glintSlot;
        int cull;
        float offsetFactor;
        float offsetUnits;
        boolean offsetEnabled;
        boolean lit;
        boolean lightmap;
        boolean afterGlint;
        boolean inheritedOffsetEnable;
        boolean inheritedOffsetValues;
        boolean inheritedLighting;

        DrawInputs set(ResourceLocation texture, int textureId, TesrMaterial material, PassOverride pass, boolean offsetEnabled,
            float offsetFactor, float offsetUnits, int glintSlot, int cull, boolean lit, boolean lightmap, boolean afterGlint) {
            this.texture = texture;
            this.textureId = textureId;
            this.material = material;
            this.pass = pass;
            this.offsetEnabled = offsetEnabled;
            this.offsetFactor = offsetFactor;
            this.offsetUnits = offsetUnits;
            this.glintSlot = glintSlot;
            this.cull = cull;
            this.lit = lit;
            this.lightmap = lightmap;
            this.afterGlint = afterGlint;
            return this;
        }

        /**
         * The offset values matter only when they are not inherited and offset is enabled here or
         * through inheritance.
         */
        private boolean offsetValuesUsed() {
            return !inheritedOffsetValues && (offsetEnabled || inheritedOffsetEnable);
        }

        /**
         * Floats are compared by bit pattern, so NaN equals NaN but 0.0 and -0.0 differ. The
         * offset values are skipped only when this object does not use them, and the enable and
         * inherited flags are compared separately.
         */
        boolean matches(DrawInputs other) {
            return textureId == other.textureId && Objects.equals(texture, other.texture)
                && material == other.material && pass == other.pass
                && (!offsetValuesUsed() || (Float.floatToIntBits(offsetFactor) == Float.floatToIntBits(other.offsetFactor)
                && Float.floatToIntBits(offsetUnits) == Float.floatToIntBits(other.offsetUnits)))
                && offsetEnabled == other.offsetEnabled && glintSlot == other.glintSlot && cull == other.cull && lit == other.lit
                && lightmap == other.lightmap && afterGlint == other.afterGlint
                && inheritedOffsetEnable == other.inheritedOffsetEnable && inheritedOffsetValues == other.inheritedOffsetValues
                && inheritedLighting == other.inheritedLighting;
        }

        /**
         * set does not touch the three inherited flags, so they are copied here after it.
         */
        void copyFrom(DrawInputs other) {
            set(other.texture, other.textureId, other.material, other.pass, other.offsetEnabled, other.offsetFactor, other.offsetUnits,
                other.glintSlot, other.cull, other.lit, other.lightmap, other.afterGlint);
            inheritedOffsetEnable = other.inheritedOffsetEnable;
            inheritedOffsetValues = other.inheritedOffsetValues;
            inheritedLighting = other.inheritedLighting;
        }

        /**
         * Drops only the object references; the primitive fields stay until the next copyFrom
         * overwrites them.
         */
        void clear() {
            texture = null;
            material = null;
            pass = null;
        }
    }

    static final class Instance {
        TemplateBuffer template;
        int light;
        int color;
        int overlay;
        long entityInfo;

        void set(TemplateBuffer template, int light, int color, int overlay, long entityInfo) {
            this.template = template;
            this.light = light;
            this.color = color;
            this.overlay = overlay;
            this.entityInfo = entityInfo;
        }
    }

    abstract static class Draw extends Command {
        final DrawInputs inputs = new DrawInputs();
        int entityId;

        void clear() {
            inputs.clear();
        }
    }

    /**
     * Either draws with its own modelView when source is null, or covers the rows start to end,
     * end exclusive, of the shared columns.
     */
    static final class Model extends Draw {
        final Matrix4f modelView = new Matrix4f();
        final Matrix4f textureMatrix = new Matrix4f();
        final Instance instance = new Instance();
        RetainedTesrGroups.InstanceColumns source;
        long sourceVersion;
        int start;
        int end;
        RenderLayer shadowLayer;
        CubeParams[] cubes;
        boolean cubesInsideTexture;
        boolean hasTextureMatrix;
        float scale;
        Glint glint;
        Model nextGlintBase;
        RetainedTesrGroups.InstanceRange replayed;

        /**
         * A glint can only go onto a stream material with no shader, and only once.
         */
        boolean cannotAddGlint() {
            var material = inputs.material;
            return material == null || !material.isStream() || material.shader() != null || glint != null;
        }

        boolean drawsCubes() {
            return source != null ? !source.cubes.isEmpty() : cubes != null;
        }

        /**
         * Stale when the columns were re-versioned or now hold fewer rows than end.
         */
        boolean sharedRangeChanged() {
            return source != null && (source.version != sourceVersion || end > source.size);
        }

        EntityShadowReplay.Rejection validate() {
            if (sharedRangeChanged()) return EntityShadowReplay.Rejection.SHARED_RANGE_CHANGED;
            // A glinted Model is ready only when the batcher can instance the base and its glint
            // together under the glint's lightmap setting.
            if (glint != null && !ModelPartBatcher.INSTANCE.canInstanceBaseAndGlint(this, glint.inputs.lightmap)) {
                return EntityShadowReplay.Rejection.NOT_READY;
            }
            return null;
        }

        void replay() {
            ModelPartBatcher.INSTANCE.replay(this);
        }

        /**
         * The matrices are kept for reuse; only references are cleared so pooled commands do not
         * hold onto other objects.
         */
        @Override
        void clear() {
            super.clear();
            source = null;
            shadowLayer = null;
            instance.template = null;
            cubes = null;
            glint = null;
            nextGlintBase = null;
            replayed = null;
        }
    }

    abstract static class Glint extends Draw {
        Model base;

        @Override
        EntityShadowReplay.Rejection validate() {
            // An item-glint material is also rejected when the item glint stencil cannot be reset.
            if (!ModelPartBatcher.INSTANCE.canReplayGlint(inputs.material)) return EntityShadowReplay.Rejection.NOT_READY;
            return inputs.material == EntityMaterials.ITEM_GLINT && !com.pririto.angelica.rendering.items.ItemGlint.canResetStencil()
                ? EntityShadowReplay.Rejection.UNCAPTURED_STATE
                : null;
        }

        @Override
        void clear() {
            super.clear();
            base = null;
        }
    }

    static final class ModelGlint extends Glint {
        @Override
        void replay() {
            ModelPartBatcher.INSTANCE.replay(this);
        }
    }

    static final class ItemGlint extends Glint {
        final Instance instance = new Instance();

        @Override
        void replay() {
            ModelPartBatcher.INSTANCE.replay(this);
        }

        @Override
        void clear() {
            super.clear();
            instance.template = null;
        }
    }

    static final class Stream extends Draw {
        final Matrix4f modelView = new Matrix4f();
        int[] vertices;
        int vertexCount;
        int entity;
        int blockEntity;
        int item;
        float red;
        float green;
        float blue;
        float alpha;

        /**
         * The buffer grows to at least double its old length; for example, holding 100 ints and
         * needing 150 it becomes 200. The rendered entity, block entity, item and entity color are
         * read from CapturedRenderingState now, at record time.
         */
        void capture(int[] vertices, int vertexCount) {
            int length = vertexCount * VertexTransform.INTS_PER_VERTEX;
            if (this.vertices == null) this.vertices = new int[length];
            else if (this.vertices.length < length) this.vertices = new int[Math.max(length, this.vertices.length << 1)];
            System.arraycopy(vertices, 0, this.vertices, 0, length);
            this.vertexCount = vertexCount;
            var state = CapturedRenderingState.INSTANCE;
            this.entity = state.getCurrentRenderedEntity();
            this.blockEntity = state.getCurrentRenderedBlockEntity();
            this.item = state.getCurrentRenderedItem();
            Vector4fc color = state.getCurrentEntityColor();
            this.red = color.x();
            this.green = color.y();
            this.blue = color.z();
            this.alpha = color.w();
        }

        @Override
        void replay() {
            ModelPartBatcher.INSTANCE.replay(this);
        }
    }

    private static final class Overlay extends Command {
        final DeferredEntityOverlay.DeferredEntry captured = new DeferredEntityOverlay.DeferredEntry();

        @Override
        void replay() {
            // The copied overlay entry is queued with the batcher's replay transform instead of
            // being drawn here.
            DeferredEntityOverlay.queueReplay(captured, ModelPartBatcher.INSTANCE.replayTransform);
        }

        void clear() {
            captured.clear();
        }
    }
}
