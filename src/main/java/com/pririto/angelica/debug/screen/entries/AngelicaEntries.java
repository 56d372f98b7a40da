/*
 * Static display hooks that each write one named fact into the Angelica group: the animation mode,
 * dynamic-light counts and the fog state. The animation and dynamic-light hooks return without
 * writing anything when their feature is off, so the fact is absent rather than empty. writeFog
 * takes any fact rather than a displayer, so the same fog text can be written into a fact created
 * elsewhere.
 */
package com.pririto.angelica.debug.screen.entries;

import com.pririto.angelica.api.debug.DebugContext;
import com.pririto.angelica.api.debug.DebugFact;
import com.pririto.angelica.api.debug.DebugScreenDisplayer;
import com.pririto.angelica.config.AngelicaConfig;
import com.pririto.angelica.debug.screen.DebugGroup;
import com.pririto.angelica.dynamiclights.DynamicLights;
import com.pririto.angelica.glsm.GLSMFog;
import com.pririto.angelica.glsm.states.FogState;
import com.pririto.angelica.proxy.ClientProxy;

import org.joml.Vector3d;
import org.lwjgl.opengl.GL11;

public final class AngelicaEntries {

    private AngelicaEntries() {}

    public static void animations(DebugScreenDisplayer displayer, DebugContext context) {
        // Without animation speedup there is no mode worth showing, so the fact is skipped
        // entirely.
        if (!AngelicaConfig.speedupAnimations) return;
        displayer.fact(DebugGroup.ANGELICA, "Animations").value(ClientProxy.animationsMode.toString());
    }

    public static void dynamicLights(DebugScreenDisplayer displayer, DebugContext context) {
        // Both the config flag and the runtime state must be on, and DynamicLights.get() is only
        // reached once both checks pass.
        if (!DynamicLights.configEnabled || !DynamicLights.isEnabled()) return;
        final DynamicLights lights = DynamicLights.get();
        final DebugFact fact = displayer.fact(DebugGroup.ANGELICA, "Dynamic Lights");
        // With 5 sources and 2 updated this reads "5 sources, 2 updated"; the pending count is
        // appended only when frustum culling is on.
        fact.value(lights.getLightSourcesCount()).text(" sources, ").value(lights.getLastUpdateCount()).text(" updated");
        if (DynamicLights.FrustumCullingEnabled) {
            fact.text(", ").value(lights.getChunkRebuildManager().getPendingCount()).text(" pending");
        }
    }

    public static void fog(DebugScreenDisplayer displayer, DebugContext context) {
        writeFog(displayer.fact(DebugGroup.ANGELICA, "Fog"));
    }

    /** Writes the current fog state into the given fact. */
    public static void writeFog(DebugFact fact) {
        final FogState fog = GLSMFog.getFogState();
        final Vector3d color = fog.getFogColor();
        // ON/OFF comes from GLSMFog's mode, while the mode name comes from the fog state itself;
        // start and end are given 0 as the second value argument, density and the three colour
        // channels 2.
        fact.value(GLSMFog.getFogMode().isEnabled() ? "ON" : "OFF")
            .text(' ').value(fogModeName(fog.getFogMode()))
            .text(' ').value(fog.getStart(), 0).text('-').value(fog.getEnd(), 0)
            .text(" d=").value(fog.getDensity(), 2)
            .text(" (")
            .value(color.x, 2).text(", ").value(color.y, 2).text(", ").value(color.z, 2)
            .text(')');
    }

    private static String fogModeName(int mode) {
        // Any mode other than the three GL fog modes is shown as "?".
        return switch (mode) {
            case GL11.GL_EXP -> "EXP";
            case GL11.GL_EXP2 -> "EXP2";
            case GL11.GL_LINEAR -> "LINEAR";
            default -> "?";
        };
    }
}
