// Stand-in for the game's Direction: the four horizontal headings.
package net.minecraft.util;

public class Direction {
    /** directions, indexed by (yaw * 4 / 360 + 0.5) & 3 */
    public static final String[] field_82373_c = { "SOUTH", "WEST", "NORTH", "EAST" };
}
