// Stand-in for the terrain renderer's deferred mesh upload scheduler (named by the flyby leak check only).
package com.pririto.angelica.rendering.celeritas;

public final class DeferredMeshScheduler {
}
