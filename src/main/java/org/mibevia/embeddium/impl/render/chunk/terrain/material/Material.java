package org.mibevia.embeddium.impl.render.chunk.terrain.material;

/** The render material of a chunk quad, packed into the bits its vertex format stores. */
public record Material(int bits) {
}
