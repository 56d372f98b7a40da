package com.pririto.angelica.mixins.interfaces;

import com.pririto.angelica.client.font.BatchingFontRenderer;

/** Added to the game's FontRenderer: its batching renderer. */
public interface FontRendererAccessor {

    BatchingFontRenderer angelica$getBatcher();

    float angelica$drawStringBatched(String text, int x, int y, int color, boolean shadow);
}
