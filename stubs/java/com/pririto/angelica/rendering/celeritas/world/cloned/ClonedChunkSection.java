// Stand-in for the terrain renderer's copied chunk section (named by the flyby leak check only).
package com.pririto.angelica.rendering.celeritas.world.cloned;

public final class ClonedChunkSection {
}
