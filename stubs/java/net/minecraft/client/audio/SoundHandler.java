// Stand-in for the game's SoundHandler: the stand-in has no audio, it only counts played sounds.
package net.minecraft.client.audio;

public class SoundHandler {
    public int played;

    /** playSound */
    public void func_147682_a(ISound sound) {
        played++;
    }
}
