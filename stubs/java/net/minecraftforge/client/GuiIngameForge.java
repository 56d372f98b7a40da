// Stand-in for Forge's GuiIngameForge: the HUD with Forge's F3 text (left and right line lists
// passed through RenderGameOverlayEvent.Text, then drawn unless a handler cancels it).
package net.minecraftforge.client;

import com.pririto.angelica.debug.screen.DebugScreen;
import com.pririto.angelica.debug.screen.DebugScreenOverlay;
import com.pririto.angelica.debug.screen.ForgeDebugPlaceholders;
import cpw.mods.fml.common.FMLCommonHandler;
import java.util.ArrayList;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiIngame;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.util.Direction;
import net.minecraft.util.MathHelper;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

public class GuiIngameForge extends GuiIngame {
    private RenderGameOverlayEvent eventParent;

    public GuiIngameForge(Minecraft mc) {
        super(mc);
    }

    @Override
    public void func_73830_a(float partialTicks, boolean hasScreen, int mouseX, int mouseY) {
        ScaledResolution res = new ScaledResolution(field_73839_d, field_73839_d.field_71443_c, field_73839_d.field_71440_d);
        eventParent = new RenderGameOverlayEvent(partialTicks, res, mouseX, mouseY);
        super.func_73830_a(partialTicks, hasScreen, mouseX, mouseY);
        renderHUDText(res.func_78326_a(), res.func_78328_b());
    }

    protected void renderHUDText(int width, int height) {
        Minecraft mc = field_73839_d;
        ArrayList<String> left = new ArrayList<>();
        ArrayList<String> right = new ArrayList<>();
        boolean debug = mc.field_71474_y.field_74330_P;
        // The mod's HUD-text hooks (its GuiIngameForge mixin): in the grouped layout the vanilla F3
        // lines are replaced by placeholders, in the flat one the mod's rows are appended to them.
        boolean grouped = debug && DebugScreen.isGroupedActive();
        if (grouped) {
            EntityClientPlayerMP p = mc.field_71439_g;
            int x = MathHelper.func_76128_c(p.field_70165_t), y = MathHelper.func_76128_c(p.field_70163_u);
            int z = MathHelper.func_76128_c(p.field_70161_v);
            ForgeDebugPlaceholders.add(left, right, !mc.field_71441_e.func_72938_d(x, z).func_76621_g() && y >= 0 && y < 256,
                mc.field_71460_t != null && mc.field_71460_t.func_147702_a());
        } else if (debug) {
            EntityClientPlayerMP p = mc.field_71439_g;
            left.add("Minecraft 1.7.10 (" + mc.field_71426_K + ")");
            left.add(mc.func_71393_m());
            left.add(mc.func_71408_n());
            left.add(mc.func_71374_p());
            left.add(mc.func_71388_o());
            left.add(null);
            long max = Runtime.getRuntime().maxMemory(), total = Runtime.getRuntime().totalMemory();
            long used = total - Runtime.getRuntime().freeMemory();
            right.add("Used memory: " + used * 100 / max + "% (" + used / 1048576 + "MB) of " + max / 1048576 + "MB");
            right.add("Allocated memory: " + total * 100 / max + "% (" + total / 1048576 + "MB)");
            int x = MathHelper.func_76128_c(p.field_70165_t), y = MathHelper.func_76128_c(p.field_70163_u);
            int z = MathHelper.func_76128_c(p.field_70161_v);
            int heading = MathHelper.func_76128_c(p.field_70177_z * 4.0F / 360.0F + 0.5) & 3;
            left.add(String.format("x: %.5f (%d) // c: %d (%d)", p.field_70165_t, x, x >> 4, x & 15));
            left.add(String.format("y: %.3f (feet pos, %.3f eyes pos)", p.field_70121_D.field_72338_b, p.field_70163_u));
            left.add(String.format("z: %.5f (%d) // c: %d (%d)", p.field_70161_v, z, z >> 4, z & 15));
            left.add(String.format("f: %d (%s) / %f", heading, Direction.field_82373_c[heading],
                MathHelper.func_76142_g(p.field_70177_z)));
            Chunk chunk = mc.field_71441_e.func_72938_d(x, z);
            if (!chunk.func_76621_g() && y >= 0 && y < 256) {
                left.add(String.format("lc: %d b: %s bl: %d sl: %d rl: %d", chunk.func_76625_h() + 15,
                    chunk.biome.field_76791_y, chunk.func_76614_a(EnumSkyBlock.Block, x & 15, y, z & 15),
                    chunk.func_76614_a(EnumSkyBlock.Sky, x & 15, y, z & 15), chunk.func_76629_c(x & 15, y, z & 15, 0)));
            } else {
                left.add(null);
            }
            left.add(String.format("ws: %.3f, fs: %.3f, g: %b, fl: %d", p.field_71075_bZ.func_75094_b(),
                p.field_71075_bZ.func_75093_a(), p.field_70122_E, mc.field_71441_e.func_72976_f(x, z)));
            if (mc.field_71460_t != null && mc.field_71460_t.func_147702_a()) {
                left.add(String.format("shader: %s", mc.field_71460_t.func_147706_e().func_148022_b()));
            }
            right.add(null);
            right.addAll(FMLCommonHandler.instance().getBrandings(false));
            DebugScreenOverlay.INSTANCE.addFlatLines(mc, left, right);
        }
        DebugScreenOverlay.INSTANCE.afterDebugBlock(debug, grouped);
        RenderGameOverlayEvent.Text event = new RenderGameOverlayEvent.Text(eventParent, left, right);
        FontRenderer font = mc.field_71466_p;
        // Whether the lines are drawn is left to the overlay's onTextEvent, which is given the
        // result of posting the event; Forge itself draws them only when the post is not
        // cancelled.
        if (!DebugScreenOverlay.INSTANCE.onTextEvent(event, font, width, height, MinecraftForge.EVENT_BUS.post(event))) {
            for (int i = 0; i < left.size(); i++) {
                if (left.get(i) != null) font.func_78261_a(left.get(i), 2, 2 + i * 10, 0xFFFFFF);
            }
            for (int i = 0; i < right.size(); i++) {
                String msg = right.get(i);
                if (msg != null) font.func_78261_a(msg, width - font.func_78256_a(msg) - 10, 2 + i * 10, 0xFFFFFF);
            }
        }
    }
}
