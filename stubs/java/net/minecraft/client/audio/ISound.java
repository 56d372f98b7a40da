// Stand-in for the game's ISound.
package net.minecraft.client.audio;

public interface ISound {
}
