// Stand-in for the game's PositionedSoundRecord (a GUI click sound).
package net.minecraft.client.audio;

import net.minecraft.util.ResourceLocation;

public class PositionedSoundRecord implements ISound {
    /** create: a non-positional sound at full volume */
    public static PositionedSoundRecord func_147674_a(ResourceLocation location, float pitch) {
        return new PositionedSoundRecord();
    }
}
