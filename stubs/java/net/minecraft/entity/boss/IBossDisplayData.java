// Stand-in for the game's IBossDisplayData: an entity with a boss health bar.
package net.minecraft.entity.boss;

public interface IBossDisplayData {
    /** getMaxHealth */
    float func_110138_aP();

    /** getHealth */
    float func_110143_aJ();
}
