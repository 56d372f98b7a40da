// Stand-in for the terrain renderer's world snapshot used by chunk builds (named by the flyby leak check only).
package com.pririto.angelica.rendering.celeritas.world;

public final class WorldSlice {
}
