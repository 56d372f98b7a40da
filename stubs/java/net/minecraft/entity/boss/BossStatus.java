// Stand-in for the game's BossStatus: the boss health bar the HUD shows.
package net.minecraft.entity.boss;

public class BossStatus {
    /** healthScale */
    public static float field_82828_a;
    /** statusBarTime */
    public static int field_82826_b;
    /** bossName */
    public static String field_82827_c;
    /** hasColorModifier */
    public static boolean field_82825_d;

    /** setBossStatus */
    public static void func_82824_a(IBossDisplayData boss, boolean colorModifier) {
        field_82828_a = boss.func_110143_aJ() / boss.func_110138_aP();
        field_82826_b = 100;
        field_82827_c = String.valueOf(boss);
        field_82825_d = colorModifier;
    }
}
