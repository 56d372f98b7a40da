// Stand-in for FML's initialization lifecycle event.
package cpw.mods.fml.common.event;

public class FMLInitializationEvent {}
