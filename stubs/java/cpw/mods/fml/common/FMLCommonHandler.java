// Stand-in for FML's FMLCommonHandler: the brandings, the FML event bus and the client tick events.
package cpw.mods.fml.common;

import cpw.mods.fml.common.eventhandler.EventBus;
import cpw.mods.fml.common.gameevent.TickEvent;
import java.util.ArrayList;
import java.util.List;

public class FMLCommonHandler {
    private static final FMLCommonHandler INSTANCE = new FMLCommonHandler();
    private final EventBus bus = new EventBus();

    public static FMLCommonHandler instance() {
        return INSTANCE;
    }

    public EventBus bus() {
        return bus;
    }

    public List<String> getBrandings(boolean includeMC) {
        List<String> brandings = new ArrayList<>();
        // The version lines are fixed text in this stub, unlike FML, which builds them from the
        // loader's own version data.
        if (includeMC) brandings.add("Minecraft 1.7.10");
        brandings.add("MCP v9.05");
        brandings.add("FML v7.10.99.99");
        brandings.add("Minecraft Forge 10.13.4.1614");
        int mods = Loader.instance().getModList().size();
        brandings.add(mods + " mods loaded, " + Loader.instance().getActiveModList().size() + " mods active");
        return brandings;
    }

    public void onPreClientTick() {
        bus.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
    }

    public void onPostClientTick() {
        bus.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    public void onRenderTickStart(float partialTicks) {
        bus.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, partialTicks));
    }

    public void onRenderTickEnd(float partialTicks) {
        bus.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, partialTicks));
    }
}
