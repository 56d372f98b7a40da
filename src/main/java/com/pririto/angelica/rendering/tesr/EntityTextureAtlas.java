package com.pririto.angelica.rendering.tesr;

import com.pririto.angelica.glsm.GLSMEnable;
import com.pririto.angelica.glsm.GLSMFramebuffer;
import com.pririto.angelica.glsm.GLSMRasterizer;
import com.pririto.angelica.glsm.GLSMTextures;
import com.pririto.angelica.glsm.hooks.BatchStateGuard;
import com.pririto.angelica.glsm.texture.TextureInfo;
import com.pririto.angelica.glsm.texture.TextureInfoCache;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.coderbot.iris.texture.pbr.PBRTextureManager;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

/**
 * Copies small entity textures into shared atlas pages, so draws that would bind
 * different textures can sample one page texture instead.
 * <p>
 * Each entry follows one GL texture id. When the texture's {@link TextureInfo} is
 * replaced (a new texture object reusing the id), the old slot is released and the
 * texture is copied again; when its upload generation changes, the slot is refreshed.
 * Textures that are re-uploaded too often, written outside uploads, too large, not
 * RGBA, not nearest-filtered, or carrying PBR textures in a PBR pipeline are not
 * placed in the atlas.
 * </p>
 */
public final class EntityTextureAtlas {

    public static final EntityTextureAtlas INSTANCE = new EntityTextureAtlas();

    /** Edge length of an atlas page, in texels. */
    static final int PAGE_SIZE = 2048;

    /** At most this many pages. */
    private static final int MAX_PAGES = 4;

    /** Only textures up to this size are copied into the atlas. */
    private static final int MAX_EDGE = 512;

    /** rapid re-uploads of the same texture object before we stop copying it. */
    private static final int MAX_QUICK_REFRESHES = 8;

    /** window for counting re-uploads of one texture. */
    private static final long QUICK_REFRESH_MS = 1000L;

    /** A rectangle reserved on an atlas page. */
    public static final class Slot {

        /** covers a whole texture with an identity UV transform. */
        static final Slot WHOLE_TEXTURE = new Slot();

        final Page page;
        final int width;
        final int height;
        final int x;
        final int y;
        final float u;
        final float v;
        final float w;
        final float h;

        /** maps 0-1 texture coordinates to the slot rectangle. */
        final Matrix4f uvMatrix;

        Slot(Page page, int x, int y, int width, int height) {
            this.page = page;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            // the image starts one texel in; the border around it holds copied edge texels (see copy)
            this.u = (x + 1) / (float) PAGE_SIZE;
            this.v = (y + 1) / (float) PAGE_SIZE;
            this.w = width / (float) PAGE_SIZE;
            this.h = height / (float) PAGE_SIZE;
            this.uvMatrix = new Matrix4f().translation(u, v, 0F).scale(w, h, 1F);
        }

        private Slot() {
            this.page = null;
            this.height = 0;
            this.width = 0;
            this.y = 0;
            this.x = 0;
            this.v = 0F;
            this.u = 0F;
            this.h = 1F;
            this.w = 1F;
            this.uvMatrix = new Matrix4f();
        }
    }

    /** one horizontal band of a page, handed out left to right. */
    private static final class Shelf {

        final int y;
        final int height;
        int x;

        Shelf(int y, int height) {
            this.y = y;
            this.height = height;
        }
    }

    /** Shelf packer for one atlas page; picks the lowest shelf that fits. */
    static final class Page {

        final ResourceLocation location;
        final int texture;
        final ObjectArrayList<Shelf> shelves = new ObjectArrayList<>();
        int nextShelfY;

        Page(ResourceLocation location, int texture) {
            this.location = location;
            this.texture = texture;
        }

        /**
         * Returns the top-left corner packed as (x << 32) | y, or -1 when the page has no room.
         * Callers must test for a negative result before unpacking. Both coordinates are below
         * PAGE_SIZE, so y never sets the sign bit.
         */
        long place(int width, int height) {
            Shelf best = null;
            for (Shelf shelf : shelves) {
                // A shelf qualifies only when it is at least as tall as the request and has enough
                // width left. Among those, the shortest one wins.
                if (shelf.height < height || PAGE_SIZE - shelf.x < width) continue;
                if (best == null || shelf.height < best.height) best = shelf;
            }
            // A shelf more than twice as tall as needed is skipped while there is
            // still room for a new shelf, so small textures don't waste tall rows.
            if (best != null && best.height > 2 * height && PAGE_SIZE - nextShelfY >= height) {
                best = null;
            }
            if (best == null) {
                // A new shelf is opened at nextShelfY. Shelves are never removed until empty(), so
                // page height is consumed permanently.
                if (PAGE_SIZE - nextShelfY < height || width > PAGE_SIZE) return -1L;
                best = new Shelf(nextShelfY, height);
                shelves.add(best);
                nextShelfY += height;
            }
            // The x coordinate fits in the high half and y in the low half. For example, x=34 and
            // y=66 gives (34L << 32) | 66.
            long at = ((long) best.x << 32) | best.y;
            best.x += width;
            return at;
        }

        /**
         * This forgets all shelves but leaves the page texture's texels as they are. Slots handed
         * out before the call must not be used afterwards.
         */
        void empty() {
            shelves.clear();
            nextShelfY = 0;
        }
    }

    /** registers a page with the texture manager as an already-created texture. */
    private static final class PageTexture extends AbstractTexture {

        PageTexture(int textureId) {
            this.field_110553_a = textureId;
        }

        @Override
        public void func_110551_a(IResourceManager resourceManager) {
            // the page texture is created by the atlas; nothing to load.
        }
    }

    private static final class Entry {

        final TextureInfo info;
        int uploadGeneration;
        int quickRefreshes;
        long lastRefreshMs;
        Slot slot; // region on a page, or null
        int noRoomWidth = -1;
        int noRoomHeight = -1;

        Entry(TextureInfo info) {
            this.info = info;
        }
    }

    private final Int2ObjectOpenHashMap<Entry> entries = new Int2ObjectOpenHashMap<>();
    private final ObjectArrayList<Page> pages = new ObjectArrayList<>();
    private final ObjectArrayList<Slot> freeSlots = new ObjectArrayList<>();
    private final ObjectArrayList<Slot> releasedThisPass = new ObjectArrayList<>();
    // Framebuffers used to blit textures into pages
    private int readFbo;
    private int drawFbo;
    private int drawFboPage;
    // caches last retrieved slot, so we don't have to try to put rectangle in atlas if nothing was changed
    private int lastTexture = -1;
    private boolean lastPbrPipeline;
    private TextureInfo lastInfo;
    private int lastChangeStamp;
    private int lastDeleteCount;
    private int lastPbrHolderChanges;
    private Slot lastSlot;

    private EntityTextureAtlas() {}

    /**
     * the atlas slot holding {@code texture}, or null when it cannot be atlas'ed.
     * it may be a fresh one copied in right now.
     */
    Slot slotFor(int texture, boolean pbrPipeline) {
        // The fast path reuses the previous answer when the same texture and pipeline are asked
        // for again. It only applies if the TextureInfo has not changed, no texture was deleted,
        // and PBR holders have not changed since. lastInfo is non-null whenever lastTexture is not
        // -1.
        if (texture == lastTexture && pbrPipeline == lastPbrPipeline
            && lastInfo.getChangeStamp() == lastChangeStamp
            && TextureInfoCache.INSTANCE.deleteCount() == lastDeleteCount
            && PBRTextureManager.INSTANCE.holderChanges() == lastPbrHolderChanges) {
            return lastSlot;
        }
        TextureInfo info = TextureInfoCache.INSTANCE.getInfo(texture);
        // A texture with no cached info is never atlas'ed. The cache fields are left untouched in
        // this case.
        if (info == null) return null;
        lastSlot = lookUp(texture, info, pbrPipeline);
        lastTexture = texture;
        lastPbrPipeline = pbrPipeline;
        lastInfo = info;
        lastChangeStamp = info.getChangeStamp();
        lastDeleteCount = TextureInfoCache.INSTANCE.deleteCount();
        lastPbrHolderChanges = PBRTextureManager.INSTANCE.holderChanges();
        return lastSlot;
    }

    private Slot lookUp(int texture, TextureInfo info, boolean pbrPipeline) {
        Entry entry = entries.get(texture);
        if (entry == null || entry.info != info) {
            // A new texture object in a recycled id: this slot belongs to some other texture
            if (entry != null) release(entry);
            entry = new Entry(info);
            entries.put(texture, entry);
        }

        if (!eligible(texture, entry, pbrPipeline)) {
            // a texture written outside uploads can no longer be trusted to match its copy
            if (info.isWrittenOutsideUploads()) release(entry);
            return null;
        }

        int w = info.getWidth();
        int h = info.getHeight();
        if (entry.slot != null && (entry.slot.width != w || entry.slot.height != h)) {
            // The texture was re-allocated at a new size, but in same Texture Object
            release(entry);
        }

        if (entry.slot == null) {
            entry.slot = takeFreeSlot(w, h);
            // If a placement of this exact size already failed, the page packer is not retried.
            // This avoids scanning the pages every frame. Free slots are still tried, because
            // another texture may have released one.
            if (entry.slot == null && (w != entry.noRoomWidth || h != entry.noRoomHeight)) {
                entry.slot = placeOnPage(w, h);
            }
            if (entry.slot == null) {
                entry.noRoomWidth = w;
                entry.noRoomHeight = h;
                return null;
            }
        } else if (entry.uploadGeneration == info.getUploadGeneration()) {
            return entry.slot;
        } else if (recordRefresh(entry)) {
            release(entry);
            return null;
        }
        copy(texture, entry.slot);
        entry.uploadGeneration = info.getUploadGeneration();
        return entry.slot;
    }

    private static boolean recordRefresh(Entry entry) {
        long now = System.currentTimeMillis();
        // A refresh within QUICK_REFRESH_MS of the previous one extends the streak; a slower one
        // restarts it at 1. For example, nine refreshes 100 ms apart reach 9, which exceeds 8 and
        // triggers the cut-off.
        entry.quickRefreshes = now - entry.lastRefreshMs < QUICK_REFRESH_MS
            ? entry.quickRefreshes + 1 : 1;
        entry.lastRefreshMs = now;
        return entry.quickRefreshes > MAX_QUICK_REFRESHES;
    }

    private static boolean eligible(int texture, Entry entry, boolean pbrPipeline) {
        final TextureInfo info = entry.info;
        int w = info.getWidth();
        int h = info.getHeight();
        if (w <= 0 || h <= 0 || w > MAX_EDGE || h > MAX_EDGE) return false;
        if (info.getTarget() != GL11.GL_TEXTURE_2D) return false;
        if (info.isWrittenOutsideUploads()) return false;
        if (entry.quickRefreshes > MAX_QUICK_REFRESHES) return false;
        int format = info.getInternalFormat();
        if (format != GL11.GL_RGBA && format != GL11.GL_RGBA8) return false;
        if (info.getMinFilter() != GL11.GL_NEAREST || info.getMagFilter() != GL11.GL_NEAREST) return false;
        if (pbrPipeline && PBRTextureManager.INSTANCE.hasLoadedPbrTextures(texture)) return false;
        return true;
    }

    private void release(Entry entry) {
        // Released slots are not reused until recycleReleasedRegions(). Draws already issued in
        // this pass may still sample the old texels, so a slot must not be overwritten before the
        // pass ends.
        if (entry.slot != null) releasedThisPass.add(entry.slot);
        entry.slot = null;
    }

    /**
     * end of pass: slots released during this pass become available for reuse.
     */
    void recycleReleasedRegions() {
        if (releasedThisPass.isEmpty()) return;
        freeSlots.addAll(releasedThisPass);
        releasedThisPass.clear();
    }

    public void onTextureDeleted(int textureId) {
        Entry entry = entries.remove(textureId);
        if (entry != null) release(entry);
    }

    private Slot takeFreeSlot(int width, int height) {
        // Reuse requires an exact width and height match. The slot's UVs and border position
        // depend on both.
        for (int i = 0, n = freeSlots.size(); i < n; i++) {
            Slot free = freeSlots.get(i);
            if (free.width == width && free.height == height) return freeSlots.remove(i);
        }
        return null;
    }

    private Slot placeOnPage(int width, int height) {
        // try each existing page, then one new page; the extra 2 texels hold the border
        for (int i = 0, n = pages.size(); i <= n; i++) {
            Page page = i < n ? pages.get(i) : newPage();
            if (page == null) return null;
            // A w x h texture needs a (w+2) x (h+2) rectangle. For example, a 64x32 skin takes
            // 66x34 texels, and its image starts at (x+1, y+1).
            long at = page.place(width + 2, height + 2);
            // This unpacks the high 32 bits as x and the low 32 bits as y. The page stores the
            // outer corner, and Slot adds the one-texel inset.
            if (at >= 0L) return new Slot(page, (int) (at >>> 32), (int) at, width, height);
        }
        return null;
    }

    private Page newPage() {
        if (pages.size() == MAX_PAGES) return null;
        // The new texture is bound directly; the previous binding is restored afterwards.
        int previous = GLSMTextures.getBoundTextureForServerState();
        BatchStateGuard.suspend();
        int texture;
        try {
            texture = GLSMTextures.glGenTextures();
            GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GLSMTextures.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GLSMTextures.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GLSMTextures.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GLSMTextures.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            // no mipmaps
            GLSMTextures.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
            GLSMTextures.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, PAGE_SIZE, PAGE_SIZE, 0,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, null);
        } finally {
            GLSMTextures.glBindTexture(GL11.GL_TEXTURE_2D, previous);
            BatchStateGuard.resume();
        }
        // The name index is taken before the page is added, so the pages are named entity_atlas_0
        // through entity_atlas_3.
        ResourceLocation location = new ResourceLocation("angelica", "entity_atlas_" + pages.size());
        // Registering the page lets it be bound through its ResourceLocation like any other
        // texture. PageTexture wraps the existing GL id rather than creating a new one.
        Minecraft.func_71410_x().func_110434_K().func_110579_a(location, new PageTexture(texture));
        Page page = new Page(location, texture);
        pages.add(page);
        return page;
    }

    private void copy(int source, Slot slot) {
        int previousRead = GLSMFramebuffer.getReadFramebuffer();
        int previousDraw = GLSMFramebuffer.getDrawFramebuffer();
        boolean scissor = GLSMRasterizer.getScissorTest().isEnabled();
        // Batched state deferral is paused while blitting; the previous framebuffer
        // bindings and scissor state are restored afterwards.
        BatchStateGuard.suspend();
        try {
            // readFbo and drawFbo are created together on first use. freePages() deletes them
            // together and zeroes them.
            if (readFbo == 0) {
                readFbo = GLSMFramebuffer.glGenFramebuffers();
                drawFbo = GLSMFramebuffer.glGenFramebuffers();
            }
            // The scissor test also clips glBlitFramebuffer, so it must be off during the copy, or
            // parts of the slot could be left unwritten.
            if (scissor) GLSMEnable.glDisable(GL11.GL_SCISSOR_TEST);

            GLSMFramebuffer.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFbo);
            GLSMFramebuffer.attachTextureForReading(GL30.GL_COLOR_ATTACHMENT0, source);
            GLSMFramebuffer.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFbo);
            assert slot.page != null;
            // The draw attachment only changes when the target page differs from the last one
            // used. freePages() resets drawFboPage so a deleted page id is not assumed to still be
            // attached.
            if (drawFboPage != slot.page.texture) {
                GLSMFramebuffer.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D, slot.page.texture, 0);
                drawFboPage = slot.page.texture;
            }

            int w = slot.width;
            int h = slot.height;
            int x = slot.x + 1;
            int y = slot.y + 1;
            // Column 0 copies the full width to x. Column 1 copies the leftmost texel column to
            // x-1. Column 2 copies the rightmost column to x+w. Rows work the same way vertically,
            // so the nine blits fill the image, its four edges and its four corners.
            int[] fromX = {0, 0,     w - 1};
            int[] fromW = {w, 1,     1};
            int[] toX   = {x, x - 1, x + w};
            int[] fromY = {0, 0,     h - 1};
            int[] fromH = {h, 1,     1};
            int[] toY   = {y, y - 1, y + h};
            // the image plus a one-texel ring of its edge texels, so sampling at the
            // slot edge does not pick up neighbouring slots
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    blit(fromX[col], fromY[row], fromW[col], fromH[row], toX[col], toY[row]);
                }
            }
        } finally {
            // The source is detached so the read framebuffer does not keep a reference to an
            // entity texture that may later be deleted.
            GLSMFramebuffer.attachTextureForReading(GL30.GL_COLOR_ATTACHMENT0, 0);
            GLSMFramebuffer.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
            GLSMFramebuffer.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
            if (scissor) GLSMEnable.glEnable(GL11.GL_SCISSOR_TEST);
            BatchStateGuard.resume();
        }
    }

    private static void blit(int srcX, int srcY, int width, int height, int dstX, int dstY) {
        GLSMFramebuffer.glBlitFramebuffer(srcX, srcY, srcX + width, srcY + height, dstX, dstY,
            dstX + width, dstY + height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
    }

    /**
     * Page textures and framebuffers are kept so they can be filled again. Only the packing state
     * and entries are dropped. The cache is reset so slotFor() cannot return a slot from before
     * the clear.
     */
    public void clear() {
        for (Page page : pages) page.empty();
        entries.clear();
        freeSlots.clear();
        releasedThisPass.clear();
        lastTexture = -1;
        lastInfo = null;
        lastSlot = null;
    }

    /**
     * Clears the atlas and deletes its page textures and framebuffers.
     * Does nothing when nothing was allocated.
     */
    void freePages() {
        if (pages.isEmpty() && readFbo == 0) return;
        // clear() runs first while pages still lists every page, so each page is emptied before
        // its texture is deleted.
        clear();
        for (Page page : pages) GLSMTextures.glDeleteTextures(page.texture);
        pages.clear();
        if (readFbo != 0) {
            GLSMFramebuffer.glDeleteFramebuffers(readFbo);
            GLSMFramebuffer.glDeleteFramebuffers(drawFbo);
            readFbo = 0;
            drawFbo = 0;
        }
        drawFboPage = 0;
    }
}
