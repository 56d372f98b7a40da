package com.pririto.angelica.debug.screen;

import com.pririto.angelica.AngelicaMod;
import com.pririto.angelica.client.font.BatchingFontRenderer;
import com.pririto.angelica.client.font.GlyphSettings;
import com.pririto.angelica.client.font.TextMesh;
import com.pririto.angelica.config.AngelicaConfig;
import com.pririto.angelica.debug.F3Graph;
import com.pririto.angelica.glsm.GLSMCurrentAttribs;
import com.pririto.angelica.glsm.GLSMMatrices;
import com.pririto.angelica.glsm.profiling.Tracy;
import com.pririto.angelica.mixins.interfaces.FontRendererAccessor;
import com.pririto.angelica.mixins.interfaces.IGameSettingsExt;

import java.util.ArrayList;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.util.StatCollector;
import net.minecraftforge.client.event.RenderGameOverlayEvent;

import org.apache.logging.log4j.Logger;

/**
 * Draws the grouped F3 layout: the panel chrome first, then every placed panel, in one text
 * batch.
 */
public final class DebugScreenOverlay {

    /**
     * How the debug text was last drawn: {@link #OVERLAY} with the F3 screen open, {@link
     * #ALWAYS_ON} for the always-on entries only, {@link #FLAT} when the lines go into the vanilla
     * lists. Also the mode word in {@link #describe} output.
     */
    public enum Mode {OVERLAY, ALWAYS_ON, FLAT}

    public static final DebugScreenOverlay INSTANCE = new DebugScreenOverlay();
    private static final int COLUMN_BUDGET_INSET = 8;
    private static final int FORGE_ROW_HEIGHT = 10;
    /**
     * Sentinel group index handed to capture to mean the shared background mesh; it must stay
     * outside 0..groupCount-1.
     */
    private static final int CHROME = -1;

    private static final Tracy.ZoneId Z_ENTRIES = Tracy.zoneId("f3Entries", 0x3A6EA5);
    private static final Tracy.ZoneId Z_MEASURE = Tracy.zoneId("f3Measure", 0x3A6EA5);
    private static final Tracy.ZoneId Z_DRAW = Tracy.zoneId("f3Draw", 0x3A6EA5);
    private static final Tracy.ZoneId Z_CAPTURE = Tracy.zoneId("f3Capture", 0x3A6EA5);

    private final DebugRegistry registry = DebugRegistry.MAIN;

    private final TextMesh chrome = new TextMesh();
    /** Receives the Forge lines kept by {@link ForgeLineFilter#sample}. */
    private final ForgeLineFilter.Sink externalSink = this::appendExternal;

    /**
     * Reused by {@link #describe}; no measuring or drawing path touches it.
     */
    private final StringBuilder dump = new StringBuilder();
    /**
     * Glyph settings the current measurement was made for; compared by metrics rather than by
     * reference.
     */
    private GlyphSettings textSettings;
    /**
     * Settings of the current frame, passed to replay; textSettings is the copy the measurements
     * were made for.
     */
    private GlyphSettings frameSettings;
    /**
     * -1 while unsized; afterwards the number of groups.
     */
    private int groupCount = -1;
    private ForgeLineFilter filter;
    private GroupedDebugDisplayer displayer;
    private FlatDebugDisplayer flat;
    private DebugLayout layout;
    /**
     * One mesh per group.
     */
    private TextMesh[] meshes;
    /**
     * Set when a group's text or placement changed, so its mesh must be recaptured rather than
     * replayed.
     */
    private boolean[] groupDirty;
    /**
     * Whether each group is placed; with {@link #placedX} and {@link #placedY} this records where
     * the panel was when the chrome and mesh last matched it, so a move or a vanish dirties both
     * even with the content untouched.
     */
    private boolean[] placed;
    private int[] placedX;
    private int[] placedY;
    /**
     * Number of placed panels.
     */
    private int placedCount;
    private DebugText.Batched text;
    private FontRenderer textFont;
    private boolean textUnicode;

    /**
     * Translation update stamp the titles were last translated for.
     */
    private long titlesTranslatedAt = -1L;
    /**
     * These start at values no real tick, version or mode can hold, so the first refreshContent
     * always regathers.
     */
    private int lastTick = Integer.MIN_VALUE;
    private long lastVersion = -1;
    private Mode lastMode;
    private int lastHeight = -1;
    /**
     * Whether the chrome still matches the placement it was rasterised for.
     */
    private boolean chromeDirty = true;
    /** {@code scale > 0 && scale < gameScale}: whether {@link #draw} pushes a scaling matrix. */
    private boolean scaled;
    private int scale;
    private int gameScale;
    private int screenWidth;
    /**
     * Whether the last {@code debug()} block ran; decides {@link Mode#OVERLAY} versus
     * {@link Mode#ALWAYS_ON}.
     */
    private boolean ran;
    private boolean skipped;
    /**
     * The mode the last draw used, for the describe mode word; null until one has drawn.
     */
    private Mode lastDraw;

    private DebugScreenOverlay() {}

    /**
     * Records what the last {@code debug()} block did.
     */
    public void afterDebugBlock(boolean ran, boolean skipped) {
        this.ran = ran;
        this.skipped = skipped;
    }

    /**
     * Whether the last {@code debug()} block ran.
     */
    public boolean debugBlockRan() {
        return ran;
    }

    private void ensureSized() {
        // groupCount doubles as the "sized" flag, so the -1 start value must stay below zero until
        // the arrays exist.
        if (groupCount >= 0) return;
        int n = registry.groupCount();
        filter = new ForgeLineFilter(registry);
        displayer = new GroupedDebugDisplayer(registry);
        flat = new FlatDebugDisplayer(registry);
        layout = new DebugLayout(registry);
        meshes = new TextMesh[n];
        for (int g = 0; g < n; g++) {
            meshes[g] = new TextMesh();
        }
        groupDirty = new boolean[n];
        placed = new boolean[n];
        placedX = new int[n];
        placedY = new int[n];
        groupCount = n;
    }

    /**
     * The flat path: adds the entry lines to the vanilla left and right lists.
     */
    public void addFlatLines(Minecraft mc, ArrayList<String> left, ArrayList<String> right) {
        DebugScreenEntryList entries = DebugScreen.ENTRIES;
        if (entries == null) return;
        ensureSized();
        flat.rebuild(mc, DebugScreen.clientTick(), entries.version());
        flat.addTo(left, right);
        lastDraw = Mode.FLAT;
    }

    /**
     * Builds, sizes, places and draws the grouped debug text. Returns whether the vanilla text
     * should be treated as cancelled.
     */
    public boolean onTextEvent(RenderGameOverlayEvent.Text event, FontRenderer font, int width, int height, boolean canceled) {
        // An event someone else already cancelled stays cancelled; nothing is built or drawn.
        if (canceled) {
            return true;
        }
        DebugScreenEntryList entries = DebugScreen.ENTRIES;
        if (entries == null || !DebugScreen.isGroupedActive()) {
            return canceled;
        }
        // The grouped path draws through the batching renderer; fall back without it.
        if (!(font instanceof FontRendererAccessor)) {
            AngelicaMod.LOGGER.error(
                "Grouped debug screen needs the batching font renderer on the HUD font; using the classic layout for the rest of this session");
            DebugScreen.disableGrouped();
            // The fallback paths answer with what the debug block skipped, so the vanilla text
            // draws as if the grouped path never ran.
            return skipped;
        }
        // Overlay needs both the F3 screen open and a debug block that ran this frame; otherwise
        // only the always-on entries show.
        Mode mode = DebugScreen.isOverlayVisible() && ran ? Mode.OVERLAY : Mode.ALWAYS_ON;
        lastDraw = mode;
        ensureSized();
        // No always-on text: nothing to draw.
        if (mode == Mode.ALWAYS_ON && !entries.anyTextAlwaysOn()) {
            // Clearing placement here means that when always-on text comes back, comparePlacement
            // sees each panel reappear and dirties it.
            clearPlacement();
            return canceled;
        }
        // Any failure here falls back to the classic layout for the rest of the session.
        try {
            prepare(mode, Minecraft.func_71410_x(), event, font, width, height, entries);
            draw();
        } catch (RuntimeException | LinkageError e) {
            AngelicaMod.LOGGER.error(
                "Grouped debug screen failed; using the classic layout for the rest of this session",
                e);
            DebugScreen.disableGrouped();
            return skipped;
        }
        // Only overlay mode replaces the vanilla text; always-on text draws alongside it.
        return mode == Mode.OVERLAY;
    }

    /**
     * Records that nothing is placed, so the placement comparison dirties the panels when they
     * return.
     */
    private void clearPlacement() {
        if (placedCount == 0) {
            return;
        }
        placedCount = 0;
        Arrays.fill(placed, false);
    }

    private void markAllDirty() {
        chromeDirty = true;
        Arrays.fill(groupDirty, true);
    }

    /**
     * See {@link #onTextEvent} for the failure contract.
     */
    private void prepare(Mode mode, Minecraft mc, RenderGameOverlayEvent.Text event, FontRenderer font, int width, int height, DebugScreenEntryList entries) {
        int gameScale = event.resolution.func_78325_e();
        boolean even = DebugGuiScale.evenForUnicode(mc);
        int scale = DebugGuiScale.resolve(
            AngelicaConfig.debugGuiScale, gameScale, mc.field_71443_c, mc.field_71440_d, even);
        boolean scaled = scale > 0 && scale < gameScale;
        // Scaled drawing works in its own coordinates.
        int screenWidth = scaled ? width * gameScale / scale : width;
        int screenHeight = scaled ? height * gameScale / scale : height;
        // A scale change alters every width, so it counts as a resize.
        boolean sizeChanged = screenWidth != this.screenWidth || screenHeight != lastHeight || scale != this.scale
            || gameScale != this.gameScale;
        this.scaled = scaled;
        this.scale = scale;
        this.gameScale = gameScale;
        this.screenWidth = screenWidth;
        // lastHeight is only stored on a change; screenWidth and the scales are stored every
        // frame, so comparing against them stays correct either way.
        if (sizeChanged) {
            lastHeight = screenHeight;
            // A resize lets every group shrink again, since sizes held for the old layout no
            // longer apply.
            releaseSizeHolds();
            markAllDirty();
        }

        // Titles are refreshed after the font check because their widths come from the newly
        // selected renderer.
        boolean fontChanged = selectText(font);
        if (fontChanged) {
            markAllDirty();
        }
        boolean titlesChanged = refreshTitles(fontChanged);
        boolean refreshed = refreshContent(mc, mode, event, entries);

        // Measuring is skipped unless something could have changed a width or height; the layout
        // still gets heights every frame from the previous measurement.
        if (refreshed || fontChanged || titlesChanged || sizeChanged) {
            if (Tracy.ENABLED) Tracy.beginZone(Z_MEASURE);
            final int flags;
            try {
                // Each column gets half the width minus an inset: with a 480-wide screen, lines
                // are measured against 232.
                flags = measureAll(screenWidth / 2 - COLUMN_BUDGET_INSET, fontChanged);
            } finally {
                if (Tracy.ENABLED) Tracy.endZone();
            }
            // SIZE from measure means a panel size changed, which moves background
            // rectangles; TEXT is handled per group in measureAll.
            if ((flags & DebugGroupContents.SIZE) != 0) {
                chromeDirty = true;
            }
        }
        fillHeights();

        if (mode == Mode.OVERLAY) {
            // With the FPS graph shown, the left side stops above it, and the right side too in
            // single player.
            int leftMax = screenHeight;
            int rightMax = screenHeight;
            if (((IGameSettingsExt) mc.field_71474_y).angelica$showFpsGraph()) {
                int strip = F3Graph.reservedHeight(font);
                // Convert to the scaled coordinates the panels use.
                if (scaled) {
                    strip = strip * gameScale / scale;
                }
                leftMax -= strip;
                if (mc.func_71356_B()) {
                    rightMax -= strip;
                }
            }
            // Overlay layout uses both sides, each with its own bottom limit.
            layout.assign(DebugLayout.MARGIN_TOP, leftMax, rightMax);
        } else {
            // One column below the Forge left lines.
            int forgeRows = event.left.size();
            // Forge rows are FORGE_ROW_HEIGHT apart in unscaled units plus a 2-unit gap: 3 rows
            // give 32, and an empty list gives no gap at all.
            int forgeBlock = forgeRows > 0 ? forgeRows * FORGE_ROW_HEIGHT + 2 : 0;
            if (scaled) {
                forgeBlock = forgeBlock * gameScale / scale;
            }
            // The single column starts 2 units down, below any Forge block.
            layout.assignSingleColumn(0, DebugLayout.MARGIN_TOP + forgeBlock, screenHeight);
        }

        // Placement is compared last, after layout assignment, so the positions it records are the
        // ones draw will use.
        comparePlacement(screenWidth);
    }

    /**
     * Compares every panel's placement against what the chrome and mesh were last built for, and
     * dirties whatever moved.
     */
    private void comparePlacement(int screenWidth) {
        int count = 0;
        for (int g = 0; g < groupCount; g++) {
            // A group counts as placed only when the layout gave it a side and it has height;
            // unplaced groups record 0,0 so a later return always differs.
            boolean p = layout.side[g] >= 0 && layout.height[g] > 0;
            int x = 0, y = 0;
            if (p) {
                x = panelLeft(displayer.contents(g), layout.side[g], screenWidth);
                y = layout.top[g];
                count++;
            }
            // A change to presence or position dirties both the chrome and this group's mesh,
            // since both are baked at absolute coordinates.
            if (p != placed[g] || x != placedX[g] || y != placedY[g]) {
                placed[g] = p;
                placedX[g] = x;
                placedY[g] = y;
                chromeDirty = true;
                groupDirty[g] = true;
            }
        }
        placedCount = count;
    }

    /**
     * Picks the text renderer for {@code font}; returns whether the font or its metrics changed,
     * which makes every measurement stale.
     */
    private boolean selectText(FontRenderer font) {
        boolean unicode = font.func_82883_a();
        GlyphSettings settings = GlyphSettings.current();
        frameSettings = settings;
        // Same font object, unicode mode and glyph metrics mean the cached measurements stay
        // valid.
        if (text != null && font == textFont && unicode == textUnicode && settings.sameMetricsAs(textSettings)) {
            return false;
        }
        // The batched text wrapper is rebuilt only for a new font object; a unicode or metrics
        // change on the same font keeps it but still reports a change.
        if (text == null || font != textFont) {
            text = new DebugText.Batched(font, ((FontRendererAccessor) font).angelica$getBatcher());
            textFont = font;
        }
        textUnicode = unicode;
        textSettings = settings;
        return true;
    }

    /** Retranslates and remeasures the group titles when the translations or the font changed. */
    private boolean refreshTitles(boolean fontChanged) {
        long translationUpdate = StatCollector.func_150827_a();
        // A font change forces retranslation too, because title widths are measured with the font.
        if (!fontChanged && translationUpdate == titlesTranslatedAt) {
            return false;
        }
        titlesTranslatedAt = translationUpdate;
        for (int g = 0; g < groupCount; g++) {
            DebugGroup group = registry.groupAt(g);
            DebugGroupContents contents = displayer.contents(g);
            if (!group.hasTitle()) {
                // Untitled groups get an empty title of width 0 so stale titles never remain.
                contents.setTitle("", 0);
            } else {
                String title = StatCollector.func_74838_a(group.titleKey);
                contents.setTitle(title, text.width(title, 0, title.length()));
            }
        }
        return true;
    }

    /**
     * Regathers the entries, and in overlay mode the filtered Forge lines, when the client tick,
     * the entry list version or the mode changed.
     *
     * @return whether this frame refreshed
     */
    private boolean refreshContent(Minecraft mc, Mode mode, RenderGameOverlayEvent.Text event, DebugScreenEntryList entries) {
        int tick = DebugScreen.clientTick();
        long version = entries.version();
        if (tick == lastTick && version == lastVersion && mode == lastMode) {
            return false;
        }
        // A mode change also drops size holds, since the two modes lay out different content.
        if (mode != lastMode) {
            releaseSizeHolds();
        }
        lastTick = tick;
        lastVersion = version;
        lastMode = mode;

        if (Tracy.ENABLED) Tracy.beginZone(Z_ENTRIES);
        try {
            // Contents are reset before the entries run, so lines from the previous tick never
            // accumulate.
            displayer.reset();
            DebugScreen.runEntries(displayer, mc, version, null, mode == Mode.ALWAYS_ON);
            // Forge lines are only merged into panels in overlay mode; in always-on mode they stay
            // in the vanilla lists.
            if (mode == Mode.OVERLAY) {
                filter.sample(event.left, event.right, externalSink);
            }
        } finally {
            if (Tracy.ENABLED) Tracy.endZone();
        }
        return true;
    }

    private void releaseSizeHolds() {
        for (int g = 0; g < groupCount; g++) {
            displayer.contents(g).releaseSizeHold();
        }
    }

    /**
     * {@link ForgeLineFilter.Sink}: one filtered Forge line into the group, as a fact when it has
     * a name, else as a plain line.
     */
    private void appendExternal(int group, String source, int payloadStart, String name) {
        DebugGroupContents contents = displayer.contents(group);
        // A null name makes a plain line; a null source leaves the slot's text empty.
        DebugGroupContents.Slot slot = name != null ? contents.addFact(name) : contents.addLine();
        if (source != null) {
            // Only the part of source from payloadStart onward is copied.
            slot.text.append(source, payloadStart, source.length());
        }
    }

    /**
     * Measures every group and returns the union of the resulting flags.
     */
    private int measureAll(int lineBudget, boolean force) {
        int tick = DebugScreen.clientTick();
        int all = 0;
        for (int g = 0; g < groupCount; g++) {
            int flags = displayer.contents(g).measure(text, lineBudget, force, tick);
            if ((flags & DebugGroupContents.TEXT) != 0) {
                groupDirty[g] = true;
            }
            all |= flags;
        }
        return all;
    }

    /**
     * Hands the layout each group's measured height; empty groups get 0.
     */
    private void fillHeights() {
        for (int g = 0; g < groupCount; g++) {
            DebugGroupContents contents = displayer.contents(g);
            layout.height[g] = contents.isEmpty() ? 0 : contents.fullHeight();
        }
    }

    private static int panelLeft(DebugGroupContents contents, int side, int screenWidth) {
        // Left panels sit 3 units from the left edge; right panels end 3 units from the right: a
        // 100-wide panel on a 480-wide screen starts at 377.
        return side == 0 ? DebugGroupContents.MARGIN : screenWidth - DebugGroupContents.MARGIN - contents.fullWidth();
    }

    // Drawing

    private void draw() {
        // Nothing is placed, so no batch is opened and no matrix is pushed.
        if (placedCount == 0) return;
        if (Tracy.ENABLED) Tracy.beginZone(Z_DRAW);
        if (scaled) {
            GLSMMatrices.glPushMatrix();
            // Scale below gameScale shrinks drawing: 2/3 with gameScale 3 and scale 2, matching
            // the coordinates worked out in prepare.
            float factor = (float) scale / gameScale;
            GLSMMatrices.glScalef(factor, factor, 1.0F);
        }
        try {
            GLSMCurrentAttribs.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            // The batch is always closed in finally, and the matrix popped after it, even if
            // drawing throws.
            text.batcher.beginBatch();
            try {
                // Background first, so the text draws over it.
                drawChrome();
                drawGroups();
            } finally {
                text.batcher.endBatch();
            }
        } finally {
            if (scaled) {
                GLSMMatrices.glPopMatrix();
            }
            if (Tracy.ENABLED) Tracy.endZone();
        }
    }

    /**
     * Replays the chrome while the placement it was rasterised for holds, or recaptures it.
     */
    private void drawChrome() {
        text.beginRects();
        try {
            // A clean chrome mesh is replayed; when replay fails under the frame's settings it is
            // recaptured as if dirty.
            if (!chromeDirty && text.batcher.replay(chrome, frameSettings)) {
                return;
            }
            capture(chrome, CHROME);
            // The dirty flag is cleared only after a capture that returned normally.
            chromeDirty = false;
        } finally {
            text.endRects();
        }
    }

    /**
     * Replays every placed panel that is still clean and recaptures the rest.
     */
    private void drawGroups() {
        BatchingFontRenderer batcher = text.batcher;
        for (int g = 0; g < groupCount; g++) {
            if (!placed[g]) continue;
            TextMesh mesh = meshes[g];
            // Replay is only tried for clean groups; a replay that fails falls through to a
            // recapture.
            if (!groupDirty[g] && batcher.replay(mesh, frameSettings)) {
                continue;
            }
            capture(mesh, g);
            groupDirty[g] = false;
        }
    }

    /**
     * Rasterises the chrome (group {@link #CHROME}) or one panel into {@code mesh}; a failed
     * capture is aborted.
     */
    private void capture(TextMesh mesh, int group) {
        BatchingFontRenderer batcher = text.batcher;
        if (Tracy.ENABLED) Tracy.beginZone(Z_CAPTURE);
        batcher.beginCapture(mesh);
        // ok is set only when emitting finished, so an exception aborts the capture instead of
        // keeping a partial mesh.
        boolean ok = false;
        try {
            if (group == CHROME) {
                emitChrome();
            } else {
                displayer.contents(group).drawText(text, placedX[group], placedY[group]);
            }
            ok = true;
        } finally {
            if (ok) {
                batcher.endCapture();
            } else {
                batcher.abortCapture();
            }
            if (Tracy.ENABLED) Tracy.endZone();
        }
    }

    /**
     * Emits the background rectangles of every placed panel.
     */
    private void emitChrome() {
        for (int g = 0; g < groupCount; g++) {
            if (!placed[g]) continue;
            displayer.contents(g).emitRects(text, placedX[g], placedY[g], layout.side[g], screenWidth);
        }
    }

    /**
     * Writes the debug screen state to {@code log}: the mode, then one record per group and one
     * per line. Does nothing without entries.
     */
    public void describe(Logger log, int shot) {
        if (DebugScreen.ENTRIES == null) {
            return;
        }
        ensureSized();
        // Before any draw, the mode is inferred from whether the grouped path is active.
        Mode mode = lastDraw != null ? lastDraw
            : DebugScreen.isGroupedActive() ? Mode.ALWAYS_ON : Mode.FLAT;
        // Flat mode counts each non-empty vanilla side as one group, so the value is 0 to 2.
        int groups = mode != Mode.FLAT ? placedCount
            : (flat.lineCount(0) > 0 ? 1 : 0) + (flat.lineCount(1) > 0 ? 1 : 0);
        StringBuilder out = begin("overlay", shot, null)
            .append(" mode=").append(mode.name()).append(" groups=").append(groups).append(" renderers=");
        boolean first = true;
        int n = registry.rendererCount();
        for (int i = 0; i < n; i++) {
            DebugEntryDef def = registry.rendererAt(i);
            if (def.isEnabled()) {
                if (!first) out.append(',');
                out.append(def.id);
                first = false;
            }
        }
        log.info(out.toString());
        if (mode == Mode.FLAT) {
            describeFlat(log, shot, 0, "flat_left");
            describeFlat(log, shot, 1, "flat_right");
            return;
        }
        for (int g = 0; g < groupCount; g++) {
            if (!placed[g]) continue;
            DebugGroupContents contents = displayer.contents(g);
            String id = contents.group.id;
            log.info(begin("group", shot, id)
                .append(" side=").append(layout.side[g] == 0 ? 'L' : 'R')
                .append(" x=").append(placedX[g]).append(" y=").append(placedY[g])
                .append(" w=").append(contents.fullWidth()).append(" h=").append(contents.fullHeight())
                .append(" facts=").append(contents.factCount())
                .append(" lines=").append(contents.lineCount())
                .toString());
            for (int i = 0, n1 = contents.factCount(); i < n1; i++) {
                DebugGroupContents.Slot fact = contents.fact(i);
                // Each record reuses the shared dump builder, so it must be logged before the next
                // begin call clears it.
                DebugText.appendStripped(begin("line", shot, id).append(" text="), fact.name);
                dump.append(": ");
                DebugText.appendStripped(dump, fact.text);
                log.info(dump.toString());
            }
            for (int i = 0, n2 = contents.lineCount(); i < n2; i++) {
                DebugText.appendStripped(begin("line", shot, id).append(" text="), contents.line(i).text);
                log.info(dump.toString());
            }
        }
    }

    private void describeFlat(Logger log, int shot, int side, String id) {
        int n = flat.lineCount(side);
        if (n == 0) return;
        log.info(begin("group", shot, id)
            .append(" side=").append(side == 0 ? 'L' : 'R')
            .append(" x=0 y=0 w=0 h=0 facts=0 lines=").append(n)
            .toString());
        for (int i = 0; i < n; i++) {
            // A missing line is logged as empty text.
            String line = flat.lineAt(side, i);
            DebugText.appendStripped(begin("line", shot, id).append(" text="), line == null ? "" : line);
            log.info(dump.toString());
        }
    }

    private StringBuilder begin(String kind, int shot, String id) {
        dump.setLength(0);
        dump.append("Flyby debug ").append(kind).append(" shot=").append(shot);
        return id == null ? dump : dump.append(" id=").append(id);
    }
}
