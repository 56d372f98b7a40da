// Stand-in for FML's pre-initialization lifecycle event.
package cpw.mods.fml.common.event;

public class FMLPreInitializationEvent {
}
