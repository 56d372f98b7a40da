// Stand-in for the game's Minecraft class: a GLFW window with a compatibility GL context, the
// FML start, a 20 tick/s loop (input, FML client ticks, the world) and a render per frame into the
// game's framebuffer; F1 hides the HUD, F2 saves a screenshot, F3 toggles the debug info when
// released (keys pressed while it is held go to the mod's F3-combination hook), F toggles flying,
// Escape frees the mouse, a click takes it back; with the mouse taken, a left click breaks the
// block under the crosshair and a right click puts glowstone against it. -Dgame.quitAfterTicks=N
// stops after N ticks and -Dgame.screenshotAtTick=N takes a screenshot at tick N (for unattended runs).
package net.minecraft.client;

import static org.lwjgl.glfw.GLFW.*;

import com.pririto.angelica.glsm.GLStateManager;
import com.pririto.angelica.debug.screen.DebugKeys;
import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Loader;
import java.io.File;
import net.minecraft.client.audio.SoundHandler;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiIngame;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.particle.EffectRenderer;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.entity.Entity;
import net.minecraft.init.Blocks;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.passive.EntityPig;
import net.minecraft.server.integrated.IntegratedServer;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.ScreenShotHelper;
import net.minecraftforge.client.GuiIngameForge;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.event.world.WorldEvent;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

public class Minecraft {
    private static final Logger LOGGER = LogManager.getLogger("Minecraft");
    /** theMinecraft */
    private static Minecraft field_71432_P;
    /** mcDataDir */
    public final File field_71412_D;
    /** displayWidth, displayHeight */
    public int field_71443_c, field_71440_d;
    public final GameSettings field_71474_y = new GameSettings();
    public WorldClient field_71441_e;
    public EntityClientPlayerMP field_71439_g;
    /** renderViewEntity */
    public EntityLivingBase field_71451_h;
    /** objectMouseOver */
    public MovingObjectPosition field_71476_x;
    public RenderGlobal field_71438_f;
    public EntityRenderer field_71460_t;
    public final EffectRenderer field_71452_i = new EffectRenderer();
    public FontRenderer field_71466_p;
    public GuiIngame field_71456_v;
    /** currentScreen */
    public GuiScreen field_71462_r;
    /** debug: the fps line */
    public String field_71426_K = "";
    private final SoundHandler soundHandler = new SoundHandler();
    private final IResourceManager resourceManager = IResourceManager.CLASS_PATH;
    private TextureManager renderEngine;
    private net.minecraft.client.shader.Framebuffer framebufferMc;
    private final IntegratedServer integratedServer = new IntegratedServer();
    private long window;
    private volatile boolean running = true;
    private boolean screenshotRequested;
    private boolean f3Combination;
    private int ticks, frames, fps;
    private long fpsStart;

    public Minecraft(File gameDir, int width, int height) {
        field_71412_D = gameDir;
        field_71443_c = width;
        field_71440_d = height;
        field_71432_P = this;
    }

    /** getMinecraft */
    public static Minecraft func_71410_x() {
        return field_71432_P;
    }

    public void run() {
        try {
            startGame();
            long last = System.nanoTime();
            double pending = 0;
            while (running && !glfwWindowShouldClose(window)) {
                long now = System.nanoTime();
                pending += (now - last) / 50_000_000.0;
                last = now;
                int n = Math.min((int) pending, 10);
                pending -= (int) pending;
                for (int i = 0; i < n && running; i++) func_71407_l();
                renderFrame((float) pending);
            }
        } finally {
            shutdown();
        }
    }

    private void startGame() {
        glfwSetErrorCallback((code, desc) -> LOGGER.error("GLFW error {}: {}", code, org.lwjgl.glfw.GLFWErrorCallback.getDescription(desc)));
        if (!glfwInit()) throw new IllegalStateException("Cannot initialise GLFW");
        glfwDefaultWindowHints();
        // The window comes from GLFW in this stub, whereas the game of this version opens it
        // through LWJGL 2's Display.
        window = glfwCreateWindow(field_71443_c, field_71440_d, "Minecraft 1.7.10", 0, 0);
        if (window == 0) throw new IllegalStateException("Cannot create the game window");
        glfwMakeContextCurrent(window);
        GL.createCapabilities();
        GLStateManager.init(); // the mod's display-creation hook: its GL state manager starts on the new context
        glfwSwapInterval(1);
        int[] w = new int[1], h = new int[1];
        glfwGetFramebufferSize(window, w, h);
        field_71443_c = w[0];
        field_71440_d = h[0];
        Keyboard.create(window);
        Mouse.create(window);
        Mouse.setWindowHeight(field_71440_d);
        LOGGER.info("LWJGL Version: {}, OpenGL {} ({})", org.lwjgl.Version.getVersion(), GL11.glGetString(GL11.GL_VERSION),
            GL11.glGetString(GL11.GL_RENDERER));
        Loader.instance().loadMods(field_71412_D);
        renderEngine = new TextureManager(resourceManager);
        field_71466_p = new FontRenderer.Batched();
        framebufferMc = new net.minecraft.client.shader.Framebuffer(field_71443_c, field_71440_d, true);
        field_71438_f = new RenderGlobal(this);
        field_71460_t = new EntityRenderer(this);
        field_71456_v = new GuiIngameForge(this);
        Loader.instance().initializeMods();
        loadWorld(new WorldClient());
        Mouse.setGrabbed(true);
        GLStateManager.splashComplete = true; // the mod's end-of-loading hook
        fpsStart = System.currentTimeMillis();
    }

    /** loadWorld: the player at the origin's surface and a few pigs around */
    public void loadWorld(WorldClient world) {
        if (field_71441_e != null) MinecraftForge.EVENT_BUS.post(new WorldEvent.Unload(field_71441_e));
        field_71441_e = world;
        field_71438_f.func_72732_a(world);
        if (world == null) {
            field_71439_g = null;
            field_71451_h = null;
            return;
        }
        field_71439_g = new EntityClientPlayerMP(world);
        field_71439_g.func_70012_b(-7.5, world.func_72976_f(-8, -12) + (double) field_71439_g.field_70129_M, -11.5, -40.0F, 5.0F);
        world.func_72838_d(field_71439_g);
        field_71451_h = field_71439_g;
        // The pigs are this stub's own; the game's loadWorld adds no entity but the player.
        for (int i = 0; i < 4; i++) {
            EntityPig pig = new EntityPig(world);
            int x = 3 + i * 2, z = 8 - i * 3;
            pig.func_70012_b(x + 0.5, world.func_72976_f(x, z) + 0.5, z + 0.5, i * 90.0F, 0);
            world.func_72838_d(pig);
        }
    }

    /** runTick */
    public void func_71407_l() {
        FMLCommonHandler.instance().onPreClientTick();
        if (field_71462_r != null) {
            field_71462_r.func_146269_k();
            if (field_71462_r != null) field_71462_r.func_73876_c();
        } else {
            gameInput();
        }
        if (field_71441_e != null) {
            long start = System.nanoTime();
            field_71441_e.func_72939_s();
            integratedServer.recordTick(System.nanoTime() - start);
            field_71460_t.func_78464_a();
        }
        FMLCommonHandler.instance().onPostClientTick();
        ticks++;
        if (ticks == Integer.getInteger("game.screenshotAtTick", -1)) screenshotRequested = true;
        if (ticks == Integer.getInteger("game.quitAfterTicks", -1)) func_71400_g();
    }

    /** clickMouse / rightClickMouse on the block under the crosshair: break it, or put glowstone against its face. */
    private void clickBlock(boolean breakBlock) {
        MovingObjectPosition hit = field_71476_x;
        // A right click always places glowstone here, whereas the game uses the held item through
        // its player controller.
        ForgeDirection side = breakBlock ? ForgeDirection.UNKNOWN : ForgeDirection.VALID_DIRECTIONS[hit.field_72310_e];
        field_71441_e.func_147465_d(hit.field_72311_b + side.offsetX, hit.field_72312_c + side.offsetY, hit.field_72309_d + side.offsetZ,
            breakBlock ? Blocks.field_150350_a : Blocks.field_150426_aN, 0, 3);
    }

    private void gameInput() {
        while (Mouse.next()) {
            if (Mouse.getEventButton() == 0 && Mouse.getEventButtonState() && !Mouse.isGrabbed()) Mouse.setGrabbed(true);
            else if (Mouse.getEventButtonState() && Mouse.getEventButton() <= 1 && field_71476_x != null) clickBlock(Mouse.getEventButton() == 0);
        }
        while (Keyboard.next()) {
            int key = Keyboard.getEventKey();
            if (!Keyboard.getEventKeyState()) {
                // F3 toggles the debug info when released, unless it was held for a combination.
                if (key == Keyboard.KEY_F3 && !f3Combination) field_71474_y.field_74330_P = !field_71474_y.field_74330_P;
                continue;
            }
            // The mod's F3-combination hook (its keyboard mixin in runTick).
            if (key != Keyboard.KEY_F3 && Keyboard.isKeyDown(Keyboard.KEY_F3) && DebugKeys.onF3Combo(this, key)) {
                f3Combination = true;
                continue;
            }
            switch (key) {
                case Keyboard.KEY_ESCAPE -> Mouse.setGrabbed(false);
                case Keyboard.KEY_F1 -> field_71474_y.field_74319_N = !field_71474_y.field_74319_N;
                case Keyboard.KEY_F2 -> screenshotRequested = true;
                case Keyboard.KEY_F3 -> f3Combination = false;
                // Toggling flight with F is this stub's own; the game toggles it by double-tapping
                // jump in creative mode.
                case Keyboard.KEY_F -> field_71439_g.field_71075_bZ.field_75100_b = !field_71439_g.field_71075_bZ.field_75100_b;
                default -> {}
            }
        }
        float forward = (Keyboard.isKeyDown(Keyboard.KEY_W) ? 1 : 0) - (Keyboard.isKeyDown(Keyboard.KEY_S) ? 1 : 0);
        float strafe = (Keyboard.isKeyDown(Keyboard.KEY_A) ? 1 : 0) - (Keyboard.isKeyDown(Keyboard.KEY_D) ? 1 : 0);
        field_71439_g.setInput(forward, strafe, Keyboard.isKeyDown(Keyboard.KEY_SPACE), Keyboard.isKeyDown(Keyboard.KEY_LSHIFT));
    }

    private void renderFrame(float partialTicks) {
        int[] w = new int[1], h = new int[1];
        glfwGetFramebufferSize(window, w, h);
        if (w[0] > 0 && h[0] > 0 && (w[0] != field_71443_c || h[0] != field_71440_d)) {
            field_71443_c = w[0];
            field_71440_d = h[0];
            Mouse.setWindowHeight(field_71440_d);
            framebufferMc.func_147613_a(field_71443_c, field_71440_d);
            if (field_71462_r != null) {
                ScaledResolution res = new ScaledResolution(this, field_71443_c, field_71440_d);
                field_71462_r.func_146280_a(this, res.func_78326_a(), res.func_78328_b());
            }
        }
        framebufferMc.func_147610_a(true);
        FMLCommonHandler.instance().onRenderTickStart(partialTicks);
        field_71460_t.func_78480_b(partialTicks);
        FMLCommonHandler.instance().onRenderTickEnd(partialTicks);
        if (screenshotRequested) {
            screenshotRequested = false;
            LOGGER.info(ScreenShotHelper.func_148260_a(field_71412_D, field_71443_c, field_71440_d, framebufferMc));
        }
        framebufferMc.func_147609_e();
        framebufferMc.func_147615_c(field_71443_c, field_71440_d);
        glfwSwapBuffers(window);
        com.pririto.angelica.glsm.GLSMTextureLifetime.onFrameEnd(); // buffer-swap hook of the GL state manager
        glfwPollEvents();
        frames++;
        long now = System.currentTimeMillis();
        if (now - fpsStart >= 1000) {
            fps = frames;
            // The chunk-update count is fixed at zero here, whereas the game shows how many chunks
            // it rebuilt in the last second.
            field_71426_K = fps + " fps, 0 chunk updates";
            frames = 0;
            fpsStart = now;
        }
    }

    private void shutdown() {
        LOGGER.info("Stopping!");
        if (field_71441_e != null) MinecraftForge.EVENT_BUS.post(new WorldEvent.Unload(field_71441_e));
        if (window != 0) glfwDestroyWindow(window);
        glfwTerminate();
    }

    /** shutdown: stops the loop at the end of this tick */
    public void func_71400_g() {
        running = false;
    }

    /** displayGuiScreen: null closes the screen and takes the mouse back */
    public void func_147108_a(GuiScreen screen) {
        // A null screen only closes the current one here, whereas the game opens the main menu
        // instead when no world is loaded, and the game-over screen when the player is dead.
        if (field_71462_r != null) field_71462_r.func_146281_b();
        field_71462_r = screen;
        if (screen != null) {
            Mouse.setGrabbed(false);
            ScaledResolution res = new ScaledResolution(this, field_71443_c, field_71440_d);
            screen.func_146280_a(this, res.func_78326_a(), res.func_78328_b());
        } else {
            Mouse.setGrabbed(true);
        }
    }

    /** isUnicode */
    public boolean func_152349_b() {
        return field_71466_p != null && field_71466_p.func_82883_a();
    }

    /** isSingleplayer */
    public boolean func_71356_B() {
        // Always true in this stub, whereas the game answers true only while its integrated server
        // is running.
        return true;
    }

    /** getIntegratedServer */
    public IntegratedServer func_71401_C() {
        return integratedServer;
    }

    /** getSoundHandler */
    public SoundHandler func_147118_V() {
        return soundHandler;
    }

    /** getTextureManager */
    public TextureManager func_110434_K() {
        return renderEngine;
    }

    /** getResourceManager */
    public IResourceManager func_110442_L() {
        return resourceManager;
    }

    /** getFramebuffer */
    public net.minecraft.client.shader.Framebuffer func_147110_a() {
        return framebufferMc;
    }

    /** debugInfoRenders */
    public String func_71393_m() {
        return field_71438_f.func_72735_c();
    }

    /** getEntityDebug */
    public String func_71408_n() {
        return field_71438_f.func_72723_d();
    }

    /** debugInfoEntities */
    public String func_71374_p() {
        return "P: " + field_71452_i.func_78869_b() + ". T: All: " + field_71441_e.field_72996_f.size();
    }

    /** getWorldProviderName */
    public String func_71388_o() {
        // Derived from the fixed chunk radius here, whereas the game asks the world's chunk
        // provider for its counts.
        int chunks = (2 * WorldClient.CHUNK_RADIUS) * (2 * WorldClient.CHUNK_RADIUS);
        return "MultiplayerChunkCache: " + chunks + ", " + chunks;
    }
}
