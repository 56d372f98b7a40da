// Stand-in for the game's ISound.
package net.minecraft.client.audio;

import net.minecraft.util.ResourceLocation;

public interface ISound {
    /** getPositionedSoundLocation */
    ResourceLocation func_147650_b();
}
