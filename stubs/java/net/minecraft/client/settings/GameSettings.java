// Stand-in for the game's GameSettings (the options the game and the mod read).
package net.minecraft.client.settings;

import com.pririto.angelica.mixins.interfaces.IGameSettingsExt;

public class GameSettings implements IGameSettingsExt {
    /** showDebugInfo: F3 */
    public boolean field_74330_P;
    /** hideGUI: F1 */
    public boolean field_74319_N;
    /** guiScale: 0 auto */
    public int field_74335_Z;
    /** fovSetting */
    public float field_74334_X = 70.0F;
    /** renderDistanceChunks */
    public int field_151451_c = 8;
    /** The mod's FPS graph option (added by its GameSettings mixin). */
    private boolean angelica$showFpsGraph;

    @Override
    public boolean angelica$showFpsGraph() {
        return angelica$showFpsGraph;
    }

    @Override
    public void angelica$setShowFpsGraph(boolean show) {
        angelica$showFpsGraph = show;
    }
}
