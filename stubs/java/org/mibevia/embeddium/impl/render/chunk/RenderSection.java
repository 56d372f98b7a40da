// Stand-in for the chunk renderer's render section (named by the flyby leak check).
package org.mibevia.embeddium.impl.render.chunk;

public class RenderSection {
}
