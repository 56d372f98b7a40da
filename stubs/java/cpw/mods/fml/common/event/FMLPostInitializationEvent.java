// Stand-in for FML's post-initialization lifecycle event.
package cpw.mods.fml.common.event;

public class FMLPostInitializationEvent {}
