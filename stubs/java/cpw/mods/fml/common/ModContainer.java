// Stand-in for FML's ModContainer: one loaded @Mod.
package cpw.mods.fml.common;

public interface ModContainer {
    String getModId();

    String getName();

    Object getMod();
}
