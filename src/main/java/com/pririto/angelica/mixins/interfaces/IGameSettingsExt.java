package com.pririto.angelica.mixins.interfaces;

/** Added to the game's GameSettings: the FPS graph option. */
public interface IGameSettingsExt {

    boolean angelica$showFpsGraph();

    void angelica$setShowFpsGraph(boolean show);
}
